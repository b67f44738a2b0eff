package com.zallador.eventstreaming.mock;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.eventstreaming.api.Consumer;
import com.zallador.eventstreaming.api.EventId;
import com.zallador.eventstreaming.api.StreamingEvent;
import com.zallador.eventstreaming.api.StreamingEvents;
import com.zallador.eventstreaming.api.Transaction;
import com.zallador.eventstreaming.api.exceptions.StreamingException;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads from one or two shared queues, stamping each event's id with the partition it came from.
 */
public class ConsumerImpl implements Consumer {
    private static ObjectMapper objectMapper = new ObjectMapper();
    BlockingQueue<StreamingEvent<byte[], byte[]>> _queue;
    BlockingQueue<StreamingEvent<byte[], byte[]>> _queue2 = null;
    int _partition;
    int _maxPoll;

    /*
     *  ConsumerImpl with one queue, representing one partition
     */
    public ConsumerImpl(BlockingQueue<StreamingEvent<byte[], byte[]>> queue, int partition, int maxPoll) {
        _queue = queue;
        _partition = partition;
        _maxPoll = maxPoll;
    }

    /*
     *  ConsumerImpl with two queues representing two partitions
     */
    public ConsumerImpl(BlockingQueue<StreamingEvent<byte[], byte[]>> queue,
                        BlockingQueue<StreamingEvent<byte[], byte[]>> queue2,
                        int partition, int maxPoll) {
        _queue = queue;
        _queue2 = queue2;
        _partition = partition;
        _maxPoll = maxPoll;
    }

    @Override
    public long getIdentifier() {
        return _partition;
    }

    /**
     * Tries to receive as many events as possible up to the configured batch size,
     * while staying within the requested timeout.
     * @param duration
     *            How long to stay within this method waiting for
     *            new events
     * @return A collection of {@link StreamingEvent StreamingEvents} (can be empty if no documents arrived
     * within the requested timeout)
     * @throws StreamingException
     */
    @Override
    public StreamingEvents<byte[], byte[]> receive(Duration duration) throws StreamingException {
        StreamingEventsImpl events = new StreamingEventsImpl();
        List<StreamingEvent<byte[], byte[]>> eventList = new ArrayList<StreamingEvent<byte[], byte[]>>();
        StreamingEvent<byte[], byte[]> event;
        int i;
        String topicName = "kafka";

        try {
            // Only the first poll waits for the caller's duration, truncated to whole seconds, so
            // a sub-second duration gives a zero-wait poll.
            event = _queue.poll(duration.toSeconds(), TimeUnit.SECONDS);

            if (event != null) {
                topicName = event.getEventId().getTopic();
                ((EventIdImpl) event.getEventId()).setPartition(_partition);
                eventList.add(event);

                // poll until empty queue or specified maximum number reached
                for (i = 0; i < _maxPoll - 1; i++) {
                    // Short waits let the batch end soon once the queue runs dry.
                    event = _queue.poll(50, TimeUnit.MILLISECONDS);
                    if (event == null) {
                        break;
                    }
                    ((EventIdImpl) event.getEventId()).setPartition(_partition);
                    eventList.add(event);
                }

                events.addStreamingEventList(eventList, new TopicPartitionImpl(topicName, _partition));
            }

            // if we have not reached the maximum yet, try the second queue (if exists)
            if (eventList.size() < _maxPoll && _queue2 != null) {
                List<StreamingEvent<byte[], byte[]>> eventList2 = new ArrayList<StreamingEvent<byte[], byte[]>>();

                // The bound shrinks with eventList.size() only before this loop adds to
                // eventList2, so it stays fixed here; e.g. 3 of 5 taken allows 2 more.
                for (i = 0; i < _maxPoll - eventList.size(); i++) {
                    event = _queue2.poll(10, TimeUnit.MILLISECONDS);

                    if (event == null) {
                        break;
                    }

                    // The second batch is labelled with its own last event's topic, not the first
                    // queue's.
                    topicName = event.getEventId().getTopic();
                    ((EventIdImpl) event.getEventId()).setPartition(1);
                    eventList2.add(event);
                }

                if (!eventList2.isEmpty()) {
                    // Skipped when empty so partitions() lists only partitions that produced
                    // events.
                    events.addStreamingEventList(eventList2, new TopicPartitionImpl(topicName, 1));
                }
            }
        } catch (InterruptedException e) {
            // return the events collected so far
        }

        return events;
    }

    @Override
    public void wakeup() {

    }


    public void acknowledge() throws StreamingException {

    }

    @Override
    public void acknowledge(EventId eventId) throws StreamingException {

    }

    public void acknowledge(Transaction transaction, EventId... eventIds) {

    }

    @Override
    public void close() throws IOException {

    }
}
