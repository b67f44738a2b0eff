/*
 * Replaces the factory lookup with a new MockConnectionDefinition on each call, so this alias
 * never fails on an unknown or missing provider type.
 */
package com.wm.app.b2b.server.streaming.admin;

import com.zallador.eventstreaming.api.ConnectionDefinition;
import com.zallador.eventstreaming.mock.MockConnectionDefinition;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.data.IData;

public class MockConnectionAlias extends DefaultConnectionAlias {

    public MockConnectionAlias(IData document) throws StreamingSubsystemException {
        super(document);
    }

    protected ConnectionDefinition getConnectionDefinition() throws StreamingSubsystemException {
        return new MockConnectionDefinition();
    }
}
