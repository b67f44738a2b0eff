/*
 * Checks a numeric instance against its bounds and multipleOf, after readKeywords has filled the
 * fields from the schema JSON. All comparisons run on BigDecimal, so large integers and decimal
 * literals compare exactly. A non-number is either a type failure or ignored, depending on the
 * flags given to readKeywords. Each broken constraint adds its own failure, so one value can
 * produce several.
 */
package com.zallador.is.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.List;

/**
 * A number or integer schema. Draft 4 writes exclusiveMinimum/exclusiveMaximum as booleans that make
 * minimum/maximum exclusive; later drafts write them as limits of their own.
 */
public class NumberSchema extends Schema {

    Number minimum;
    Number maximum;
    Number multipleOf;
    /**
     * True only for the draft 4 form exclusiveMinimum: true, which turns minimum into a strict
     * bound.
     */
    boolean exclusiveMinimum;
    boolean exclusiveMaximum;
    /**
     * Set only when exclusiveMinimum is a number; the boolean form leaves it null.
     */
    Number exclusiveMinimumLimit;
    Number exclusiveMaximumLimit;
    /**
     * Records that the keyword appeared in either form; validateOwn does not read it.
     */
    boolean exclusiveMinimumPresent;
    boolean exclusiveMaximumPresent;
    boolean requiresNumber;
    boolean requiresInteger;

    public Number getMinimum() {
        return minimum;
    }

    public Number getMaximum() {
        return maximum;
    }

    public Number getMultipleOf() {
        return multipleOf;
    }

    public boolean isExclusiveMinimum() {
        return exclusiveMinimum;
    }

    public boolean isExclusiveMaximum() {
        return exclusiveMaximum;
    }

    public Number getExclusiveMinimumLimit() {
        return exclusiveMinimumLimit;
    }

    public Number getExclusiveMaximumLimit() {
        return exclusiveMaximumLimit;
    }

    public boolean isExclusiveMinimumPresent() {
        return exclusiveMinimumPresent;
    }

    public boolean isExclusiveMaximumPresent() {
        return exclusiveMaximumPresent;
    }

    public boolean requiresInteger() {
        return requiresInteger;
    }

    /** Reads the number keywords; a boolean exclusiveMinimum/exclusiveMaximum is the draft 4 form. */
    public void readKeywords(JsonNode node, boolean requiresNumber, boolean requiresInteger) {
        this.requiresNumber = requiresNumber;
        this.requiresInteger = requiresInteger;
        minimum = num(node, "minimum");
        maximum = num(node, "maximum");
        multipleOf = num(node, "multipleOf");
        JsonNode exMin = node.get("exclusiveMinimum");
        if (exMin != null) {
            exclusiveMinimumPresent = true;
            // For a numeric value the flag stays false and num sets the limit. For true the flag
            // is set and num returns null.
            exclusiveMinimum = exMin.isBoolean() && exMin.booleanValue();
            exclusiveMinimumLimit = num(node, "exclusiveMinimum");
        }
        JsonNode exMax = node.get("exclusiveMaximum");
        if (exMax != null) {
            exclusiveMaximumPresent = true;
            exclusiveMaximum = exMax.isBoolean() && exMax.booleanValue();
            exclusiveMaximumLimit = num(node, "exclusiveMaximum");
        }
    }

    private static Number num(JsonNode node, String key) {
        JsonNode v = node.get(key);
        // Non-numeric values, such as the string "5", are dropped as if the keyword were absent.
        return v != null && v.isNumber() ? v.numberValue() : null;
    }

    @Override
    void validateOwn(JsonNode subject, String pointer, List<ValidationException> failures) {
        if (!subject.isNumber()) {
            if (requiresNumber || requiresInteger) {
                failures.add(failure(pointer, "type", "expected type: " + (requiresInteger ? "Integer" : "Number")
                        + ", found: " + JsonSchemaUtil.typeName(subject)));
            }
            return;
        }
        BigDecimal v = subject.decimalValue();
        // Integers are judged by value: 3.0 strips to 3 with scale 0 and passes, while 3.5 has
        // scale 1 and fails. The bound checks below still run after this failure.
        if (requiresInteger && v.stripTrailingZeros().scale() > 0) {
            failures.add(failure(pointer, "type", "expected type: Integer, found: Number"));
        }
        if (minimum != null) {
            int c = v.compareTo(dec(minimum));
            // Example: minimum 5 with exclusiveMinimum true rejects 5, since c is 0. Without the
            // flag, 5 passes and 4.9 fails.
            if (exclusiveMinimum ? c <= 0 : c < 0) {
                failures.add(failure(pointer, exclusiveMinimum ? "exclusiveMinimum" : "minimum",
                        v + " is not " + (exclusiveMinimum ? "greater than " : "greater or equal to ") + minimum));
            }
        }
        if (maximum != null) {
            int c = v.compareTo(dec(maximum));
            if (exclusiveMaximum ? c >= 0 : c > 0) {
                failures.add(failure(pointer, exclusiveMaximum ? "exclusiveMaximum" : "maximum",
                        v + " is not " + (exclusiveMaximum ? "less than " : "less or equal to ") + maximum));
            }
        }
        // The later-draft form: exclusiveMinimum 5 rejects 5 and anything lower.
        if (exclusiveMinimumLimit != null && v.compareTo(dec(exclusiveMinimumLimit)) <= 0) {
            failures.add(failure(pointer, "exclusiveMinimum", v + " is not greater than " + exclusiveMinimumLimit));
        }
        if (exclusiveMaximumLimit != null && v.compareTo(dec(exclusiveMaximumLimit)) >= 0) {
            failures.add(failure(pointer, "exclusiveMaximum", v + " is not less than " + exclusiveMaximumLimit));
        }
        // A zero multipleOf is skipped instead of dividing by zero. The remainder is exact: 0.3
        // with multipleOf 0.1 leaves 0.0 and passes, while 7 with multipleOf 2 leaves 1 and fails.
        if (multipleOf != null && dec(multipleOf).signum() != 0
                && v.remainder(dec(multipleOf)).signum() != 0) {
            failures.add(failure(pointer, "multipleOf", v + " is not a multiple of " + multipleOf));
        }
    }

    private static BigDecimal dec(Number n) {
        // Other Number types go through their decimal string, so a Double 0.1 becomes exactly 0.1
        // rather than its binary expansion.
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }
}
