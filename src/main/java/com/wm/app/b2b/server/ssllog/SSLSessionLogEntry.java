package com.wm.app.b2b.server.ssllog;

public class SSLSessionLogEntry {
}
