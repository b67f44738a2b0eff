package com.wm.ext.jsse;

public class EntrustUtils {
}
