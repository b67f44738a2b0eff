package com.wm.util;

public class EncUtil {
}
