/*
 * Carries one service invocation's outcome through the invoke chain: a status code, the thrown
 * exception, the return value and several flags. InvokeManager.invoke creates one per call, sets
 * the top-level, reinvoke and circuit-breaker flags, and clears the exception state before each
 * retry attempt. InvokeManager.process records the thrown exception and the output here. The
 * caller then reads them back after the chain returns.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.stats.IServiceStatus;
import com.wm.data.IData;
import com.wm.lang.flow.FlowState;

public class ServiceStatus implements IServiceStatus
{
    int _status;
    /**
     * Starts as 'U'. getStatusChar changes it only when _status is 1 or -1, so status 0 returns
     * the last char computed.
     */
    char _statusCh = 'U';
    Throwable _thrown;
    ProtocolInfoIf _protocolInfo;
    long _startTime;
    FlowState _savedFlowState;
    boolean _needAccessCheck;
    /**
     * Never replaced: setAuditRuntimeInfo passes its argument to this instance's
     * SetFromAuditRuntimeInfo, so the field is never null.
     */
    AuditRuntimeInfo _auditRuntimeInfo = new AuditRuntimeInfo();
	boolean _topLevelService;
	boolean _topLevelSoapService;
	IData _returnValue;
	boolean _inReinvoke;
	boolean _inCircuitBreaker;


    ServiceStatus()
	{
	}
    ServiceStatus(Throwable thrown)
	{
		this(); // chain to default constructor
		setThrownException(thrown);
	}

	@Override
	public int getStatus() { return _status; }
	@Override
	public char getStatusChar()
	{
		if( _status == 1 )
		  _statusCh = 'Y';
		else if( _status == -1 )
		  _statusCh = 'N';

		return _statusCh;
	}

	public void setStatus( int status ) { _status = status; }

	@Override
	@Deprecated
	public  Exception getException()
	{
		if(_thrown == null) return null;
		if(_thrown instanceof Exception)
			return (Exception)_thrown;
		// Throwables that are not Exceptions, such as Errors, are wrapped in a new Exception.
		return new Exception(_thrown);
	}

	@Deprecated
	public void setException( Exception exc )
	{
		if( exc != null )
		{
			_status = -1;
			_thrown = exc;
		}
	}

	@Override
	public Throwable getThrownException()
	{
		return _thrown;
	}

	public void setThrownException( Throwable thrown )
	{
		// A null argument is ignored and never clears an earlier failure. Only cleanExceptionState
		// resets the status to 0.
		if( thrown != null )
		{
			_status = -1;
			_thrown = thrown;
		}
	}

	public void cleanExceptionState()
	{
		_status = 0;
		_thrown = null;
	}

	public long getStartTime() { return _startTime; }
	public void setStartTime( long startTime )
	{
		_startTime = startTime;
	}

	public boolean getNeedAccessCheck() {return _needAccessCheck;}
	public void setNeedAccessCheck( boolean needAccessCheck )
	{
		_needAccessCheck = needAccessCheck;
	}

	public FlowState getSavedFlowState() {return _savedFlowState;}
	public void setSavedFlowState( FlowState savedFlowState )
	{
		_savedFlowState = savedFlowState;
	}

	public AuditRuntimeInfo getAuditRuntimeInfo() { return _auditRuntimeInfo; }
	public void setAuditRuntimeInfo( AuditRuntimeInfo auditInfo )
	{
		_auditRuntimeInfo.SetFromAuditRuntimeInfo(auditInfo);
	}

	public boolean isTopService() { return _topLevelService; }
	public void setTopService( boolean b ) { _topLevelService = b; }

	public boolean isTopSoapService() { return _topLevelSoapService; }
	public void setTopSoapService( boolean b ) { _topLevelSoapService = b; }

	public IData getReturnValue() { return _returnValue; }
	public void setReturnValue( IData d ) { _returnValue = d; }

	public boolean isInReinvoke() { return _inReinvoke; }
	public void setInReinvoke( boolean b ) { _inReinvoke = b; }

	public boolean isInCircuitBreaker() {
		return _inCircuitBreaker;
	}

	/**
	 * InvokeManager.process resets this to false before it runs the service directly on the
	 * circuit-breaker path.
	 */
	public void setInCircuitBreaker(boolean inCircuitBreaker) {
		this._inCircuitBreaker = inCircuitBreaker;
	}

}
