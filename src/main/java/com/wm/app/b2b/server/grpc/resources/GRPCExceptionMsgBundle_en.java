/*
 * Supplies the English locale bundle, inheriting every key and message from the base bundle
 * unchanged.
 */
package com.wm.app.b2b.server.grpc.resources;

public class GRPCExceptionMsgBundle_en extends GRPCExceptionMsgBundle {

}
