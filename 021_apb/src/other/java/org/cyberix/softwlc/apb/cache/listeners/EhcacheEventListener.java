/*
 * Turns the expiry of a station entry in Ehcache into a delete notification. The expired key is
 * put in a one-element set inside a DeleteNotifyMessage and sent through ApplicationContext with
 * null as the second argument.
 */
package org.cyberix.softwlc.apb.cache.listeners;

import java.util.Collections;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListenerAdapter;

import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.message.DeleteNotifyMessage;
import org.cyberix.softwlc.apb.service.ApplicationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ловец оповещений кэша.
 * При истечении срока действия элемента инициирует отправку уведомления об удалении станции
 * 
 */
public class EhcacheEventListener extends CacheEventListenerAdapter {

    private static final Logger logger = LoggerFactory.getLogger(EhcacheEventListener.class);

    /**
     * Fetched once when the listener is constructed and reused for every expiry event.
     */
    private final ApplicationContext context = ApplicationContext.getInstance();

    @Override
    public void notifyElementExpired(Ehcache cache, Element element) {
        logger
                .debug("Element {} expired in cache '{}'", element.getObjectKey(), cache.getName());

        final StaKeyBean staKey = (StaKeyBean) element.getObjectKey();
        context.sendNotification(new DeleteNotifyMessage(Collections.singleton(staKey)), null);
    }

}
