// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.routing;

import com.zallador.events.Event;

/** Told of each event of its interest list that was sent, or that could not be. */
public interface SendingObserver {
    void sent(Event event);

    void failed(Event event, Throwable cause);
}
