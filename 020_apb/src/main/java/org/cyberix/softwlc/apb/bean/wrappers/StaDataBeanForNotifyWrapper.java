package org.cyberix.softwlc.apb.bean.wrappers;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.apb.bean.ScenarioBean;
import org.cyberix.softwlc.apb.bean.StaCountersBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;

/**
 * @description Класс сводной информации об абоненте.
 */
public class StaDataBeanForNotifyWrapper implements Serializable, Cloneable {
    /**
     * Тип данных {@link StaDataBean}: <br/>
     * Обертываемый объект с данными об абоненте.
     */
    private StaDataBean delegate;
    /**
     * Тип данных String: <br/>
     * Действие с объектом.
     */
    private String updateAction;

    /**
     * Конструктор, создающий объект класса {@link StaDataBeanForNotifyWrapper}.
     */
    public StaDataBeanForNotifyWrapper() {
    }

    /**
     * Конструктор, создающий объект класса {@link StaDataBeanForNotifyWrapper}.
     *
     * @param data         Параметр типа {@link StaDataBean}: <br/>
     *                     Сводная информация об абоненте.
     * @param updateAction Параметр типа {@link String}: <br/>
     *                     Действие производимое с объектом {@link StaDataBeanForNotifyWrapper}.
     */
    public StaDataBeanForNotifyWrapper(final StaDataBean data, final String updateAction) {
        this.delegate = data;
        this.updateAction = updateAction;
    }

    /**
     * Получение обертываемого объекта с данными об абоненте.
     *
     * @return Обертываемый объект.
     */
    public StaDataBean getDelegate() {
        return this.delegate;
    }

    /**
     * Получение сводной информации об абоненте.
     *
     * @return Счетчики абонента.
     */
    public StaCountersBean getStaCounters() {
        // All delegating getters throw NullPointerException while delegate is null, which is the
        // state left by the no-argument constructor.
        return this.delegate.getStaCounters();
    }

    /**
     * Получение временной метки последнего обновления.
     *
     * @return Временная метка последнего обновления.
     */
    public long getLastUpdateTimeStamp() {
        return this.delegate.getLastUpdateTimeStamp();
    }

    /**
     * Получение сценариев для абонента.
     *
     * @return Сценарии абонента.
     */
    public ScenarioBean[] getScenarios() {
        return this.delegate.getScenarios();
    }

    /**
     * Получение количества одновременных сессий.
     *
     * @return Количество одновременных сессий.
     */
    public int getSimultaneousUse() {
        return this.delegate.getSimultaneousUse();
    }

    /**
     * Получение действия с объектом; при пустом значении возвращается "update".
     *
     * @return Действие с объектом.
     */
    public String getUpdateAction() {
        // A null, empty or whitespace-only action is reported as "update", so a wrapper built with
        // the no-argument constructor or with a blank action still carries a usable action for
        // notifications.
        return StringUtils.isBlank(this.updateAction) ? "update" : this.updateAction;
    }

    /**
     * Задание действия с объектом.
     *
     * @param updateAction Действие с объектом.
     */
    public void setUpdateAction(final String updateAction) {
        this.updateAction = updateAction;
    }

    /**
     * Клонирование объекта.
     *
     * @return {@inheritDoc}
     */
    @Override
    public StaDataBeanForNotifyWrapper clone() {
        // Built through the no-argument constructor instead of super.clone(), so fields are set
        // explicitly below.
        final StaDataBeanForNotifyWrapper copy = new StaDataBeanForNotifyWrapper();
        // The delegate is cloned rather than shared, so later changes to the copy's subscriber
        // data do not reach this wrapper; throws NullPointerException when delegate is null, as
        // after the no-argument constructor.
        copy.delegate = this.delegate.clone();
        copy.updateAction = this.updateAction;
        return copy;
    }

    /**
     * Метод преобразования класса в строку
     *
     * @return Параметр типа {@link String}: <br/>
     * Объект абонента в виде строки.
     */
    @Override
    public String toString() {
        // Prints the raw updateAction rather than the defaulted value, so a blank action shows as
        // null or empty here even though getUpdateAction() reports "update".
        return "[sta-counters: " + this.getStaCounters() + ", simultaneous-use: " + this.getSimultaneousUse()
                + ", scenario: " + Arrays.toString(this.getScenarios()) + ", action: " + this.updateAction + "]";
    }

    /**
     * Метод проверки равенства объектов.
     *
     * @param o Параметр типа {@link Object}: <br/>
     *          Проверяемый на равенство объект.
     * @return Параметр типа boolean <br/>
     * Результат работы метода, отражает равенство объектов.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StaDataBeanForNotifyWrapper)) {
            return false;
        }
        final StaDataBeanForNotifyWrapper that = (StaDataBeanForNotifyWrapper) o;
        // Comparison uses getUpdateAction(), not the raw field, so a null action and a blank
        // action both equal "update"; hashCode must keep using the same getter or equal objects
        // would hash differently.
        return Objects.equals(this.getDelegate(), that.getDelegate()) &&
               Objects.equals(this.getUpdateAction(), that.getUpdateAction());
    }

    /**
     * Метод вычисления hash кода.
     *
     * @return Параметр типа int: <br/>
     * Хэш-код объекта.
     */
    @Override
    public int hashCode() {
        // Kept consistent with equals: both hash the delegate and the defaulted action.
        return Objects.hash(this.getDelegate(), this.getUpdateAction());
    }
}
