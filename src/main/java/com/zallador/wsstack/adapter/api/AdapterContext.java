package com.zallador.wsstack.adapter.api;

public interface AdapterContext
{
}
