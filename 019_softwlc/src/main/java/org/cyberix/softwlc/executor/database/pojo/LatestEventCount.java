/*
 * Result object for a MongoDB count query that holds one integer read from the field named by
 * LATEST_EVENT.
 */
package org.cyberix.softwlc.executor.database.pojo;

import static org.cyberix.softwlc.executor.misc.MongoConst.LATEST_EVENT;

import org.springframework.data.mongodb.core.mapping.Field;

/**
 * Результат подсчёта последних событий
 */
public class LatestEventCount {

    /**
     * Integer rather than int, so the value stays null when the field is absent.
     */
    @Field(LATEST_EVENT)
    private Integer latestEvent;

    public Integer getLatestEvent() {
        return latestEvent;
    }

    public void setLatestEvent(Integer latestEvent) {
        this.latestEvent = latestEvent;
    }

}
