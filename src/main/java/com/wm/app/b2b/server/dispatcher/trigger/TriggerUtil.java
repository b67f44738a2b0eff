package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.util.Config;

/**
 * Settings and signals shared by the trigger classes.
 */
public class TriggerUtil {

    /** Set while a package is reloaded or reinstalled: its triggers' subscriptions are removed. */
    private static final ThreadLocal<Boolean> _removeSubscription = new ThreadLocal<Boolean>();

    private TriggerUtil() {
    }

    /** Whether trigger services reuse one session (watt.server.trigger.reuseSession). */
    public static boolean isReuseSession() {
        return Config.getBooleanProperty(false, "watt.server.trigger.reuseSession");
    }

    public static void setRemoveSubscriptionSignal() {
        _removeSubscription.set(Boolean.TRUE);
    }

    public static void resetRemoveSubscriptionSignal() {
        _removeSubscription.remove();
    }

    /**
     * Whether the triggers unregistered now lose their subscriptions: during a reload or
     * reinstall, unless watt.server.trigger.removeSubscriptionOnReloadOrReinstall is false.
     */
    public static boolean isRemoveSubscriptionSignal() {
        return Boolean.TRUE.equals(_removeSubscription.get())
                && Config.getBooleanProperty(true, "watt.server.trigger.removeSubscriptionOnReloadOrReinstall");
    }
}
