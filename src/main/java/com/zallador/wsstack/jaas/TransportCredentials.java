package com.zallador.wsstack.jaas;

public class TransportCredentials
{
}
