/*
 * Keeps a streaming connection group entirely in memory. Each group creates one MockTopicStorage
 * with two queues, and every producer and consumer made from that group shares it. Producers pick
 * a queue from the event key, and consumers read queue 0, queue 1 or both, depending on the
 * "index" setting.
 */
package com.zallador.eventstreaming.mock;

import com.zallador.eventstreaming.api.ConnectionGroup;
import com.zallador.eventstreaming.api.Consumer;
import com.zallador.eventstreaming.api.Producer;
import com.zallador.eventstreaming.api.StreamingEvent;
import com.zallador.eventstreaming.api.Transaction;
import com.zallador.eventstreaming.api.exceptions.StreamingException;
import com.zallador.eventstreaming.api.exceptions.TooManyConsumersException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class ConnectionGroupImpl implements ConnectionGroup {
    MockTopicStorage _mock;

    public ConnectionGroupImpl() {
        _mock = new MockTopicStorage();
    }

    public MockTopicStorage getQueue() {
        return _mock;
    }

    @Override
    public void validate() throws StreamingException {

    }

    @Override
    public void close() throws IOException, StreamingException {

    }

    @Override
    public <K, V> Consumer<K, V> createConsumer(Map<String, Object> configuration) throws
    StreamingException, TooManyConsumersException {
        // Defaults to 0 when there is no "index" key; a value that is not a String makes the cast
        // throw ClassCastException.
        int index = 0;

        if (configuration.containsKey("index")) {
            String indexStr = (String) configuration.get("index");

            index = Integer.parseInt(indexStr);
        }

        // "max.poll.records" is required: a missing key leads to parseInt(null), which throws
        // NumberFormatException.
        String maxPollStr = (String) configuration.get("max.poll.records");
        int maxPoll = Integer.parseInt(maxPollStr);

        // Index 0 reads queue as partition 0, 1 reads queue2 as partition 1, and -1 reads both
        // with identifier 0; any other index, e.g. 2, reaches the exception.
        if (index == 0) {
            return new ConsumerImpl(_mock.getQueue(), 0, maxPoll);
        } else if (index == 1) {
            return new ConsumerImpl(_mock.getQueue2(), 1, maxPoll);
        } else if (index == -1) {
            return new ConsumerImpl((_mock.getQueue()), _mock.getQueue2(), 0, maxPoll);
        }

        throw new TooManyConsumersException("two partitions already in use.");
    }

    @Override
    public <K, V> Producer<K, V> createProducer(Map<String, Object> configuration) throws StreamingException {
        // The topic only goes into the ids of created events; all producers of a group share one
        // storage, so events are not kept apart by topic.
        String topic = (String) configuration.get("streaming.topic");

        return new ProducerImpl<K,V>(_mock, topic);
    }

    public Transaction createTransaction(Map<String, Object> configuration) throws StreamingException {
        return null;
    }


    /**
     * Two unbounded queues that stand for partitions 0 and 1; producers put into them and
     * consumers poll from them.
     */
    public static class MockTopicStorage {
        private final LinkedBlockingQueue<StreamingEvent<byte[], byte[]>> _queue = new
            LinkedBlockingQueue<StreamingEvent<byte[], byte[]>>();
        private final LinkedBlockingQueue<StreamingEvent<byte[], byte[]>> _queue2 = new
            LinkedBlockingQueue<StreamingEvent<byte[], byte[]>>();

        public LinkedBlockingQueue<StreamingEvent<byte[], byte[]>> getQueue() {
            return _queue;
        }

        public LinkedBlockingQueue<StreamingEvent<byte[], byte[]>> getQueue2() {
            return _queue2;
        }
    }

}
