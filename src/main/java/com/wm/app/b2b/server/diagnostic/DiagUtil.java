package com.wm.app.b2b.server.diagnostic;

public class DiagUtil {
}
