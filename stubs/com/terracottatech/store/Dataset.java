// Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
package com.terracottatech.store;

import com.terracottatech.store.async.Operation;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Stream;

/**
 * Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
 * No store server can be had here: DatasetManager.using fails its connect with a
 * StoreException, which the callers handle; the types below carry the members they use.
 * <p>
 * A dataset of records under keys of type K, read and written through background operations.
 */
public interface Dataset<K extends Comparable<K>> {

    Reader<K> reader();

    WriterReader<K> writerReader();

    /** Lets go of the dataset. */
    void close();

    interface Reader<K extends Comparable<K>> {
        AsyncReader<K> async();
    }

    interface WriterReader<K extends Comparable<K>> {
        AsyncWriterReader<K> async();
    }

    interface AsyncReader<K extends Comparable<K>> {
        Operation<Optional<Record<K>>> get(K key);

        RecordStream<Record<K>> records();
    }

    interface AsyncWriterReader<K extends Comparable<K>> extends AsyncReader<K> {
        Update on(K key);

        Operation<Boolean> delete(K key);

        MutableRecordStream<Record<K>> records();
    }

    /** Writes to the record of one key. */
    interface Update {
        /** Adds the record, or replaces its cells when it exists. */
        Operation<Void> upsert(Cell<?>... cells);
    }

    /** A stream over the records whose result is got in the background. */
    interface RecordStream<T> {
        RecordStream<T> filter(Predicate<? super T> predicate);

        <R> RecordStream<R> map(Function<? super T, ? extends R> mapper);

        <R> RecordStream<R> flatMap(Function<? super T, ? extends Stream<? extends R>> mapper);

        <R, A> Operation<R> collect(Collector<? super T, A, R> collector);
    }

    /** A stream over the records that can also remove them. */
    interface MutableRecordStream<T> extends RecordStream<T> {
        Operation<Void> delete();
    }
}
