<%@ page contentType="text/html;charset=UTF-8"
         import="org.apache.commons.lang3.StringEscapeUtils,org.cyberix.softwlc.apb.bean.*,org.cyberix.softwlc.apb.cache.CacheFacade,org.cyberix.softwlc.apb.service.ApplicationContext" %>
<%! private static String h(Object value) { return StringEscapeUtils.escapeHtml4(String.valueOf(value)); } %>
<!DOCTYPE html>
<html lang="en"><head><title>APB users</title></head>
<body>
<h1>Users</h1>
<a href="/apb/ap.jsp">Access points</a>
<table border="1">
<tr><th>sta-mac</th><th>user-name</th><th>ssid</th><th>radius-domain</th><th>mobility-domain</th><th>cur-scenario-id</th><th>away</th><th></th></tr>
<%
  CacheFacade cache = ApplicationContext.getInstance().getCache();
  for (StaKeyBean key : cache.keySet()) {
    StaDataBean data = cache.get(key);
    if (data == null) {
      continue;
    }
    MobilityDomainBean md = key.getMobilityDomain();
    String fields = "<input type=\"hidden\" name=\"sta-mac\" value=\"" + h(key.getStaMac()) + "\"/>"
        + "<input type=\"hidden\" name=\"user-name\" value=\"" + h(key.getUserName()) + "\"/>"
        + "<input type=\"hidden\" name=\"ssid\" value=\"" + h(md.getSsid()) + "\"/>"
        + "<input type=\"hidden\" name=\"radius-domain\" value=\"" + h(md.getRadiusDomain()) + "\"/>"
        + "<input type=\"hidden\" name=\"mobility-domain\" value=\"" + h(md.getMobilityDomain()) + "\"/>";
%>
<tr><td><%= h(key.getStaMac()) %></td><td><%= h(key.getUserName()) %></td><td><%= h(md.getSsid()) %></td>
<td><%= h(md.getRadiusDomain()) %></td><td><%= h(md.getMobilityDomain()) %></td>
<td><%= data.getStaCounters() == null ? "" : data.getStaCounters().getScenarioId() %></td><td><%= data.isAway() %></td>
<td><form method="post" action="/apb/api/manage/remove-user"><%= fields %><button>Remove</button></form>
<form method="post" action="/apb/api/manage/copy-user"><%= fields %><input name="new-mac" placeholder="new MAC"/><button>Copy</button></form></td></tr>
<% } %>
</table>
</body></html>
