package com.wm.security.csrf;

public class CSRFGuardConfig {
}
