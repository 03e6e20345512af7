package org.cyberix.softwlc.notification.service.tools;

import org.cyberix.softwlc.notification.MessageStats;
import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.sms.SmsStatistics;

/**
 * Вспомогательный класс для работы со статистикой
 */
@Deprecated
public final class StatisticsHelper {

    /**
     * Заполняет объект, для хранения статистики, информацией из счётчика
     * статистики объекта смс сообщения.
     *
     * @param counter   Счетчик, хранящий статистические данные
     * @param statistics Статистика отправки смс сообщений
     * @return Статистика заполненная данными сообщения
     */
    @Deprecated
    public static SmsStatistics counterToStatistics(
            MessageStats counter,
            SmsStatistics statistics) {

        // Only the counter's own status slot is written; other fields of statistics keep their
        // previous values, so callers merge several counters into one object by calling this
        // repeatedly with the same instance.
        long count = counter.getStatusCount();
        int partsCount = counter.getPartsSent();
        MessageStatus status = counter.getMessageStatus();

        // A null status throws NullPointerException here, since switching on an enum dereferences
        // it.
        switch (status) {
            case SENT: {
                statistics.setSent(count);
                statistics.setRealSent(partsCount);
                break;
            }
            case DELIVERED: {
                statistics.setDelivered(count);
                statistics.setRealDelivered(partsCount);
                break;
            }
            case CONFIRMED: {
                statistics.setConfirmed(count);
                statistics.setRealConfirmed(partsCount);
                break;
            }
            case FAILED: {
                statistics.setFailed(count);
                statistics.setRealFailed(partsCount);
                break;
            }
            // Statuses other than the four listed leave statistics untouched and it is returned
            // unchanged.
            default: {
                // Do nothing
            }
        }
        return statistics;
    }

    /**
     * Static-only holder; the throw also blocks instantiation through reflection.
     */
    private StatisticsHelper() {
        throw new UnsupportedOperationException();
    }
}
