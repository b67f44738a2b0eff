package com.zallador.wsstack.adapter;

public class AdapterContextFactory
{
}
