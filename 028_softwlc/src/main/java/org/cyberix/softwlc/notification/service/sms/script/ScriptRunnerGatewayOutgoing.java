/*
 * Sends an SMS by running an external executable at the path given by "script.path" in
 * script.conf, passing the phone and text as arguments. Outcomes are recorded through MessagesDao:
 * exit code 0 marks the message SENT, while a non-zero code writes the whole message as FAILED and
 * then throws. A failure to start the process, or an interrupted wait, marks it FAILED by id. The
 * bean exists only when sms.outgoing.config equals "script.conf".
 */
package org.cyberix.softwlc.notification.service.sms.script;

import com.typesafe.config.Config;

import java.io.File;
import java.io.IOException;

import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.database.jooq.MessagesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.response.ResponseCodeType;
import org.cyberix.softwlc.notification.service.sms.OutgoingSmsGateway;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(value = "sms.outgoing.config", havingValue = "script.conf")
public class ScriptRunnerGatewayOutgoing implements OutgoingSmsGateway {

  public static final String GATEWAY_CONFIG = "script.conf";
  private static final String SCRIPT_PATH = "script.path";

  private final String path;
  private final String name = "SmsScript";
  private final MessagesDao messagesDao;

  public ScriptRunnerGatewayOutgoing(NgwDatabase database,
          GatewayConfigurationHolder configuration) {
    Gateway gateway = configuration.getGateway(GATEWAY_CONFIG);
    Config config = gateway.getConfig();
    this.path = config.getString(SCRIPT_PATH);
    this.messagesDao = database.getMessagesDao();
  }

  @Override
  public CodeDetail sendMessage(Message message) throws NgwException {
    // Checked on every send rather than at construction, so a missing file throws INIT_ERROR
    // before any database write.
    if (!new File(path).exists()) {
      throw new NgwException(StatusCode.INIT_ERROR,
              new Object[]{"Gateway configuration file not find in path " + path});
    }

    try {
      String phoneNumber = message.getPhone();
      String text = message.getText();

      // The command array passes each element as a separate argument with no shell splitting,
      // so a text containing spaces reaches the script as one argument.
      String[] command = {path, phoneNumber, text};

      // Output is discarded, so a chatty script cannot fill the pipe and block.
      Process process = new ProcessBuilder(command).redirectErrorStream(true)
              .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      process.getOutputStream().close();
      // Blocks the calling thread until the script exits, with no timeout.
      int code = process.waitFor();
      message.setGatewayName(name);
      // Gateway name and exit code are set on the object, but only the failure path writes the
      // whole message via updateMessage; success writes just the status by id.
      message.setCode(code);

      if (code != 0) {
        String errorText = "Error sending message to " + phoneNumber;
        message.setStatus(MessageStatus.FAILED);
        message.setDescription(errorText);
        messagesDao.updateMessage(message);
        throw new NgwException(StatusCode.ERROR_FROM_SMS_SERVICE,
                new Object[]{"Message sending failed."
                + " Script ended with code " + code});
      }

      messagesDao.updateStatus(message.getId(), MessageStatus.SENT);
      CodeDetail codeDetail = new CodeDetail();
      codeDetail.setCode(ResponseCodeType.OK.getValue());
      codeDetail.setDetail(
              String.format("%s: send sms on number: %s, text: %s",
                      name, phoneNumber, text)
      );
      return codeDetail;

    } catch (InterruptedException | IOException e) {
      // Handles a process that could not be started or a wait that was interrupted.
      messagesDao.updateStatus(message.getId(), MessageStatus.FAILED);
      throw new NgwException(e);
    }
  }

  @Override
  public String getName() {
    return name;
  }

}
