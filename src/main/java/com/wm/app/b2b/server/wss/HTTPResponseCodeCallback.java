package com.wm.app.b2b.server.wss;

public interface HTTPResponseCodeCallback
{
}
