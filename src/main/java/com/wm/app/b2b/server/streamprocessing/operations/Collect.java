/*
 * Adapts a CollectConfig to the Terminal runtime contract: group-by, type, retain policy and
 * document settings are all read from, or written to, the wrapped config, which holds the
 * operation's state.
 */
package com.wm.app.b2b.server.streamprocessing.operations;

import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.streamprocessing.operations.CollectConfig;
import com.wm.streamprocessing.operations.TerminalConfig;

/**
 * Runtime implementation of Collect operation.
 * 
 * @see CollectConfig
 */
public class Collect  extends Terminal {
	private final CollectConfig _collect;
	
	public Collect(CollectConfig collect) {
		_collect = collect;
	}

	public TerminalConfig.GroupBy getGroupBy() {
		return _collect.getGroupBy();
	}

	public void setGroupBy(TerminalConfig.GroupBy groupBy) {
		_collect.setGroupBy(groupBy);
	}

	@Override
	public TerminalConfig.OperationType getType() {
		return _collect.getType();
	}

	public IData getTypeData() {
		return _collect.getTypeData();
	}

	public CollectConfig.Retain getRetainPolicy() {
		return _collect.getRetain();
	}

	public String getDocumentToInclude() {
		return _collect.getDocumentToInclude();
	}

	public String getDocumentKey() {
		return _collect.getDocumentKey();
	}

	@Override
	public boolean performOperation(IData event, InvokeState sharedState) {
		// Returns true for every event without inspecting it, so under the Terminal contract the
		// stream keeps flowing.
		return true;
	}
}
