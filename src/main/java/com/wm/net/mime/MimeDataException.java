package com.wm.net.mime;

public class MimeDataException extends Exception {
}
