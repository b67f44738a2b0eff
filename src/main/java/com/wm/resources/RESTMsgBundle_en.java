/*
 * English-locale variant that adds no entries of its own, so it reuses the RESTMsgBundle messages.
 */
package com.wm.resources;

public class RESTMsgBundle_en extends RESTMsgBundle {

}
