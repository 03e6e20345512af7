package org.cyberix.softwlc.notification.service.sms.script;

import com.typesafe.config.Config;

import java.io.File;
import java.io.IOException;

import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.db.DbTools;
import org.cyberix.softwlc.notification.service.sms.SmsGateImpl;

/**
 * Сервисная группа для работы с внешним скриптом
 *
 */
public class SmsScriptSender extends SmsGateImpl {
    private static final String SCRIPT_PATH = "script.path";
    private final String path;

    /**
     * Конструктор для внешнего скрипта
     *
     * @param config конфигурация
     */
    public SmsScriptSender(Config config) {
        // Read once here; a missing script.path key makes the config library throw, so the gate
        // fails at creation rather than on send.
        path = config.getString(SCRIPT_PATH);
        setName("SmsScript");
    }

    /**
     * Отправка SMS через внешний скрипт
     *
     * @param message сообщение
     * @throws NgwException исключение
     */
    @Override
    public CodeDetail sendTextSms(Message message) throws NgwException {
        // Checked on every send, so a script removed or added after startup is noticed without
        // restarting the gate.
        if (!new File(path).exists()) {
            throw new NgwException(StatusCode.INIT_ERROR, new Object[] { "File gate configuration is not find for path  " + path });
        }

        try {
            // The gateway name is set before beforeSend so the recorded message carries it.
            message.setGatewayName(getName());
            DbTools.beforeSend(message);

            String phoneNumber = message.getPhone();
            String text = message.getText();

            //передаем сообщение служебному скрипту
            String[] command = { path, phoneNumber, text };
            // An argument array rather than one command string keeps the phone and text as single
            // arguments even with spaces.
            // Output is discarded, so a chatty script cannot fill the pipe and block.
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            // Blocks the calling thread until the script exits; there is no timeout.
            int code = process.waitFor();
            message.setCode(code);

            // Any non-zero exit code counts as a failure; the code is still stored on the message
            // first.
            if (code != 0) {
                String errorText = "Error from " + phoneNumber;
                DbTools.onError(message, errorText);
                throw new NgwException(StatusCode.ERROR_FROM_SMS_SERVICE, new Object[] { "Message sending failed. Script ended with code " + code });
            }

            DbTools.afterSend(message);
            return new CodeDetail(StatusCode.SUCCESS.getText());

        } catch (InterruptedException | IOException e) {
            // The error is recorded before rethrowing, so the message record never stays in the
            // pre-send state.
            DbTools.onError(message, e.getMessage());
            throw new NgwException(e);
        }
    }
}
