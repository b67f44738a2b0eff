package com.wm.util;

public class SessionUtil {
}
