package com.zallador.is.jsonschema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A violation of a JSON schema by an instance: the keyword that failed, the location of that keyword
 * in the schema, the JSON pointer into the instance and, for grouped failures, the causing
 * violations.
 */
public class ValidationException extends RuntimeException {

    private final String schemaLocation;
    private final String pointerToViolation;
    private final String keyword;
    private final String errorMessage;
    private final List<ValidationException> causingExceptions;

    public ValidationException(String schemaLocation, String pointerToViolation, String keyword, String errorMessage,
            List<ValidationException> causingExceptions) {
        super(pointerToViolation + ": " + errorMessage);
        this.schemaLocation = schemaLocation;
        this.pointerToViolation = pointerToViolation;
        this.keyword = keyword;
        this.errorMessage = errorMessage;
        this.causingExceptions = causingExceptions == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(causingExceptions));
    }

    /** Throws nothing for no failures, the single failure itself, or one exception grouping several. */
    static void throwFor(Schema schema, List<ValidationException> failures) {
        if (failures.isEmpty()) {
            return;
        }
        if (failures.size() == 1) {
            throw failures.get(0);
        }
        throw new ValidationException(schema.getSchemaLocation(), "#", null,
                failures.size() + " schema violations found", failures);
    }

    public String getSchemaLocation() {
        return schemaLocation;
    }

    public String getPointerToViolation() {
        return pointerToViolation;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<ValidationException> getCausingExceptions() {
        return causingExceptions;
    }
}
