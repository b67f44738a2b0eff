package com.wm.io.comm;

public interface IMessageHandler {
}
