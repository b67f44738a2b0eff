package com.wm.app.b2b.server.streamprocessing;

import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.streamprocessing.operations.Calculate;
import com.wm.app.b2b.server.streamprocessing.operations.Collect;
import com.wm.app.b2b.server.streamprocessing.operations.Intermediate;
import com.wm.app.b2b.server.streamprocessing.operations.Target;
import com.wm.app.b2b.server.streamprocessing.operations.Terminal;
import com.wm.app.b2b.server.streamprocessing.serialization.Coder;
import com.wm.lang.ns.AuditableNSNode;
import com.wm.streamprocessing.operations.TerminalConfig;
import com.wm.streamprocessing.windowing.WindowConfig;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds the coders, window and operations for one Invokable; most getters delegate to that
 * Invokable, which must not be null.
 */
public class ProcessingRules {
	
	private Coder _keyCoder;
	private Coder _valueCoder;
	// todo: check whether we want a fixed attached single or multiple stream-processing-configs here
	private WindowConfig _window;
	/**
	 * Mutable lists; the full constructor replaces them with the callers' lists, which the add
	 * methods then change.
	 */
	private List<Intermediate> _intermediateOperations = new LinkedList<>();
	private List<Terminal> _terminalOperations = new LinkedList<>();
	private Target _target;
	/**
	 * Cached on first lookup and never reset, so terminal operations added later do not change it.
	 */
	private Collect _collectOp;
	private boolean _calcRequested = false;
	/**
	 * These flags are never read; collectRequested() and calcRequested() recompute from the
	 * terminal list instead.
	 */
	private boolean _collectRequested = false;
	private boolean _eventsRequested = true;
	
	// invokable represents a unit or a stream
	private Invokable _invokable;


	/**
	 * Leaves _invokable null, so the delegating getters throw until rules are built with the full
	 * constructor.
	 */
	public ProcessingRules(){}
	
	public Coder getKeyCoder() {
		return _keyCoder;
	}

	public Invokable getInvokable() {
		return _invokable;
	}
	

	public Coder getValueCoder() {
		return _valueCoder;
	}

	
	public ProcessingRules(Coder keyCoder
			,Coder valueCoder
			,WindowConfig window
			,List<Intermediate> intermediateOperations
			,List<Terminal> terminalOperations
			,Target target
			,Invokable invokable){
		
		_keyCoder = keyCoder;
		_valueCoder = valueCoder;
		_window = window;
		_intermediateOperations = intermediateOperations;
		_terminalOperations = terminalOperations;
		_target = target;
		_invokable = invokable;
		
	}
	
	public void addIntermediateOperation(Intermediate operation) {
		_intermediateOperations.add(operation);
	}
	
	List<Intermediate> getIntermediateOperations() {
		return _intermediateOperations;
	}

	public void addTerminalOperation(Terminal operation) {
		_terminalOperations.add(operation);
	}
	
	List<Terminal> getTerminalOperations() {
		return _terminalOperations;
	}
	
	List<Calculate> getCalculateOperations(){
		// group the terminal ops into another list and see if it has calculate operations
		List<Terminal> terminalOps = new ArrayList<>(_terminalOperations);
		List<Calculate> calcOps = terminalOps.stream()
		.filter(o -> o.getType() == TerminalConfig.OperationType.CALCULATE)
		.map(o -> (Calculate)o)
		.collect(Collectors.toList());
		return calcOps;
		
	}
	
	// todo: idea: maybe we'd need only one giant collector that does all terminal operations, than one aggregator per terminal operation since the consumers could run in parallel
	Collect getCollectOperation() {
		if (_collectOp == null) {
			// There is no break, so when several COLLECT operations exist the last one wins.
			for (Terminal entry : _terminalOperations) {
				if (entry.getType() == TerminalConfig.OperationType.COLLECT) {
					_collectOp = (Collect) entry;
				}
			}
		}
		
		return _collectOp;
	}
	
	

	

	public void setTarget(Target target){
		_target = target;
	}
	public Target getTarget() {
		return _target;
	}

	public WindowConfig getWindow() {
		return _window;
	}
	
	public void setWindow(WindowConfig window) {
		_window = window;
	}
	
	public boolean collectRequested() {
		return getCollectOperation() != null;
	}
	
	public boolean calcRequested() {
		for (Terminal entry : _terminalOperations) {
			if (entry.getType() == TerminalConfig.OperationType.CALCULATE) {
				// at least one calculate requested?
				return true;
			}
		}
		return false;
	}
	
	public boolean useParallelStreams() {
		return _invokable.useParallelStreams();
	}

	public Session getSession() {
		return _invokable.getServerSession();
	}

	// This rules' name
	public String getName() {
		return _invokable.getName();
	}
	
	public String getStreamName() {
		return _invokable.getSourceName();
	}
	
	public String getExecuteUser() {
		return _invokable.getExecuteUser();
	}
	
	public AuditableNSNode getAuditNSNode() {
		return _invokable;
	}

	public void validate() {
		// Todo: implement validation method for correct set node values or leave it out for now
	}

}
