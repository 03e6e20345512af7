/*
 * Wraps the client counts per access point so they form a single field of the Wi-Fi summary; the
 * array stays null until it is set.
 */
package org.cyberix.radius.nbi.object.ems.xml.allwifinetworkinforesponse;

/**
 * The users per access point.
 */
public class UsersCountItemsArray {
    private UsersCountItem[] usersCountItems;

    public UsersCountItemsArray() {
    }

    public UsersCountItem[] getUsersCountItems() {
        return usersCountItems;
    }

    public void setUsersCountItems(UsersCountItem[] usersCountItems) {
        this.usersCountItems = usersCountItems;
    }
}
