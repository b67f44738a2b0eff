/*
 * Adapts a CalculateConfig to the Terminal runtime contract, forwarding every getter and the
 * group-by setter to the wrapped config, so the config object alone holds the operation's state.
 */
package com.wm.app.b2b.server.streamprocessing.operations;

import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.streamprocessing.operations.CalculateConfig;
import com.wm.streamprocessing.operations.TerminalConfig;

import java.util.List;

/**
 * Runtime implementation of Calculate operation.
 * 
 * @see CalculateConfig
 */
public class Calculate extends Terminal {
	private final CalculateConfig _calculate;
	
	public Calculate(CalculateConfig calculate) {
		_calculate = calculate;
	}

	public TerminalConfig.GroupBy getGroupBy() {
		return _calculate.getGroupBy();
	}

	public void setGroupBy(TerminalConfig.GroupBy groupBy) {
		// Writes through to the wrapped config instead of keeping a separate value in this object.
		_calculate.setGroupBy(groupBy);
	}

	@Override
	public TerminalConfig.OperationType getType() {
		return _calculate.getType();
	}

	public IData getTypeData() {
		return _calculate.getTypeData();
	}

	@Override
	public boolean performOperation(IData event, InvokeState sharedState) {
		// Accepts every event without inspecting it; under the Terminal contract, true lets
		// processing of the stream continue.
		return true;
	}

	public String getFieldName() {
		return _calculate.getFieldName();
	}

	public List<CalculateConfig.FieldAndFunctionPair> getFieldFunctionPairs() {
		return _calculate.getFieldFunctionPairs();
	}
}
