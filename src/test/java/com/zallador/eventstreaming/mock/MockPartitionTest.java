package com.zallador.eventstreaming.mock;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.streamprocessing.serialization.IntegerCoder;
import com.wm.app.b2b.server.streamprocessing.serialization.StringCoder;
import com.zallador.eventstreaming.api.Consumer;
import com.zallador.eventstreaming.api.Producer;
import com.zallador.eventstreaming.api.StreamingEvent;
import com.zallador.eventstreaming.api.StreamingEvents;
import com.zallador.eventstreaming.api.exceptions.TooManyConsumersException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The in-memory Mock provider's two partitions: events go to one by their key, consumers read one or both. */
class MockPartitionTest {

    @Test
    void eventsArePartitionedByKeyAndReadByTheConsumersIndex() throws Exception {
        ConnectionGroupImpl group = new ConnectionGroupImpl();
        Producer<byte[], byte[]> producer = group.createProducer(Map.of("streaming.topic", "t"));
        IntegerCoder ints = new IntegerCoder();
        StringCoder strings = new StringCoder();
        // integer keys alternate partitions by tens; text keys starting with A or B go to the first
        for (byte[] key : new byte[][] {ints.encode(5), ints.encode(15), ints.encode(25), strings.encode("apple"),
                strings.encode("zebra")}) {
            producer.send(producer.createStreamingEvent(key, key));
        }
        assertEquals(List.of("5", "25", "apple"), keys(group, "0"));
        assertEquals(List.of("15", "zebra"), keys(group, "1"));

        producer.send(producer.createStreamingEvent(ints.encode(1), ints.encode(1)));
        producer.send(producer.createStreamingEvent(ints.encode(11), ints.encode(11)));
        assertEquals(List.of("1", "11"), keys(group, "-1"), "index -1 reads both partitions");
        assertThrows(TooManyConsumersException.class, () -> group.createConsumer(Map.of("index", "2", "max.poll.records", "10")));
    }

    static List<String> keys(ConnectionGroupImpl group, String index) throws Exception {
        Consumer<byte[], byte[]> consumer = group.createConsumer(Map.of("index", index, "max.poll.records", "10"));
        StreamingEvents<byte[], byte[]> events = consumer.receive(Duration.ofSeconds(1));
        List<String> keys = new ArrayList<>();
        for (var partition : events.partitions()) {
            for (StreamingEvent<byte[], byte[]> e : events.events(partition)) {
                byte[] k = e.getKey();
                keys.add(k.length == 4 ? String.valueOf(new IntegerCoder().decode(k)) : new StringCoder().decode(k));
            }
        }
        return keys;
    }
}
