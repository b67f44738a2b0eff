package com.wm.lang.ns;

/**
 * Paths to the places inside a trigger where references sit: "conditions[i]/Filter[j]#filter".
 */
public class TriggerPathInfo extends ServicePathInfo {

    private static final TriggerPathInfo current = new TriggerPathInfo();

    protected TriggerPathInfo() {
    }

    public static TriggerPathInfo current() {
        return current;
    }
}
