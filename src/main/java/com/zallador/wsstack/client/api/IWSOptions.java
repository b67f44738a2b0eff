package com.zallador.wsstack.client.api;

public interface IWSOptions
{
}
