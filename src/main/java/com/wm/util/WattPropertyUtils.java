package com.wm.util;

public class WattPropertyUtils {
}
