/*
 * Holds an email filter: address and subject substrings on top of the time range and domain
 * criteria inherited from ItemFilter. It is decoded from and encoded to JSON, and converted to the
 * database-side EmailFilter. The setters return this, so calls chain.
 */
package org.cyberix.softwlc.notification.mail;

import java.time.Instant;

import org.cyberix.softwlc.notification.stats.DomainFilter;
import org.cyberix.softwlc.notification.stats.ItemFilter;
import org.json.JSONObject;

public final class OldEmailFilter extends ItemFilter {
    private static final String ADDRESS_SUBSTR = "address";
    private static final String SUBJECT_SUBSTR = "subject";

    private String addressSubstring;
    private String subjectSubstring;


    public OldEmailFilter() {

    }

    public OldEmailFilter(JSONObject json) {
        super(json);

        // optString gives "" for a missing key, so a decoded filter holds empty strings where the
        // no-argument constructor leaves null.
        this.addressSubstring = json.optString(ADDRESS_SUBSTR);
        this.subjectSubstring = json.optString(SUBJECT_SUBSTR);
    }

    @Override
    public JSONObject toJson() {
        // org.json drops a key whose value is put as null, so an unset substring is left out of
        // the JSON rather than written as null.
        return super.toJson()
                .put(ADDRESS_SUBSTR, addressSubstring)
                .put(SUBJECT_SUBSTR, subjectSubstring);
    }


    public String getAddressSubstring() {
        return addressSubstring;
    }

    public OldEmailFilter setAddressSubstring(String addressSubstring) {
        this.addressSubstring = addressSubstring; return this;
    }

    public String getSubjectSubstring() {
        return subjectSubstring;
    }

    public OldEmailFilter setSubjectSubstring(String subjectSubstring) {
        this.subjectSubstring = subjectSubstring; return this;
    }

    /**
     * Overridden only to narrow the return type so the setters chain as OldEmailFilter.
     */
    @Override
    public OldEmailFilter setTimeStart(Instant timeStart) {
        super.setTimeStart(timeStart); return this;
    }

    @Override
    public OldEmailFilter setTimeEnd(Instant timeEnd) {
        super.setTimeEnd(timeEnd);return this;
    }

    @Override
    public OldEmailFilter setDomain(DomainFilter domain) {
        super.setDomain(domain);return this;
    }






    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "addressSubstring='" + addressSubstring + '\'' +
                ", subjectSubstring='" + subjectSubstring + '\'' +
                ", " + super.toString() +
                '}';
    }

    @Override
    public OldEmailFilter clone() {
        return (OldEmailFilter) super.clone();
    }

    /**
     * Converts to the gateway's database-side filter, keeping the substrings.
     */
    public EmailFilter toEmailFilter() {
        // copyTo fills the inherited criteria and returns the target, so the substring setters
        // chain on it. An empty string decoded from JSON passes through as it is.
        return copyTo(new EmailFilter())
                .setAddressSubstring(addressSubstring)
                .setSubjectSubstring(subjectSubstring);
    }

}
