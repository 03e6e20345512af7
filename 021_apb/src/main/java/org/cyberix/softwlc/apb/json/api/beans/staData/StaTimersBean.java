/*
 * Turns the Hazelcast entry metadata and the bean's own timestamps into readable times. It formats
 * times as "yyyy-MM-dd HH:mm:ss" in the JVM default time zone. Its getters have no @JsonProperty,
 * so Jackson names the fields from the getter names, such as "creationTime". It gives no getter
 * for the formatter, so the formatter is not serialized.
 */
package org.cyberix.softwlc.apb.json.api.beans.staData;

import com.hazelcast.core.EntryView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;

public class StaTimersBean {
    private final Date creationTime;
    private final Date expirationTime;
    private final Date accessTime;
    private final Date lastUpdateTime;
    private final Long hitCount;
    private final Long ttl;
    /**
     * SimpleDateFormat is not thread-safe. Each instance gets its own formatter, so concurrent
     * serialization of different beans does not share one.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public StaTimersBean(EntryView<StaKeyBean, StaDataBean> timersData) {
        Objects.requireNonNull(timersData, "Element can't be null");
        // Creation and last-update times come from the stored StaDataBean. Expiration, access,
        // hits and ttl come from the cache entry view. All times are epoch milliseconds wrapped in
        // Date.
        this.creationTime = new Date(timersData.getValue().getCreateTimeStamp());
        this.expirationTime = new Date(timersData.getExpirationTime());
        this.accessTime = new Date(timersData.getLastAccessTime());
        this.lastUpdateTime = new Date(timersData.getValue().getLastUpdateTimeStamp());
        this.hitCount = timersData.getHits();
        this.ttl = timersData.getTtl();
    }

    public String getCreationTime() {
        return dateFormat.format(creationTime);
    }

    public String getExpirationTime() {
        return dateFormat.format(expirationTime);
    }

    public String getAccessTime() {
        return dateFormat.format(accessTime);
    }

    public String getLastUpdateTime() {
        return dateFormat.format(lastUpdateTime);
    }

    public Long getHitCount() {
        return hitCount;
    }

    public Long getTtl() {
        return ttl;
    }
}
