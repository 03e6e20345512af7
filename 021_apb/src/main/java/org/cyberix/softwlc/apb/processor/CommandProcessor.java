/*
 * Routes a parsed command to the static service that handles it, passing the message and session
 * through unchanged. DELETE is split again by the message's delete reason: coaDisconnect and
 * awayTimeout each have their own service, and any other reason goes to the general delete
 * service. Commands with no case are logged at info level and otherwise ignored.
 */
package org.cyberix.softwlc.apb.processor;

import org.cyberix.softwlc.apb.message.Command;
import org.cyberix.softwlc.apb.message.CommandMessage;
import org.cyberix.softwlc.apb.processor.services.AddCommandService;
import org.cyberix.softwlc.apb.processor.services.MacAuthCommandService;
import org.cyberix.softwlc.apb.processor.services.SubscribeCommandService;
import org.cyberix.softwlc.apb.processor.services.UpdateCommandService;
import org.cyberix.softwlc.apb.processor.services.delete.AwayTimeoutDeleteCommandService;
import org.cyberix.softwlc.apb.processor.services.delete.CoaDisconnectDeleteCommandService;
import org.cyberix.softwlc.apb.processor.services.delete.DeleteCommandService;
import org.cyberix.softwlc.apb.service.ServiceSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommandProcessor {

    private static final Logger logger = LoggerFactory.getLogger(CommandProcessor.class);

    private CommandProcessor() { }

    public static void process(Command command, CommandMessage message, ServiceSession session) {
        switch (command) {
            case SUBSCRIBE:
                SubscribeCommandService.process(message, session);
                break;
            case ADD:
                AddCommandService.process(message, session);
                break;
            case UPDATE:
                UpdateCommandService.process(message, session);
                break;
            case DELETE:
                // The message must carry a non-null delete reason, since switching on a null enum
                // throws NullPointerException before any service runs.
                switch (message.getDeleteReason()) {
                    case coaDisconnect:
                        CoaDisconnectDeleteCommandService.process(message, session);
                        break;
                    case awayTimeout:
                        AwayTimeoutDeleteCommandService.process(message, session);
                        break;
                    default:
                        DeleteCommandService.process(message, session);
                        break;
                }
                // Without this break, a DELETE would fall through and also run MAC_AUTH handling.
                break;
            case MAC_AUTH:
                MacAuthCommandService.process(message, session);
                break;
            // Any Command constant not listed above ends here rather than failing, so adding a
            // constant needs a new case to get handled.
            default:
                logger.info("No service for processing request: " + command.getCommand());
        }
    }

}
