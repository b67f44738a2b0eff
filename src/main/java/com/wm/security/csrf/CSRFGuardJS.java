package com.wm.security.csrf;

public class CSRFGuardJS {
}
