package org.cyberix.softwlc.pcrf.common.cisco;

/**
 * CoA commands the PCRF sends to a BRAS, one per handler; cmd is the Cisco-AVPair that names the
 * command in the request.
 */
public enum CoaCmd {
    accountLoggon("account-logon"),
    activateService("activate-service"),
    appsReauth("apps-reauthenticate"),
    dataTunnelCreate("data-tunnel-create"),
    dataTunnelUpLocation("data-tunnel-update-location"),
    deactivateService("deactivate-service"),
    disconnect("disconnect"),
    domainUpdate("domain-update"),
    filtersReauth("filters-reauthenticate"),
    servicesReauth("reauthenticate"),
    sessionQuery("account-status-query");

    private final String cmd;

    CoaCmd(String command) {
        this.cmd = CiscoAvPairPrefix.command.getMsg(command);
    }

    public String getCmd() {
        return cmd;
    }
}
