package com.wm.lang.wsdl;

public class ISImportsResolver
{
}
