package com.wm.net.socket;

public interface ISocketFactory {
}
