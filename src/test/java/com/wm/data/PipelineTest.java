/*
 * Tests the IData pipeline, an ordered list of key/value entries that is walked and edited through
 * a cursor, and in which a key may occur more than once. sample() builds one fixed document that
 * the other tests reuse, so its entry order of name, name, address, rows and table is what the
 * cursor checks count against. The same document is then sent through the XML, binary and JSON
 * coders and must come back with its repeated key, nested document, document list and string table
 * intact. Every cursor opened is destroyed when its work is done.
 */
package com.wm.data;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.IDataXMLCoder;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class PipelineTest {

    /** A pipeline with a repeated key, a nested document, a document list and a string table. */
    private static IData sample() {
        IData doc = IDataFactory.create();
        IDataCursor c = doc.getCursor();
        IDataUtil.put(c, "name", "first");
        // Moving to the last entry first makes insertAfter place the second "name" right after the
        // first one, keeping both.
        c.last();
        c.insertAfter("name", "second");
        IData inner = IDataFactory.create();
        IDataCursor ic = inner.getCursor();
        IDataUtil.put(ic, "city", "Basel");
        ic.destroy();
        IDataUtil.put(c, "address", inner);
        IData row = IDataFactory.create(new Object[][] {{"n", "1"}});
        IDataUtil.put(c, "rows", new IData[] {row, IDataFactory.create(new Object[][] {{"n", "2"}})});
        IDataUtil.put(c, "table", new String[][] {{"a", "b"}, {"c", "d"}});
        c.destroy();
        return doc;
    }

    @Test
    void cursorWalksAndEditsRepeatedKeys() {
        IData doc = sample();
        IDataCursor c = doc.getCursor();
        assertTrue(c.first("name"));
        assertEquals("first", c.getValue());
        assertTrue(c.next("name"));
        assertEquals("second", c.getValue());
        assertFalse(c.next("name"));
        assertTrue(c.last());
        assertEquals("table", c.getKey());
        assertTrue(c.previous());
        assertEquals("rows", c.getKey());
        // Inserting before rows gives name, name, address, inserted, rows, table.
        c.insertBefore("inserted", "x");
        assertTrue(c.first("inserted"));
        c.setValue("y");
        assertEquals("y", IDataUtil.getString(c, "inserted"));
        // Six entries: the five from sample plus the inserted one.
        assertEquals(6, IDataUtil.size(c));
        assertTrue(c.last());
        // Deleting the last entry, table, makes rows the last one again.
        assertTrue(c.delete());
        assertTrue(c.last());
        assertEquals("rows", c.getKey());
        assertEquals("Basel", IDataUtil.getString(IDataUtil.getIData(c, "address").getCursor(), "city"));
        assertEquals(2, IDataUtil.getIDataArray(c, "rows").length);
        c.destroy();
    }

    @Test
    void emptyPipelineAndMissingKey() {
        IDataCursor c = IDataFactory.create().getCursor();
        assertFalse(c.first());
        assertFalse(c.next());
        assertFalse(c.last());
        assertFalse(c.first("missing"));
        assertNull(IDataUtil.getString(c, "missing"));
        // getInt returns its default of 7 when the key is missing.
        assertEquals(7, IDataUtil.getInt(c, "missing", 7));
        assertEquals(0, IDataUtil.size(c));
    }

    private static void roundTrip(IDataCoder coder) throws Exception {
        // Encodes the sample to bytes and decodes a new IData from them, so every check below sees
        // only what the coder carried through.
        IData back = coder.decodeFromBytes(coder.encodeToBytes(sample()));
        IDataCursor c = back.getCursor();
        assertTrue(c.first("name"));
        assertEquals("first", c.getValue());
        assertTrue(c.next("name"));
        assertEquals("second", c.getValue());
        assertEquals("Basel", IDataUtil.getString(IDataUtil.getIData(c, "address").getCursor(), "city"));
        IData[] rows = IDataUtil.getIDataArray(c, "rows");
        assertEquals("2", IDataUtil.getString(rows[1].getCursor(), "n"));
        // deepEquals compares the 2x2 string table cell by cell.
        assertTrue(Arrays.deepEquals(new String[][] {{"a", "b"}, {"c", "d"}}, IDataUtil.getStringTable(c, "table")));
        c.destroy();
    }

    @Test
    void xmlCoderRoundTrip() throws Exception {
        roundTrip(new IDataXMLCoder());
    }

    @Test
    void binCoderRoundTrip() throws Exception {
        roundTrip(new IDataBinCoder());
    }

    @Test
    void jsonCoderRoundTrip() throws Exception {
        roundTrip(new IDataJSONCoder());
    }
}
