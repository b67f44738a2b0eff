package com.wm.util;

public class WhiteListClassChecker {
}
