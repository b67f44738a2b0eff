package com.wm.util;

public class SecurityUtil {
}
