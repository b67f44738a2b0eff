package com.wm.app.b2b.server.wss.rm;

public class ReliableMessagingConfigManager
{
}
