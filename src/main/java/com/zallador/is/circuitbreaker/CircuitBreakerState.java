package com.zallador.is.circuitbreaker;

/**
 *The state of circuitbreaker is one of open, closed and half-open
 */
public enum CircuitBreakerState{
    
    OPEN("Open"),
    CLOSED("Closed"),
    /**
     * The strings in parentheses are the forms that setState matches and that statistics report.
     */
    HALF_OPEN("Half-Open");

    
    private final String state;

    /**
     * 
     * @param state
     */
    private CircuitBreakerState(String state) {
        this.state = state;
    }
        
    
    public String getStateTypeAsString() {
    	
        return state;       
    }
}
