package com.wm.app.b2b.server.comm;

public class ServerSocketLink {
}
