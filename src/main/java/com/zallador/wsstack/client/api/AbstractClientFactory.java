package com.zallador.wsstack.client.api;

public abstract class AbstractClientFactory
{
}
