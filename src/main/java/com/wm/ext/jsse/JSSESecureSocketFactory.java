package com.wm.ext.jsse;

public class JSSESecureSocketFactory {
}
