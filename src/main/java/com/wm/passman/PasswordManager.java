package com.wm.passman;

public interface PasswordManager {
}
