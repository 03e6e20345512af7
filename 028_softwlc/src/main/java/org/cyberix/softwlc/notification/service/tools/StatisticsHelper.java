package org.cyberix.softwlc.notification.service.tools;

import org.cyberix.softwlc.notification.MessageStats;
import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.sms.SmsStatistics;

/**
 * Методы для работы со статистическими данными по сообщениям.
 */
public final class StatisticsHelper {

    private StatisticsHelper() {
        throw new UnsupportedOperationException();
    }

    /**
     * Преобразует полученный из БД счётчик сообщений в объект {@link SmsStatistics}, который будет возвращён клиенту.
     *
     * @param counter      - счётчик из БД
     * @param toBeFilled   - {@link SmsStatistics}, который будет заполнен полученными данными
     * @return заполненный данными из счётчика объект {@link SmsStatistics}
     */
    @Deprecated
    public static SmsStatistics counterToStatistics(MessageStats counter, SmsStatistics toBeFilled) {
        // Only one status is written per call; call once per counter row on the same object to
        // fill all statuses.
        long count = counter.getStatusCount();
        int parts = counter.getPartsSent();
        MessageStatus status = counter.getMessageStatus();
        // Overwrites any count and parts already set for this status rather than adding to them.
        toBeFilled.setCount(status, count);
        toBeFilled.setParts(status, parts);

        return toBeFilled;
    }

}
