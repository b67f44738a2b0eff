package com.zallador.net;

public class IPAddressUtil {
}
