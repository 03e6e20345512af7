/*
 * Wraps a String array under the property name app; both the constructor with an argument and
 * setApp store the array reference as given.
 */
package org.cyberix.radius.nbi.object.response.pcrf.apps;

/**
 * The applications of an apps list.
 */
public class NbiSetAppsList {
    private String[] app;

    public NbiSetAppsList() {
    }

    public NbiSetAppsList(String[] app) {
        this.app = app;
    }

    public String[] getApp() {
        return app;
    }

    public void setApp(String[] app) {
        this.app = app;
    }
}
