package com.wm.security;

public class Util {
}
