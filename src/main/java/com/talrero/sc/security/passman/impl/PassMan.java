package com.talrero.sc.security.passman.impl;

public class PassMan {
}
