package com.zallador.is.enterprisegateway.framework;

/**
 * The comparisons a mobile application filter makes between a configured and an incoming
 * application version, with the operator that names each in the configuration.
 */
public enum Condition {
    EQUALS("="),
    GREATER_THAN(">"),
    LESS_THAN("<"),
    GREATER_OR_EQUALS(">="),
    LESS_OR_EQUALS("<="),
    NOT_EQUALS("!=");

    private final String condition;

    Condition(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }
}
