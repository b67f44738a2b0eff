/*
 * Names the three OpenAPI output formats by the exact query string that selects each one; an
 * unknown string maps to null.
 */
package com.zallador.is.rest.openapi;

public enum OpenAPIFormat {

  JSON("openapi.json"),
  YAML("openapi.yaml"),
  YML("openapi.yml");

  private String value;

  OpenAPIFormat(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public static OpenAPIFormat getOpenAPIFormat(String value) {
    OpenAPIFormat[] values = OpenAPIFormat.values();
    for (OpenAPIFormat eachValue : values) {
      if (eachValue.getValue().equals(value)) {
        return eachValue;
      }
    }
    return null;
  }
}
