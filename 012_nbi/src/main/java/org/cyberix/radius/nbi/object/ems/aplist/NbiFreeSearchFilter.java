/*
 * Holds a search text and the column names it is matched against.
 */
package org.cyberix.radius.nbi.object.ems.aplist;

/**
 * A free-text search over the given columns (all when none).
 */
public class NbiFreeSearchFilter {
    private String searchString;
    /**
     * Left null by the no-argument constructor until setFields is called.
     */
    private String[] fields;

    public NbiFreeSearchFilter() {
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public String[] getFields() {
        return fields;
    }

    public void setFields(String[] fields) {
        this.fields = fields;
    }
}
