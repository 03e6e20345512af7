/*
 * Merges two copies of a ringbuffer that backs a reliable topic when a split cluster heals. If
 * only one side is present, that side's raw value is kept. Otherwise the two sides' items are
 * compared slot by slot, and messages that differ are collected in a set ordered by the shared
 * comparator. Any message the existing side already holds is then dropped from that set. The rest
 * are appended to the existing data, which is returned as the merged value.
 */
package org.cyberix.softwlc.apb.cache.hazelcast;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.spi.merge.RingbufferMergeData;
import com.hazelcast.spi.merge.SplitBrainMergePolicy;
import com.hazelcast.spi.merge.SplitBrainMergeTypes;
import com.hazelcast.topic.impl.reliable.ReliableTopicMessage;

import java.util.Comparator;
import java.util.TreeSet;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class RingBufferForTopicMergePolicy implements
        SplitBrainMergePolicy<RingbufferMergeData, SplitBrainMergeTypes.RingbufferMergeTypes, Object> {

    /**
     * Orders the merged set by publish time, then payload hash and publisher address, so only
     * messages that match on all three count as one.
     */
    private static final Comparator<ReliableTopicMessage> TOPIC_MESSAGE_COMPARATOR = Comparator.comparingLong(ReliableTopicMessage::getPublishTime)
        .thenComparingLong(m -> m.getPayload().hash64())
        .thenComparing(m -> String.valueOf(m.getPublisherAddress()));

    @Override
    public Object merge(SplitBrainMergeTypes.RingbufferMergeTypes mergingValue,
                        SplitBrainMergeTypes.RingbufferMergeTypes existingValue) {

        // A side is null when only one half of the cluster held the ringbuffer, and the other
        // side's raw value is then kept unchanged.
        if (existingValue == null) {
            return mergingValue.getRawValue();
        } else if (mergingValue == null) {
            return existingValue.getRawValue();
        } else {
            RingbufferMergeData existingDeserializedValue = existingValue.getValue();
            Object[] existingItems = existingDeserializedValue.getItems();
            Object[] mergingItems = mergingValue.getValue().getItems();
            TreeSet<ReliableTopicMessage> resultSet = new TreeSet<>(TOPIC_MESSAGE_COMPARATOR);
            // Slots are paired by position, so slot i of the merging side is checked against slot
            // i of the existing side. Where only one slot is filled, that message is taken; where
            // both are filled, addToSetIfNotEqual decides.
            for (int i = 0; i < mergingItems.length; i++) {
                if (existingItems[i] != null || mergingItems[i] != null) {
                    if (existingItems[i] == null && mergingItems[i] != null) {
                        resultSet.add((ReliableTopicMessage) mergingItems[i]);
                    } else if (mergingItems[i] == null && existingItems[i] != null) {
                        resultSet.add((ReliableTopicMessage) existingItems[i]);
                    } else {
                        addToSetIfNotEqual(existingItems[i], mergingItems[i], resultSet);
                    }
                }
            }
            // Removal goes through the comparator, so a collected message is dropped if any
            // existing item matches it on publish time, payload hash and publisher, even when that
            // item sat in another slot. This limits the appended items to those the existing side
            // lacks.
            for (Object existingItem : existingItems) {
                if (existingItem instanceof ReliableTopicMessage) {
                    resultSet.remove(existingItem);
                }
            }
            // Items the existing ringbuffer lacks are appended after what it already holds.
            resultSet.forEach(existingDeserializedValue::add);
            return existingDeserializedValue;
        }
    }

    /**
     * The policy has no instance state, so nothing is written here or read back in readData.
     */
    @Override
    public void writeData(ObjectDataOutput out) {

    }

    @Override
    public void readData(ObjectDataInput in) {

    }

    /**
     * Adds both messages only when they differ in payload hash, publisher address or publish time;
     * an equal pair adds nothing. Items that are not topic messages are ignored.
     */
    private void addToSetIfNotEqual(Object message, Object comparedMessage, TreeSet<ReliableTopicMessage> setForAdd) {
        if (message instanceof ReliableTopicMessage &&
            comparedMessage instanceof ReliableTopicMessage) {
            ReliableTopicMessage reliableMessage = (ReliableTopicMessage) message;
            ReliableTopicMessage reliableComparedMessage = (ReliableTopicMessage) comparedMessage;
            boolean equals = new EqualsBuilder()
                .append(reliableMessage.getPayload().hash64(), reliableComparedMessage.getPayload().hash64())
                .append(reliableMessage.getPublisherAddress(), reliableComparedMessage.getPublisherAddress())
                .append(reliableMessage.getPublishTime(), reliableComparedMessage.getPublishTime())
                .isEquals();
            if (!equals) {
                setForAdd.add(reliableMessage);
                setForAdd.add(reliableComparedMessage);
            }
        }
    }
}
