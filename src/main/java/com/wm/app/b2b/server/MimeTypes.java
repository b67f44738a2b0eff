package com.wm.app.b2b.server;

public class MimeTypes {
}
