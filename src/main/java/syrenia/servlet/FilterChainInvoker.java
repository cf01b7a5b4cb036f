package syrenia.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands a request on to whatever comes after a filter.
 */
public interface FilterChainInvoker {

	/**
	 * Passes the request and response on.
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	void invoke(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

	/**
	 * Invoker that hands on to the servlet container's FilterChain
	 */
	class ServletFilterChainInvoker implements FilterChainInvoker {

		private final FilterChain filterChain;

		/**
		 * @param filterChain the chain the request is handed to
		 */
		public ServletFilterChainInvoker(final FilterChain filterChain) {
			this.filterChain = filterChain;
		}

		/**
		 * Calls doFilter on the chain.
		 * 
		 * @param request
		 * @param response
		 * @throws IOException
		 * @throws ServletException
		 */
		public void invoke(final HttpServletRequest request, final HttpServletResponse response)
				throws IOException, ServletException {
			filterChain.doFilter(request, response);
		}
	}
}
