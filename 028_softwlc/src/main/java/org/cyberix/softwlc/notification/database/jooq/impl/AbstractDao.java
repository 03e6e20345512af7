package org.cyberix.softwlc.notification.database.jooq.impl;

import java.time.Instant;
import java.time.LocalDateTime;

import org.apache.commons.lang3.ObjectUtils;
import org.cyberix.softwlc.notification.AbstractFilter;
import org.cyberix.softwlc.notification.stats.Domain;
import org.cyberix.softwlc.notification.stats.DomainFilter;
import org.jetbrains.annotations.NotNull;
import org.jooq.Condition;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableRecord;
import org.jooq.impl.DSL;

/**
 * Абстрактный класс, предоставляющий общие методы для Dao
 *
 * @param <R> тип генерируемой JOOQ записи
 * @param <T> тип сгенерированной таблицы, для которой будет работать класс
 */
public abstract class AbstractDao<R extends TableRecord<R>, T extends Table<R>> {


    /**
     * Получить поле, хранящее время создания события в БД
     *
     * @return поле, хранящее время создания события в БД
     */
    protected abstract TableField<R, LocalDateTime> getTimeField();

    /**
     * Получить поле, хранящее домен, из которого пришло событие
     *
     * @return поле, хранящее домен, из которого пришло событие
     */
    protected abstract TableField<R, Domain> getDomainField();

    /**
     * Получить поле, в котором хранится домен, на основе которого строились доменные списки,
     * применимые для данного события
     *
     * @return поле, хранящее гео-домен из БД
     */
    protected abstract TableField<R, Domain> getGeoDomainField();

    /**
     * Получить поле, в котором хранится SSID клиентской точки доступа
     *
     * @return поле, в котором хранится SSID клиентской точки доступа
     */
    protected abstract TableField<R, String> getSsidField();

    /**
     * Получить условие, сформированное из общих полей в {@link AbstractFilter}
     *
     * @param filter фильтр, на основе которого нужно сформировать условие
     * @return условие, сформированное на основе {@code filter}
     */
    @NotNull
    protected Condition getCondition(AbstractFilter filter) {
        // Each filter field is optional; a null field adds no restriction, and an all-null filter
        // yields noCondition, which matches every row.
        Instant timeStart = filter.getTimeStart();
        Instant timeEnd = filter.getTimeEnd();
        DomainFilter domain = filter.getDomain();
        DomainFilter geoDomain = filter.getGeoDomain();
        String ssid = filter.getSsid();
        Condition condition = DSL.noCondition();
        // The time range applies only when both ends are set; a single bound is ignored. The
        // between is inclusive at both ends.
        if (ObjectUtils.allNotNull(timeStart, timeEnd)) {
            // Instants are turned into local date-times in the JVM's default zone, so the database
            // must store times in that same zone.
            LocalDateTime dateStart = DaoUtils.instantToDate(filter.getTimeStart());
            LocalDateTime dateEnd = DaoUtils.instantToDate(filter.getTimeEnd());
            condition = condition.and(getTimeField().between(dateStart, dateEnd));
        }
        if (domain != null) {
            condition = condition.and(DaoUtils.getDomainCondition(getDomainField(), domain));
        }
        if (geoDomain != null) {
            condition = condition.and(DaoUtils.getDomainCondition(getGeoDomainField(), geoDomain));
        }
        if (ssid != null) {
            // The SSID goes through like, so any % or _ it holds acts as a wildcard; a value
            // without them is an exact match.
            condition = condition.and(getSsidField().like(ssid));
        }
        return condition;
    }
}
