/*
 * Recognises OpenAPI fields that carry a file, in binary or base64 format, either directly or at
 * the end of a chain of records that each hold exactly one field. mapContentStreamToField walks
 * that chain through each record's first field, nesting a new IData under each record name and
 * converting the body stream at the leaf via ContentMapper.formatData. getFileContent walks the
 * same chain through a service's IData to pull the file bytes back out.
 */
package com.zallador.is.rest.openapi;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.util.Base64;
import com.wm.util.Values;

import java.util.Optional;

public class FileUploadUtil {

    private FileUploadUtil() {
        // util class
    }

    /**
     * A field whose OpenAPI type and format resolve to BINARY or BASE64 is treated as a file at
     * once. Otherwise a field of type 2 or 4 is examined by isFileField, and anything else,
     * including an empty Optional or a field without OpenAPIProperties, is not a file.
     */
    public static boolean isFileUpload(Optional<NSField> field) {
        boolean isFileUpload = false;
        Optional<OpenAPIProperties> jsonProperties = field.map(NSField::getJsonSchemaProperties)
                .filter(OpenAPIProperties.class::isInstance)
                .map(OpenAPIProperties.class::cast);
        Optional<ParameterType> fileType = jsonProperties.map(prop -> ParameterType.getParameterType(prop.getType(), prop.getFormat()))
                .filter(type -> type == ParameterType.BINARY || type == ParameterType.BASE64);

        if (fileType.isPresent())
            return true;

        Optional<NSRecord> fileRecord = field.filter(fld -> (fld.getType() == 2 || fld.getType() == 4))
                .map(NSRecord.class::cast);

        if (fileRecord.isPresent())
            return isFileField(fileRecord);

        return isFileUpload;
    }

    private static boolean isFileField(Optional<NSRecord> refRecord) {
        // Only a record with exactly one field qualifies; a record with two fields leaves
        // fileField empty and ends in false. A nested record is descended into, and a leaf counts
        // when its format resolves to BINARY or BASE64.
        Optional<NSField> fileField = refRecord.filter(rec -> rec.getFieldCount() == 1)
                .map(rec -> rec.getField(0));
        Optional<NSRecord> fileRecord = fileField.filter(field -> (field.getType() == 2 || field.getType() == 4))
                .map(NSRecord.class::cast);

        if (fileRecord.isPresent())
            return isFileField(fileRecord);
        else {
            Optional<OpenAPIProperties> jsonProperties = fileField.map(NSField::getJsonSchemaProperties)
                    .filter(OpenAPIProperties.class::isInstance)
                    .map(OpenAPIProperties.class::cast);
            Optional<ParameterType> fileType = jsonProperties.map(prop -> ParameterType.getParameterType(prop.getType(), prop.getFormat()))
                    .filter(type -> type == ParameterType.BINARY || type == ParameterType.BASE64);
            if (fileType.isPresent())
                return true;
        }

        return false;
    }

    public static IData mapContentStreamToField(Optional<NSField> rootField, IData content) {
        // Builds one level per record, mapping the record's name to the IData built for its first
        // field, so a record "file" holding the binary field "data" yields {file: {data: bytes}}.
        // At the leaf the content is wrapped as Values, and formatData reads its contentStream
        // entry according to the leaf's type: raw for BINARY and Base64-decoded for BASE64. An
        // empty root yields an empty IData.
        Optional<NSRecord> refRecord = rootField.filter(fld -> fld.getType() == 2 || fld.getType() == 4)
                .map(NSRecord.class::cast);

        IData value = IDataFactory.create();

        if (refRecord.isPresent()) {
            Optional<NSField> childField = refRecord.map(field -> field.getField(0));
            rootField.ifPresent(fld -> IDataUtil.put(value.getCursor(), rootField.get().getName(),
                    mapContentStreamToField(childField, content)));

        } else if (rootField.isPresent()) {
            IDataUtil.put(value.getCursor(), rootField.get().getName(),
                    ContentMapper.formatData(rootField.get(), Values.use(content)));
        }

        return value;
    }

    public static Optional<byte[]> getFileContent(Optional<NSField> rootField, Optional<IData> content) {

        // Follows the same first-field chain as mapContentStreamToField, reading at each level the
        // IData stored under the record's name. A level missing from the content empties the
        // Optional and therefore the result. At the leaf, a byte array found under the field name
        // is returned, Base64-encoded for BASE64 fields and raw otherwise; any other value type
        // gives an empty result.
        Optional<NSRecord> refRecord = rootField.filter(fld -> fld.getType() == 2 || fld.getType() == 4)
                .map(NSRecord.class::cast);

        if (refRecord.isPresent()) {
            // Look deeper into the tree
            Optional<NSField> childField = refRecord.map(field -> field.getField(0));
            Optional<IData> childContent = content.map(cont -> IDataUtil.getIData(cont.getCursor(), refRecord.get().getName()));

            return getFileContent(childField, childContent);

        } else if (rootField.isPresent()) {
            Optional<OpenAPIProperties> jsonProperties = rootField
                    .map(NSField::getJsonSchemaProperties)
                    .filter(OpenAPIProperties.class::isInstance)
                    .map(OpenAPIProperties.class::cast);
            Optional<ParameterType> base64Type = jsonProperties
                    .map(prop -> ParameterType.getParameterType(prop.getType(), prop.getFormat()))
                    .filter(type -> type == ParameterType.BASE64);
            if (base64Type.isPresent()) {
                return content.map(cont -> IDataUtil.get(cont.getCursor(), rootField.get().getName()))
                        .filter(byte[].class::isInstance)
                        .map(byte[].class::cast)
                        .map(Base64::encode);
            }
            else
                return content.map(cont -> IDataUtil.get(cont.getCursor(), rootField.get().getName()))
                        .filter(byte[].class::isInstance)
                        .map(byte[].class::cast);
        }

        return Optional.empty();
    }
}
