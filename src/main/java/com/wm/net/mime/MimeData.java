package com.wm.net.mime;

public class MimeData {
}
