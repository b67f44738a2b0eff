package com.wm.app.b2b.server.jwt.resources;

/**
 * English variant of the JWT exception bundle.
 */
public class JWTExceptionBundle_en extends JWTExceptionBundle
{
}
