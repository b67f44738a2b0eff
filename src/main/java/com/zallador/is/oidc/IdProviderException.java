/*
 * Exception for identity provider errors that passes only a message to ServerException.
 */
package com.zallador.is.oidc;

import com.wm.util.ServerException;

public class IdProviderException extends ServerException
{

	public IdProviderException(String msg)
	{
		super(msg);
	}
}
