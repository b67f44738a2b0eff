package com.wm.lang.wsdl;

public class WSDLSource
{
}
