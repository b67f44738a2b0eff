package com.wm.app.b2b.server.accountlocking;

public class LockedAccountDetails {
}
