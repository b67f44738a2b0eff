/*
 * Combines subschemas with allOf, anyOf or oneOf by validating the instance against each one into
 * its own list and counting the lists that come back empty. That count decides the outcome. On
 * failure, allOf passes the subschemas' failures on directly, while anyOf and oneOf wrap them as
 * causes of one exception under their keyword.
 */
package com.zallador.is.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** allOf, anyOf or oneOf over a list of subschemas. */
public class CombinedSchema extends Schema {

    /** The combining keyword; toString gives the keyword. */
    public enum ValidationCriterion {
        ALL("allOf"), ANY("anyOf"), ONE("oneOf");

        private final String keyword;

        ValidationCriterion(String keyword) {
            this.keyword = keyword;
        }

        @Override
        public String toString() {
            return keyword;
        }
    }

    private final ValidationCriterion criterion;
    private final Collection<Schema> subschemas;

    public CombinedSchema(ValidationCriterion criterion, Collection<Schema> subschemas) {
        this.criterion = criterion;
        this.subschemas = subschemas;
    }

    public ValidationCriterion getCriterion() {
        return criterion;
    }

    public Collection<Schema> getSubschemas() {
        return subschemas;
    }

    @Override
    void validateOwn(JsonNode subject, String pointer, List<ValidationException> failures) {
        // Every subschema is tried even once the outcome is known, so causes holds the failures of
        // all non-matching ones.
        List<ValidationException> causes = new ArrayList<>();
        int matching = 0;
        for (Schema s : subschemas) {
            List<ValidationException> sub = new ArrayList<>();
            s.validate(subject, pointer, sub);
            if (sub.isEmpty()) {
                matching++;
            } else {
                causes.addAll(sub);
            }
        }
        int total = subschemas.size();
        boolean ok;
        switch (criterion) {
            case ALL:
                ok = matching == total;
                break;
            case ANY:
                // An empty anyOf passes, and an empty allOf passes since 0 equals 0. An empty
                // oneOf fails, since no subschema matched.
                ok = matching > 0 || total == 0;
                break;
            default:
                ok = matching == 1;
        }
        if (ok) {
            return;
        }
        if (criterion == ValidationCriterion.ALL) {
            failures.addAll(causes);
        } else {
            // Example: a oneOf whose two subschemas both match gives '#: 2 subschemas matched
            // instead of one' with an empty causes list.
            failures.add(new ValidationException(schemaLocation, pointer, criterion.toString(),
                    "#: " + matching + " subschemas matched instead of " + (criterion == ValidationCriterion.ONE ? "one" : "at least one"),
                    causes));
        }
    }
}
