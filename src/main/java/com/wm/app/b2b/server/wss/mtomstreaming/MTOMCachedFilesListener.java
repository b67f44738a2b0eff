package com.wm.app.b2b.server.wss.mtomstreaming;

public class MTOMCachedFilesListener
{
}
