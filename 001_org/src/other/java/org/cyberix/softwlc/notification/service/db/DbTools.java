package org.cyberix.softwlc.notification.service.db;

import java.time.Instant;

import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.service.NotificationGw;

/**
 * Класс с инструментами для работы с БД.
 */
@Deprecated
public final class DbTools {
   /**
    * Private constructor that always throws, so the class is used only through its static methods
    * and cannot be created even by reflection.
    */
   private DbTools() {
      throw new AssertionError();
   }

   /**
    * Обработчик события перед отправкой сообщения.
    * Устанавливает время отправки сообщения и вставляет изменения в базу.
    *
    * @param item элемент списка сообщений для отправки
    * @return изменненный элемент для дальнейшей отправки
    */
   public static Message beforeSend(Message item) {
      // The send time is set before the update so that the stored row already carries it even if
      // the send itself later fails.
      item.setTimeSent(Instant.now());
      NgwDatabase database = NotificationGw.getInstance().getDatabase();
      // The caller must go on with the returned message, not the argument, since the DAO result is
      // what holds the stored state.
      return database.getMessagesDao().updateMessage(item);
   }

   /**
    * Обработчик события после отправки сообщения.
    * Устанавливает статус сообщения "отправлено" и вставляет изменения в базу.
    *
    * @param item элемент списка сообщений для отправки
    * @return изменненный элемент
    */
   public static Message afterSend(Message item) {
      item.setStatus(MessageStatus.SENT);
      NgwDatabase database = NotificationGw.getInstance().getDatabase();
      return database.getMessagesDao().updateMessage(item);
   }

   /**
    * Обработчик ошибки.
    *
    * @param item      элемент списка сообщений для отправки
    * @param errorText текст ошибки, полученный от сервиса отправки сообщений
    */
   public static void onError(Message item, String errorText) {
      // Description and FAILED status are written together in one update, so a failed row always
      // carries the error text that caused it.
      item.setDescription(errorText);
      item.setStatus(MessageStatus.FAILED);
      NgwDatabase database = NotificationGw.getInstance().getDatabase();
      database.getMessagesDao().updateMessage(item);
   }
}
