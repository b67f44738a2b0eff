package com.wm.security;

public class ISKeyAndCert {
}
