package com.wm.app.b2b.server.resources;

/**
 * English locale
 */
public class EnhancedMessagingBundle_en extends EnhancedMessagingBundle {
}
