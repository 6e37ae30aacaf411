<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Upload result</title></head>
<body>
<h2>Upload result</h2>
<table>
<% for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) request.getAttribute("ETF")).entrySet()) { %>
<tr><td><%= e.getKey() %></td><td><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(e.getValue())) %></td></tr>
<% } %>
</table>
<a href="<%= request.getContextPath() %>/index.html">Back</a>
</body>
</html>
