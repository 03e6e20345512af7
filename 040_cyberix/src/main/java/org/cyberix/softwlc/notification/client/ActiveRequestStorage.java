package org.cyberix.softwlc.notification.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Requests sent and not yet answered, by request id. Safe for the sending threads and the thread
 * that receives replies.
 */
class ActiveRequestStorage {
  private final Map<Long, RequestContextImpl<?, ?>> contexts = new ConcurrentHashMap<>();

  void putContext(RequestContextImpl<?, ?> context) {
    contexts.put(context.getId(), context);
  }

  /**
   * Removes and returns the context, so a reply or cancel is handled at most once.
   *
   * @return the context, or null if none is pending under this id
   */
  RequestContextImpl<?, ?> takeContext(long id) {
    return contexts.remove(id);
  }
}
