/*
 * Passes notifications from other cluster nodes to this node's access points. Each topic message
 * is turned into a NotificationsInfo for its action type and handed to CommandServiceUtils, and
 * then the processed-notifications metric is increased.
 */
package org.cyberix.softwlc.apb.topics.listeners;

import com.hazelcast.cluster.Member;
import com.hazelcast.topic.Message;
import com.hazelcast.topic.MessageListener;

import org.cyberix.softwlc.apb.bean.notifications.NotifyBean;
import org.cyberix.softwlc.apb.processor.info.NotificationsInfo;
import org.cyberix.softwlc.apb.processor.utils.CommandServiceUtils;
import org.cyberix.softwlc.apb.service.ApplicationContext;

/**
 * Рассылает своим точкам доступа уведомления, опубликованные другими узлами кластера.
 * Контекст берется при каждом сообщении: слушатель создается еще до окончания его инициализации.
 */
public class UserNotificationsMessageListener implements MessageListener<NotifyBean> {

    @Override
    public void onMessage(Message<NotifyBean> message) {
        Member publisher = message.getPublishingMember();
        // Messages from this node are skipped, so a notification is not delivered twice here. A
        // message without a publishing member is still processed.
        if (publisher != null && publisher.localMember()) {
            return;
        }
        NotifyBean notifyBean = message.getMessageObject();
        NotificationsInfo info = new NotificationsInfo();
        // Only an UPDATE carries the update action along with the station's key and data; a DELETE
        // needs only the key.
        switch (notifyBean.getActionType()) {
            case ADD -> info.putToSendAdd(notifyBean.getStaKeyBean(), notifyBean.getStaDataBean());
            case UPDATE -> {
                info.putToSendUpdate(notifyBean.getStaKeyBean(), notifyBean.getStaDataBean());
                info.setUpdateAction(notifyBean.getUpdateAction());
            }
            case DELETE -> info.putToSendDelete(notifyBean.getStaKeyBean());
        }
        CommandServiceUtils.processNotificationsInfo(info, null);
        // The context is looked up at each message rather than kept in a field.
        ApplicationContext.getInstance().getMetrics().incProcessedNotifications();
    }
}
