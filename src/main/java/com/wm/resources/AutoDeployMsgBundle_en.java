/*
 * Empty English-locale subclass that serves every AutoDeployMsgBundle key and message unchanged.
 */
package com.wm.resources;

public class AutoDeployMsgBundle_en extends AutoDeployMsgBundle {

}
