package com.wm.net.socket.pool;

public class SocketWrapper {
}
