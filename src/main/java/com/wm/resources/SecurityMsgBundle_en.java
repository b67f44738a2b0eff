/*
 * English-locale variant that adds nothing of its own to SecurityMsgBundle.
 */
package com.wm.resources;

public class SecurityMsgBundle_en extends SecurityMsgBundle {

}
