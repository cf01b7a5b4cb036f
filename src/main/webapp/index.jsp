<%@ page session="false" contentType="text/plain; charset=UTF-8" %>Cookie: <%= request.getHeader("Cookie") %>
syrenia.cookie.scope_check: <%= request.getAttribute("syrenia.cookie.scope_check") %>
