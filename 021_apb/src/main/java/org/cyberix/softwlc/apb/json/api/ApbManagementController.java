package org.cyberix.softwlc.apb.json.api;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.cache.CacheFacade;
import org.cyberix.softwlc.apb.message.AddNotifyMessage;
import org.cyberix.softwlc.apb.message.DeleteNotifyMessage;
import org.cyberix.softwlc.apb.service.ApplicationContext;
import org.cyberix.softwlc.apb.service.ServiceSession;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Management controller
 */
@RestController
@RequestMapping("/manage")
public class ApbManagementController {
    private final ApplicationContext context = ApplicationContext.getInstance();

    /**
     * Method to copy STA data to new STA
     * @param newMacs - list of new MACs
     * @param ssid - Wi-Fi network name
     * @param radiusDomain - RADIUS domain name
     * @param mobilityDomain - mobility domain name
     * @param userMac - current MAC address
     * @param userName - user name
     * @param response - response param
     */
    @PostMapping(value = "/copy-user")
    public void copyUser(
            @RequestParam("new-mac") List<String> newMacs,
            @RequestParam("ssid") String ssid,
            @RequestParam("radius-domain") String radiusDomain,
            @RequestParam("mobility-domain") String mobilityDomain,
            @RequestParam("sta-mac") String userMac,
            @RequestParam("user-name") String userName,
            HttpServletResponse response
    ) throws IOException {
        MobilityDomainBean domainBean = new MobilityDomainBean(ssid, radiusDomain, mobilityDomain);
        StaKeyBean keyBean = new StaKeyBean(userMac, userName, domainBean);
        CacheFacade userCache = context.getCache();
        StaDataBean dataBean = userCache.get(keyBean);
        if(dataBean == null || newMacs.isEmpty()) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        Map<StaKeyBean, StaDataBean> newUsers = newMacs
                .stream()
                .collect(Collectors.toMap(mac -> new StaKeyBean(mac, userName, domainBean), mac -> dataBean, (a, b) -> a));
        userCache.putAll(newUsers);
        context.sendNotification(new AddNotifyMessage(newUsers), null);
        response.sendRedirect("/apb/users.jsp");
    }

    /**
     * Method to remove user
     * @param ssid - Wi-Fi network name
     * @param radiusDomain - RADIUS domain name
     * @param mobilityDomain - mobility domain name
     * @param userMac - user MAC address
     * @param userName - user name
     * @param response - response param
     */
    @PostMapping(value = "/remove-user")
    public void removeUser(
            @RequestParam("ssid") String ssid,
            @RequestParam("radius-domain") String radiusDomain,
            @RequestParam("mobility-domain") String mobilityDomain,
            @RequestParam("sta-mac") String userMac,
            @RequestParam("user-name") String userName,
            HttpServletResponse response
    ) throws IOException {
        MobilityDomainBean domainBean = new MobilityDomainBean(ssid, radiusDomain, mobilityDomain);
        StaKeyBean keyBean = new StaKeyBean(userMac, userName, domainBean);
        context.getCache().remove(keyBean);
        context.sendNotification(new DeleteNotifyMessage(Collections.singleton(keyBean)), null);
        response.sendRedirect("/apb/users.jsp");
    }

    /**
     * Method to close session
     * @param sessionId - session ID
     * @param response - response param
     */
    @PostMapping(value = "/close-session")
    public void closeSession(
            @RequestParam String sessionId,
            HttpServletResponse response
    ) throws IOException {
        ServiceSession serviceSession = context.getSessions().get(sessionId);
        if(serviceSession == null){
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else {
            serviceSession.close();
            response.sendRedirect("/apb/ap.jsp");
        }
    }
}
