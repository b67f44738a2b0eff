/*
 * Checks JSON strings against minLength, maxLength, pattern and format. The loader calls init,
 * then readKeywords to read whichever of these keywords are present, and validateOwn adds one
 * failure per violated keyword to the shared list. Non-strings pass unless the schema came from an
 * explicit "type".
 */
package com.zallador.is.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.regex.Pattern;

/** A string schema: minLength, maxLength (in code points), pattern and format. */
public class StringSchema extends Schema {

    Integer minLength;
    Integer maxLength;
    Pattern pattern;
    FormatValidator formatValidator;
    /**
     * True only when built from a "type" keyword rather than inferred from string keywords.
     */
    boolean requiresString;

    public Integer getMinLength() {
        return minLength;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public FormatValidator getFormatValidator() {
        return formatValidator;
    }

    /** Reads the string keywords. */
    public void readKeywords(JsonNode node, boolean requiresString) {
        this.requiresString = requiresString;
        minLength = node.has("minLength") ? node.get("minLength").intValue() : null;
        maxLength = node.has("maxLength") ? node.get("maxLength").intValue() : null;
        if (node.has("pattern")) {
            try {
                // Bad syntax fails the load at this schema's location plus "/pattern", which needs
                // init to have run first.
                pattern = Pattern.compile(node.get("pattern").asText());
            } catch (java.util.regex.PatternSyntaxException e) {
                throw new SchemaException(schemaLocation + "/pattern", e.getMessage());
            }
        }
        if (node.has("format")) {
            formatValidator = FormatValidator.forFormat(node.get("format").asText());
        }
    }

    @Override
    void validateOwn(JsonNode subject, String pointer, List<ValidationException> failures) {
        if (!subject.isTextual()) {
            if (requiresString) {
                failures.add(failure(pointer, "type", "expected type: String, found: " + JsonSchemaUtil.typeName(subject)));
            }
            return;
        }
        String s = subject.asText();
        // Code points, not chars: "a" plus one character beyond the Basic Multilingual Plane has
        // length() 3 but counts as 2.
        int length = s.codePointCount(0, s.length());
        if (minLength != null && length < minLength) {
            failures.add(failure(pointer, "minLength", "expected minLength: " + minLength + ", actual: " + length));
        }
        if (maxLength != null && length > maxLength) {
            failures.add(failure(pointer, "maxLength", "expected maxLength: " + maxLength + ", actual: " + length));
        }
        // find, not matches: the pattern "b" accepts "abc", so anchors are needed to cover the
        // whole string.
        if (pattern != null && !pattern.matcher(s).find()) {
            failures.add(failure(pointer, "pattern", "string [" + s + "] does not match pattern " + pattern.pattern()));
        }
        if (formatValidator != null) {
            // An empty result means the format holds.
            formatValidator.validate(s).ifPresent(m -> failures.add(failure(pointer, "format", m)));
        }
    }
}
