/*
 * Defines fixed date increments as a count times a private unit of constant length; getSeconds
 * multiplies the two, so callers get a step length in seconds with no calendar arithmetic.
 */
package org.cyberix.softwlc.executor.misc;

/**
 * Шаг приращения даты.
 */
public enum TimeStep {
    /** 15 минут. */
    min15(15, TimeUnit.MINUTE),
    /** 30 минут. */
    min30(30, TimeUnit.MINUTE),
    /** Час. */
    hour(1, TimeUnit.HOUR),
    /** 2 часа. */
    hour2(2, TimeUnit.HOUR),
    /** 6 часов. */
    hour6(6, TimeUnit.HOUR),
    /** 12 часов. */
    hour12(12, TimeUnit.HOUR),
    /** 16 часов. */
    hour16(16, TimeUnit.HOUR),
    /** 1 день. */
    day(1, TimeUnit.DAY),
    /** 2 дня. */
    day2(2, TimeUnit.DAY),
    /** Неделя. */
    day7(7, TimeUnit.DAY),
    /** 2 недели. */
    day14(14, TimeUnit.DAY),
    /** Месяц. */
    month(1, TimeUnit.MONTH),
    /** 2 месяца. */
    month2(2, TimeUnit.MONTH),
    /** 7 месяцев. */
    month7(7, TimeUnit.MONTH),
    /** 30 месяцев. */
    month30(30, TimeUnit.MONTH),
    /** 60 месяцев. */
    month60(60, TimeUnit.MONTH);


    /**
     * Количество интервалов
     */
    private final int count;

    /**
     * Единицы измерения
     */
    private final TimeUnit unit;

    TimeStep(int count, TimeUnit unit) {
        this.count = count;
        this.unit = unit;
    }


    /** Возвращает количество секунд. */
    public int getSeconds() {
        // A month is always 30 days here, so month7 gives 7 * 2592000 = 18144000 seconds whatever
        // the real month lengths; the largest, month60, is 155520000 and stays within int range.
        return count * unit.getSeconds();
    }


    /** Типы */
    private enum TimeUnit {
        /**
         * Seconds per unit: 60, 3600, 86400, and MONTH as 30 * 86400.
         */
        MINUTE(60), HOUR(3600), DAY(86400), MONTH(2592000);

        /**
         * Количество секунд
         */
        private final int seconds;

        private TimeUnit(int seconds) {
            this.seconds = seconds;
        }

        public int getSeconds() {
            return seconds;
        }
    }
}
