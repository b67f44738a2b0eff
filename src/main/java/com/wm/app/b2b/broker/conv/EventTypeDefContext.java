package com.wm.app.b2b.broker.conv;

/**
 * What the conversion of a document type to a provider's event type definition has to report:
 * the warnings gathered while checking its fields and nested documents.
 */
public class EventTypeDefContext extends RecordContext {
}
