package org.cyberix.softwlc.notification.client;

import java.util.ArrayList;
import java.util.List;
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

  /**
   * Removes and returns every pending context, each at most once, as takeContext does.
   */
  List<RequestContextImpl<?, ?>> takeAll() {
    List<RequestContextImpl<?, ?>> taken = new ArrayList<>();
    for (Long id : contexts.keySet()) {
      RequestContextImpl<?, ?> context = contexts.remove(id);
      if (context != null) {
        taken.add(context);
      }
    }
    return taken;
  }
}
