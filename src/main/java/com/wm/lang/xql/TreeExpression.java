package com.wm.lang.xql;

public class TreeExpression
{
}
