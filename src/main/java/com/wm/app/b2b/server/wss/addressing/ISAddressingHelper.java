package com.wm.app.b2b.server.wss.addressing;

public class ISAddressingHelper
{
}
