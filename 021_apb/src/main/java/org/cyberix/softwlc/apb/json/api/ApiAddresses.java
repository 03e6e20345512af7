/*
 * Pairs each API path with a one-line description for the controller's main page, which sorts the
 * entries by path and renders each as a link under /apb/api; an endpoint shows up there only once
 * a constant is added here.
 */
package org.cyberix.softwlc.apb.json.api;

/**
 * APB API addresses
 */
public enum ApiAddresses {
    /**
     * Declaration order does not matter, since the page sorts by path, so "/" comes first.
     */
    MAIN_PAGE("/", "This page"),
    SSIDS("/ap-list", "AP list with portal auth ssids. Filter params: ?mobility-domain; radius-domain; ap-mac; ap-ip; ssid"),
    USERS("/users", "Authenticated STA list. Filter params: ?mobility-domain; radius-domain; ssid; user-name; sta-mac; cur-scenario-id"),
    METRICS("/metrics", "APB Base Metrics"),
    HOSTS("/hosts", "The white list of hosts"),
    CLUSTER("/cluster", "Get cluster info"),
    HOSTS_RELOAD("/hosts/reload", "Reload permitted hosts"),
    SESSIONS_CLOSE("/sessions/close", "Close all local AP sessions");


    private final String url;
    private final String description;

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    ApiAddresses(String url, String description) {
        this.url = url;
        this.description = description;
    }
}
