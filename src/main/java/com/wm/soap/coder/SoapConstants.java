package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.util.Name;
import com.wm.util.QName;

/** Namespaces, prefixes and default types of SOAP encoding. */
public interface SoapConstants
{
    String SOAP_ENCODING_11_URI = "http://schemas.xmlsoap.org/soap/encoding/";
    String SCHEMA_10_URI = "http://www.w3.org/2001/XMLSchema";
    String SCHEMA_10_INSTANCE_URI = "http://www.w3.org/2001/XMLSchema-instance";

    Name SOAP_ENCODING_11_NS = Name.create(SOAP_ENCODING_11_URI);
    Name DEFAULT_ENCODING_STYLE = SOAP_ENCODING_11_NS;
    Name SCHEMA_10_NS = Name.create(SCHEMA_10_URI);
    Name SCHEMA_10_RELATED_MARKUP = Name.create(SCHEMA_10_INSTANCE_URI);

    String PREFIX_FOR_SOAP_ENCODING_11 = "SOAP-ENC";
    String PREFIX_FOR_SCHEMA_10_NS = "xsd";
    String PREFIX_FOR_SCHEMA_10_RELATED_MARKUP = "xsi";

    /** The SOAP-ENC attribute that marks a serialization root. */
    String ROOT = "root";

    /** Prefix and namespace of the server's own fault detail entries. */
    String WEBM_DEFAULT_PREFIX_STRING = "webM";
    String WEBM_SOAP_NS = "urn:wm-soap:fault-detail";

    QName DEFAULT_ROOT = QName.create("", "Request");
    QName DEFAULT_RESPONSE_ROOT = QName.create("", "Response");

    /** The class that stands for a structure of fields. */
    Class<?> DEFAULT_IDATA = IData.class;

    QName ANY_TYPE = QName.create(SCHEMA_10_URI, "anyType");
    QName DEFAULT_SIMPLE_CODER_PRIMITIVE_TYPE = QName.create(SCHEMA_10_URI, "string");
    QName DEFAULT_COMPLEX_CODER_PRIMITIVE_TYPE = QName.create(SOAP_ENCODING_11_URI, "Struct");
    QName ARRAY_TYPE = QName.create(SOAP_ENCODING_11_URI, "Array");
}
