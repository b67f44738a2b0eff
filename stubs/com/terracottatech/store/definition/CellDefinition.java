// Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
package com.terracottatech.store.definition;

import com.terracottatech.store.Cell;
import com.terracottatech.store.Record;
import com.terracottatech.store.Type;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
 * No store server can be had here: DatasetManager.using fails its connect with a
 * StoreException, which the callers handle; the types below carry the members they use.
 * <p>
 * The name and type of a cell; it makes cells and tests the cell of records.
 */
public class CellDefinition<T> {

    private final String name;
    private final Type<T> type;

    protected CellDefinition(String name, Type<T> type) {
        this.name = name;
        this.type = type;
    }

    public static StringCellDefinition defineString(String name) {
        return new StringCellDefinition(name);
    }

    public static LongCellDefinition defineLong(String name) {
        return new LongCellDefinition(name);
    }

    public static BytesCellDefinition defineBytes(String name) {
        return new BytesCellDefinition(name);
    }

    public String name() {
        return name;
    }

    public Type<T> type() {
        return type;
    }

    public Cell<T> newCell(T value) {
        final CellDefinition<T> def = this;
        return new Cell<T>() {
            public CellDefinition<T> definition() {
                return def;
            }

            public T value() {
                return value;
            }
        };
    }

    /** The value of this cell in a record, for tests on records. */
    public CellValue<T> value() {
        return new CellValue<T>(this);
    }

    public boolean equals(Object o) {
        return o instanceof CellDefinition && ((CellDefinition<?>) o).name.equals(name)
                && ((CellDefinition<?>) o).type == type;
    }

    public int hashCode() {
        return name.hashCode();
    }

    /** Tests on the value of a cell of records. */
    public static class CellValue<T> {

        private final CellDefinition<T> def;

        CellValue(CellDefinition<T> def) {
            this.def = def;
        }

        /** True for the records whose cell holds the value. */
        public Predicate<Record<?>> is(T value) {
            return r -> r.get(def).map(v -> Objects.equals(v, value)).orElse(false);
        }
    }
}
