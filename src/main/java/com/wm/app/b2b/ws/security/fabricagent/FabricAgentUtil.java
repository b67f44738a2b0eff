package com.wm.app.b2b.ws.security.fabricagent;

/** Names shared by the server's web service security helpers. */
public class FabricAgentUtil {

    /** The message bundle of the server core, whose keys the security exceptions carry. */
    public static final String B2BCORE_MSG_BUNDLE = "com.wm.resources.B2BCoreMsgBundle";

    private FabricAgentUtil() {
    }
}
