/*
 * Pairs a subscriber session data bean with an action label for change notifications. The counter,
 * timestamp, scenario and simultaneous-use getters read straight through to the wrapped bean, so
 * they need a non-null delegate. A blank label reads as "update".
 */
package org.cyberix.softwlc.apb.bean.wrappers;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.apb.bean.ScenarioBean;
import org.cyberix.softwlc.apb.bean.StaCountersBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;

/**
 * синтетический бин для отправки уведомлений о сессиях
 * {@link #delegate} - сессии абонентов
 * {@link #updateAction} - тип информации для описания изменения
 */
public class StaDataBeanForNotifyWrapper implements Serializable, Cloneable {

	private StaDataBean delegate;
	private String updateAction;

	public StaDataBeanForNotifyWrapper() {
	}

	public StaDataBeanForNotifyWrapper(StaDataBean staDataBean, String updateAction) {
		this.delegate = staDataBean;
		this.updateAction = updateAction;
	}

	public StaDataBean getDelegate() {
		return delegate;
	}

	public StaCountersBean getStaCounters() {
		return delegate.getStaCounters();
	}

	public long getLastUpdateTimeStamp() {
		return delegate.getLastUpdateTimeStamp();
	}

	public ScenarioBean[] getScenarios() {
		return delegate.getScenarios();
	}

	public int getSimultaneousUse() {
		return delegate.getSimultaneousUse();
	}

	public String getUpdateAction() {
		// A null, empty or whitespace-only action falls back to "update", so a wrapper built with
		// an action of " " reports "update".
		return StringUtils.isBlank(updateAction) ? "update" : updateAction;
	}

	public void setUpdateAction(String updateAction) {
		this.updateAction = updateAction;
	}

	@Override
	public StaDataBeanForNotifyWrapper clone() {
		StaDataBeanForNotifyWrapper clone = new StaDataBeanForNotifyWrapper();
		// The delegate gets its own clone() call rather than being shared by reference, while the
		// immutable action string is shared as is.
		clone.delegate = this.delegate.clone();
		clone.updateAction = this.updateAction;
		return clone;
	}

	@Override
	public String toString() {
		// Prints the raw action field, so a blank action shows as null or empty here even though
		// getUpdateAction reports "update".
		return "[" +
				"sta-counters: " + getStaCounters() +
				", simultaneous-use: " + getSimultaneousUse() +
				", scenario: " + Arrays.toString(getScenarios()) +
				", action: " + updateAction +
				"]";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof StaDataBeanForNotifyWrapper)) {
			return false;
		}
		StaDataBeanForNotifyWrapper o = (StaDataBeanForNotifyWrapper) obj;
		// Compares actions through getUpdateAction, so null, "" and "update" count as equal.
		// hashCode uses the same getter to stay consistent with this.
		return Objects.equals(this.getDelegate(), o.getDelegate()) &&
				Objects.equals(this.getUpdateAction(), o.getUpdateAction());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getDelegate(), getUpdateAction());
	}

}
