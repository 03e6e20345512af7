/*
 * Carries one station change event: the station key, an ApbTopicEventType action, and optional
 * station data and update-action text. It travels between Hazelcast members through writeData and
 * readData. isEmpty reports whether all four fields are null, as after the no-arg constructor.
 */
package org.cyberix.softwlc.apb.bean.notifications;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.cyberix.softwlc.apb.bean.ScenarioBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;

public class NotifyBean implements Serializable, DataSerializable {

    private StaKeyBean staKeyBean;
    /**
     * Stays null when the two-argument constructor is used.
     */
    private StaDataBean staDataBean = null;
    private ApbTopicEventType actionType;
    private String updateAction = null;

    public NotifyBean() {
    }

    /**
     * Создание уведомления без данных станции
     * @param staKeyBean StaKeyBean
     * @param actionType ApbTopicEventType
     */
    public NotifyBean(StaKeyBean staKeyBean, ApbTopicEventType actionType) {
        this.staKeyBean = staKeyBean;
        this.actionType = actionType;
    }

    /**
     * Создание уведомления с данными станции
     * @param staKeyBean StaKeyBean
     * @param staDataBean StaDataBean
     * @param actionType ApbTopicEventType
     */
    public NotifyBean(StaKeyBean staKeyBean, StaDataBean staDataBean, ApbTopicEventType actionType) {
        this.staKeyBean = staKeyBean;
        this.staDataBean = staDataBean;
        this.actionType = actionType;
    }

    /**
     * @param staKeyBean StaKeyBean
     * @param staDataBean StaDataBean
     * @param actionType ApbTopicEventType
     * @param updateAction String
     */
    public NotifyBean(StaKeyBean staKeyBean, StaDataBean staDataBean, ApbTopicEventType actionType, String updateAction) {
        this.staKeyBean = staKeyBean;
        this.staDataBean = staDataBean;
        this.actionType = actionType;
        this.updateAction = updateAction;
    }

    public StaKeyBean getStaKeyBean() {
        return staKeyBean;
    }

    public void setStaKeyBean(StaKeyBean staKeyBean) {
        this.staKeyBean = staKeyBean;
    }

    public StaDataBean getStaDataBean() { return staDataBean; }

    public List<ScenarioBean> getScenarios() {
        // Throws NullPointerException when no station data was given, e.g. with the two-argument
        // constructor.
        return staDataBean.getScenarios();
    }

    public ApbTopicEventType getActionType() { return actionType; }

    public String getUpdateAction() { return updateAction; }

    public boolean isEmpty() {
        // True only when all four fields are null. A bean with just a key, or just an action, is
        // not empty.
        return this.staKeyBean == null && this.staDataBean == null && this.actionType == null && this.updateAction == null;
    }

    @Override
    public String toString() {
        return "NotifyBean{" +
                "staKeyBean=" + staKeyBean +
                ", staDataBean=" + staDataBean +
                ", action='" + actionType + '\'' +
                ", updateAction='" + updateAction + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        NotifyBean that = (NotifyBean) o;

        // Station data equality includes its last-update time, so otherwise equal notifications
        // stamped at different moments differ.
        return Objects.equals(staKeyBean, that.staKeyBean) &&
                Objects.equals(staDataBean, that.staDataBean) &&
                Objects.equals(this.actionType, that.actionType) &&
                Objects.equals(updateAction, that.updateAction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(staKeyBean, staDataBean, actionType, updateAction);
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeObject(staKeyBean);
        // The action goes on the wire as its ordinal (ADD 0, UPDATE 1, DELETE 2), so reordering
        // the enum changes what receivers decode. A null action throws NullPointerException here.
        out.writeInt(actionType.ordinal());
        out.writeObject(staDataBean);
        out.writeString(updateAction);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        staKeyBean = in.readObject(StaKeyBean.class);
        // An int outside 0..2 throws ArrayIndexOutOfBoundsException.
        actionType = ApbTopicEventType.values()[in.readInt()];
        // No class is passed, so the object's type comes from the stream itself.
        staDataBean = in.readObject();
        updateAction = in.readString();
    }
}
