/*
 * English variant that adds nothing and serves the parent's table unchanged.
 */
package com.zallador.is.resources;

public class CircuitBreakerResourceBundle_en extends CircuitBreakerResourceBundle{

}
