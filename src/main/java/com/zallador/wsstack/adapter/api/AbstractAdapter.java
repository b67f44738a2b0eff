package com.zallador.wsstack.adapter.api;

public abstract class AbstractAdapter
{
}
