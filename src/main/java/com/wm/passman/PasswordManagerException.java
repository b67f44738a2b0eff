package com.wm.passman;

public class PasswordManagerException extends Exception {
}
