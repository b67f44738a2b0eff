package com.wm.lang.ns;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The digital event name of a document type, which a DES trigger reads from its broker name. */
public class EventTypeRegistryTest {

    @Test
    void aDocumentTypesEventNameIsReadAsTheTriggerReadsIt() {
        // a trigger reads "wm::is::a.b::C" as "a.b.C"
        assertEquals("a.b.C", EventTypeRegistry.encodeDESEventName("a.b:C", false));
        // characters an event name does not allow become '_'; a name standing alone starts with no digit
        assertEquals("_1a.my_doc", EventTypeRegistry.encodeDESEventName("1a:my-doc", false));
        assertEquals("1a.my_doc", EventTypeRegistry.encodeDESEventName("1a:my-doc", true));
    }
}
