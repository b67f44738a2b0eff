/*
 * English variant that adds nothing and serves the parent table unchanged.
 */
package com.zallador.is.resources;

public class HTTPInterceptBundle_en extends HTTPInterceptBundle {

}
