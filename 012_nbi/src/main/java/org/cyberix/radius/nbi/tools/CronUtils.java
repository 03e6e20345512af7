package org.cyberix.radius.nbi.tools;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.quartz.CronExpression;

/**
 * Cron expression checks.
 */
public final class CronUtils {

    private CronUtils() {
    }

    /** Fails with INCORRECT_CRON_EXPRESSION unless the text is a valid Quartz cron expression. */
    public static void validateQuartzCron(String expression) throws CyberixException {
        if (expression == null || !CronExpression.isValidExpression(expression)) {
            throw CyberixException.localized(ErrorCode.INCORRECT_CRON_EXPRESSION, String.valueOf(expression));
        }
    }
}
