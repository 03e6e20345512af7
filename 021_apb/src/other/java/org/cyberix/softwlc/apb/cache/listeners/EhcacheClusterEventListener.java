/*
 * Turns Ehcache update, put and remove events for station entries into notifications. Each
 * callback builds its own NotificationsInfo with one add, update or delete entry and passes it to
 * CommandServiceUtils.processNotificationsInfo with null as the second argument, so no state is
 * shared between events. Updated values arrive as a StaDataBeanForNotifyWrapper that carries an
 * action. The handler unwraps it, stores the plain bean back and forwards the action.
 */
package org.cyberix.softwlc.apb.cache.listeners;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListenerAdapter;

import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.bean.wrappers.StaDataBeanForNotifyWrapper;
import org.cyberix.softwlc.apb.processor.info.NotificationsInfo;
import org.cyberix.softwlc.apb.processor.utils.CommandServiceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ловец оповещений кэша станций.
 * После получения событий разрывает "зацикливание" и выполняет обработку
 * 
 */
public class EhcacheClusterEventListener extends CacheEventListenerAdapter {

    private static final Logger logger = LoggerFactory.getLogger(EhcacheClusterEventListener.class);

    @Override
    public void notifyElementUpdated(Ehcache cache, Element element) throws CacheException {

        // Keys must be StaKeyBean. Any other key type makes this cast throw ClassCastException out
        // of the listener.
        StaKeyBean staKeyBean = (StaKeyBean) element.getObjectKey();

        // в значении содержится обертка с действием
        StaDataBeanForNotifyWrapper staDataBeanForNotify =
                (StaDataBeanForNotifyWrapper) element.getObjectValue();

        logger.info("Received notification of updated key:value {}:{}", staKeyBean,
                staDataBeanForNotify);

        // The delegate is written back below with putQuiet, which in Ehcache does not notify
        // listeners. A normal put would fire notifyElementUpdated again and repeat without end.
        StaDataBean staDataBean = staDataBeanForNotify.getDelegate();
        String action = staDataBeanForNotify.getUpdateAction();

        // обновляем без уведомления (предотвращение зацикливания)
        cache.putQuiet(new Element(staKeyBean, staDataBean));

        // инициализируем события для оповещения
        NotificationsInfo notificationsInfo = new NotificationsInfo();
        notificationsInfo.setUpdateAction(action);
        notificationsInfo.putToSendUpdate(staKeyBean, staDataBean);

        // выполняем отправку собранных обновлений
        CommandServiceUtils.processNotificationsInfo(notificationsInfo, null);
    }

    @Override
    public void notifyElementPut(Ehcache cache, Element element) throws CacheException {

        StaKeyBean staKeyBean = (StaKeyBean) element.getObjectKey();
        // Unlike updates, put values are cast as a plain StaDataBean, so a wrapper arriving here
        // would fail the cast.
        StaDataBean staDataBean = (StaDataBean) element.getObjectValue();

        logger.info("Received notification of added key:value {}:{}", staKeyBean, staDataBean);

        // инициализируем события для оповещения
        NotificationsInfo notificationsInfo = new NotificationsInfo();
        notificationsInfo.putToSendAdd(staKeyBean, staDataBean);

        // выполняем отпрвку сформированных обновлений
        CommandServiceUtils.processNotificationsInfo(notificationsInfo, null);

    }

    @Override
    public void notifyElementRemoved(Ehcache cache, Element element) throws CacheException {

        // Only the key is read. The removed value is not needed for a delete notification.
        StaKeyBean staKeyBean = (StaKeyBean) element.getObjectKey();

        logger.info("Received notification of removed key {}", staKeyBean);

        // инициализируем события для оповещения
        NotificationsInfo notificationsInfo = new NotificationsInfo();
        notificationsInfo.putToSendDelete(staKeyBean);

        // выполняем отправку сформированных обновлений
        CommandServiceUtils.processNotificationsInfo(notificationsInfo, null);
    }

}
