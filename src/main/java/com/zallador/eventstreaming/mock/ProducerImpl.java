/*
 * Creates events with sequential ids and routes each sent event into one of the two queues of the
 * shared MockTopicStorage by its key. The key must be a byte array; it is decoded first as an
 * integer and, if that fails, as a string, and the result picks queue or queue2.
 */
package com.zallador.eventstreaming.mock;

import com.zallador.eventstreaming.api.Producer;
import com.zallador.eventstreaming.api.StreamingEvent;
import com.zallador.eventstreaming.api.exceptions.StreamingException;
import com.wm.app.b2b.server.streamprocessing.serialization.IntegerCoder;
import com.wm.app.b2b.server.streamprocessing.serialization.StringCoder;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class ProducerImpl<K, V> implements Producer<K, V> {
    private final ConnectionGroupImpl.MockTopicStorage _mock;
    private final String _topic;
    /**
     * Shared by both createStreamingEvent overloads; incrementAndGet makes the first offset 1 and
     * keeps offsets unique across threads.
     */
    AtomicLong _nextId = new AtomicLong();

    public ProducerImpl(ConnectionGroupImpl.MockTopicStorage mock,
                        String topic) {
        _mock = mock;
        _topic = topic;
    }

    public long getIdentifier() {
        return 0;
    }

    @Override
    public StreamingEvent<K, V> createStreamingEvent(K key, V value) {
        // Partition is set to 0 here; ConsumerImpl.receive overwrites it with the partition of the
        // queue the event is polled from.
        return new StreamingEventImpl<K, V>(key,value, new EventIdImpl(_topic,0,_nextId.incrementAndGet()), System.currentTimeMillis());
    }

    @Override
    public StreamingEvent<K, V> createStreamingEvent(K key, V value, Long timestamp) {
        return new StreamingEventImpl<K, V>(key,value, new EventIdImpl(_topic,0,_nextId.incrementAndGet()), timestamp );
    }

    @Override
    public void send(StreamingEvent<K, V> streamingEvent) throws StreamingException {
        BlockingQueue<StreamingEvent<byte[], byte[]>> queue ;
        StringCoder sc;
        // This cast sits outside the try blocks, so a key that is not a byte[] throws
        // ClassCastException straight to the caller.
        byte[] keyBytes = (byte []) streamingEvent.getKey();
        IntegerCoder ic = new IntegerCoder();
        int i;

        try {
            i = ic.decode(keyBytes);

            // Integer keys alternate by tens: 0–9 go to queue, 10–19 to queue2, 20–29 to queue,
            // and so on; e.g. 25 and 47 go to queue, while 93 and all larger values go to queue2
            // and negatives to queue.
            if (i<10) {
                queue = _mock.getQueue();
            } else if (i < 20) {
                queue = _mock.getQueue2();
            } else if (i < 30) {
                queue = _mock.getQueue();
            } else if (i < 40) {
                queue = _mock.getQueue2();
            } else if (i < 50) {
                queue = _mock.getQueue();
            } else if (i < 60) {
                queue = _mock.getQueue2();
            } else if (i < 70) {
                queue = _mock.getQueue();
            } else if (i < 80) {
                queue = _mock.getQueue2();
            } else if (i < 90) {
                queue = _mock.getQueue();
            } else {
                queue = _mock.getQueue2();
            }
        } catch (Exception e) {
            // Any failure of integer decoding falls back to string decoding: keys starting with A,
            // a, B or b go to queue, all others to queue2; if string decoding also fails, the send
            // fails with a StreamingException.
            sc = new StringCoder();

            try {
                String s = sc.decode(keyBytes);

                if (s.startsWith("A") || s.startsWith("a") || s.startsWith("B") || s.startsWith("b")) {
                    queue = _mock.getQueue();
                } else {
                    queue = _mock.getQueue2();
                }
            } catch (Exception e2) {
                throw new StreamingException("error getting queue"+ e2);
            }
        }

        try {
            // The queues are unbounded, so put does not wait for space; an interrupt is rethrown
            // as a StreamingException carrying its text.
            queue.put((StreamingEvent<byte[], byte[]>) streamingEvent);
        } catch (InterruptedException e) {
            throw new StreamingException(e.toString());
        }
    }

    @Override
    public void close() throws IOException {

    }
}
