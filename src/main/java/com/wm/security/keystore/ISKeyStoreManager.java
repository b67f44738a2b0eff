package com.wm.security.keystore;

public class ISKeyStoreManager {
}
