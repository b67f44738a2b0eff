package com.wm.security;

public class ClientSecurityCredentials {
}
