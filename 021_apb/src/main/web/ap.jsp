<%@ page contentType="text/html;charset=UTF-8"
         import="org.apache.commons.lang3.StringEscapeUtils,org.cyberix.softwlc.apb.service.ApplicationContext,org.cyberix.softwlc.apb.service.ServiceSession" %>
<%! private static String h(Object value) { return StringEscapeUtils.escapeHtml4(String.valueOf(value)); } %>
<!DOCTYPE html>
<html lang="en"><head><title>APB access points</title></head>
<body>
<h1>Access points connected to this node</h1>
<a href="/apb/users.jsp">Users</a>
<table border="1">
<tr><th>session</th><th>address</th><th>ap-mac</th><th>mobility domains</th><th>subscribed</th><th></th></tr>
<% for (ServiceSession s : ApplicationContext.getInstance().getSessions().values()) { %>
<tr><td><%= h(s.getId()) %></td><td><%= h(s.getRemoteAddress()) %></td><td><%= h(s.getApMac()) %></td>
<td><%= h(s.getMobilityDomains()) %></td><td><%= s.isSubscribed() %></td>
<td><form method="post" action="/apb/api/manage/close-session">
<input type="hidden" name="sessionId" value="<%= h(s.getId()) %>"/><button>Close</button></form></td></tr>
<% } %>
</table>
</body></html>
