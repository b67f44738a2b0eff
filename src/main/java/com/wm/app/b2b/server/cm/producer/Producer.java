/*
 * Declares an empty Producer class with no members.
 */
package com.wm.app.b2b.server.cm.producer;

public class Producer
{
}
