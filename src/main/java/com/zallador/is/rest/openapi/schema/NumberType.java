/*
 * Maps integer and number schemas to a single optional JSON field. A Java wrapper code is picked
 * from the schema's type and format, and the numeric keywords are copied into OpenAPIProperties.
 * The code set in getField is read back when enum values are converted, so enum entries take the
 * Java type that getTypedEnum pairs with that code. Types other than integer and number get no
 * wrapper code from this class.
 */
package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.util.Strings;

import io.swagger.v3.oas.models.media.Schema;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class NumberType implements SchemaType {

    public NumberType() {
    }

    @Override
    public NSField getField(OpenAPIData restData, String name, Schema schema,
                            Map<String, NSName> tempDoctypes, boolean isRef) {
        NSField field = new NSField(restData.getNamespace(), name , 1, 0);
        field.setType(3);
        String type = schema.getType();

        // Example: type integer with format int64 gives code 7, so enum [1, 2] becomes Long
        // values. Format int32 gives 6, which getTypedEnum leaves unconverted.
        if("integer".equals(type)) {
            field.setJavaWrapperType(getJavaWrapperTypeForInteger(schema.getFormat()));
        } else if("number".equals(type)) {
            field.setJavaWrapperType(getJavaWrapperTypeForNumber(schema.getFormat()));
        }

        field.setNillable(Boolean.TRUE.equals(schema.getNullable()) ? true:false);
        field.setOptional(true);

        OpenAPIProperties openAPIProperties = new OpenAPIProperties();
        openAPIProperties.setType(schema.getType());
        openAPIProperties.setFormat(schema.getFormat());
        openAPIProperties.setTitle(schema.getTitle());
        openAPIProperties.setMultipleOf(schema.getMultipleOf());
        openAPIProperties.setMaximum(schema.getMaximum());
        openAPIProperties.setExclusiveMaximum(schema.getExclusiveMaximum());
        openAPIProperties.setMinimum(schema.getMinimum());
        openAPIProperties.setExclusiveMinimum(schema.getExclusiveMinimum());
        // This must run after setJavaWrapperType, because the conversion reads the code back from
        // the field.
        openAPIProperties.setEnumProperty(getTypedEnum(schema.getEnum(), field.getJavaWrapperType()));
        openAPIProperties.setDescription(schema.getDescription());
        openAPIProperties.setDefaultValue(schema.getDefault());
        openAPIProperties.setReadOnly(schema.getReadOnly());
        openAPIProperties.setWriteOnly(schema.getWriteOnly());
        openAPIProperties.setXml(getXMLProperty(schema.getXml()));
        openAPIProperties.setExternalDocs(getExternalDocs(schema.getExternalDocs()));
        openAPIProperties.setDeprecated(schema.getDeprecated());
        openAPIProperties.setExtensions(schema.getExtensions());

        field.setJson(true);
        field.setJsonSchemaProperties(openAPIProperties);
        return field;
    }

    // converts the enum values to the Java type matching the wrapper type
    @SuppressWarnings("unchecked")
    private List<Object> getTypedEnum(List enumList, int wrapperType){

        // A null enum list is returned as null, and null entries stay null. Codes other than 7,
        // 12, 4 and 5 return the list untouched. An entry whose text does not parse as that type
        // throws NumberFormatException.
        if(enumList != null) {
            if (wrapperType == 7) {
                return (List<Object>) enumList.stream().map(o -> (o == null)?null:Long.valueOf(o.toString())).collect(Collectors.toList());
            } else if (wrapperType == 12) {
                return (List<Object>) enumList.stream().map(o -> (o == null)?null:new BigInteger(o.toString())).collect(Collectors.toList());
            } else if (wrapperType == 4) {
                return (List<Object>) enumList.stream().map(o -> (o == null)?null:new Double(o.toString())).collect(Collectors.toList());
            } else if (wrapperType == 5) {
                return (List<Object>) enumList.stream().map(o -> (o == null)?null:new Float(o.toString())).collect(Collectors.toList());
            }
        }

        return enumList;
    }

    /**
     * Empty and unknown formats both give 12, whose enum values getTypedEnum turns into
     * BigInteger. int32 gives 6 and int64 gives 7.
     */
    protected int getJavaWrapperTypeForInteger(String format) {

        if(Strings.isEmpty(format)) {
            return 12;
        }

        if("int32".equals(format)) {
            return 6;
        } else if("int64".equals(format)) {
            return 7;
        }

        return 12;
    }

    /**
     * Empty or unknown formats give 11, which getTypedEnum does not convert. float gives 5 (Float)
     * and double gives 4 (Double).
     */
    protected int getJavaWrapperTypeForNumber(String format) {

        if(Strings.isEmpty(format)) {
            return 11;
        }

        if("float".equals(format)) {
            return 5;
        } else if("double".equals(format)) {
            return 4;
        }

        return 11;
    }

}
