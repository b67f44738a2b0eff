package com.wm.io.comm;

public interface IMessage {
}
