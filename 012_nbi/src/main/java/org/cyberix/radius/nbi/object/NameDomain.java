package org.cyberix.radius.nbi.object;

/**
 * A RADIUS account: user name (paramOne) and domain (paramTwo).
 */
public class NameDomain extends CyberixPair<String, String> {

    public NameDomain(String name, String domain) {
        super(name, domain);
    }
}
