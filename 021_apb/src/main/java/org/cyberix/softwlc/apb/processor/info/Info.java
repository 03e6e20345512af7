package org.cyberix.softwlc.apb.processor.info;

import org.apache.commons.lang3.StringUtils;

/**
 * Класс дополнительной информации для процессоров. Наследники могут расширяться в зависимости от
 * типа
 * 
 */
public abstract class Info {

    public static final String DEFAULT_UPDATE_ACTION = "update";

    private String updateAction;

    /**
     * A null, empty or whitespace-only action always comes back as "update", so callers never get
     * a blank value.
     */
    public String getUpdateAction() {
        return StringUtils.isBlank(updateAction) ? DEFAULT_UPDATE_ACTION : updateAction;
    }

    public void setUpdateAction(String updateAction) {
        this.updateAction = updateAction;
    }

}
