package com.wm.security;

public class PasswordUtil {
}
