/*
 * Per-token JSON limit checks, each a BaseThreatProtector whose unit protector is a lambda. Array
 * element and object entry counts are kept per open container on stacks, depth is a running total
 * raised on container starts and lowered on ends, and name and string lengths are checked one
 * token at a time. The stack-based instances must see every token of a document in order from its
 * start.
 */
package com.zallador.is.enterprisegateway.processors.threatprotection.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.is.enterprisegateway.processors.threatprotection.BaseThreatProtector;
import com.zallador.is.enterprisegateway.processors.threatprotection.exception.ThreatProtectorProcessingException;

import java.io.IOException;
import java.util.Stack;

public class JSONThreatProtectors {
    public static class ArrayElementCountProtector extends BaseThreatProtector<JsonParser> {
        // element count per open array
        private final Stack<Integer> countStack = new Stack<>();
        // open containers, innermost on top
        private final Stack<JsonToken> topTokenStack = new Stack<>();

        public ArrayElementCountProtector(int maxAllowed) {
            super(EnterpriseGatewayConstants.JSONThreatLimit.MAX_ARRAY_ELEMENT_COUNT, maxAllowed);
            setUnitProtector(jsonParser -> {
                JsonToken token = jsonParser.getCurrentToken();
                if (token == JsonToken.START_ARRAY) {
                    countStack.push(0);
                    topTokenStack.push(token);
                }

                if (!countStack.isEmpty()) {
                    Integer count = countStack.pop();
                    // This test precedes the START_OBJECT push below, so an object counts in the
                    // array holding it while values inside it do not; with maximum 2,
                    // [1,{"a":3},4] reaches 1 at the 1, 2 at the object and 3 at the 4, which
                    // throws with Used=3.
                    if (topTokenStack.peek() == JsonToken.START_ARRAY &&
                            (token.isScalarValue() || token == JsonToken.START_OBJECT))
                        count++;
                    consumeAbsolute(count);
                    countStack.push(count);
                }
                if (token == JsonToken.START_OBJECT) {
                    topTokenStack.push(token);
                }
                if (token == JsonToken.END_ARRAY) {
                    countStack.pop();
                    // The type check below keeps an array that sits inside an object from being
                    // credited to an array further out, as with the inner array in [{"a":[1]}].
                    topTokenStack.pop();
                    // a closed nested array counts as one element of its enclosing array
                    if (!countStack.isEmpty() &&
                            !topTokenStack.isEmpty() &&
                            topTokenStack.peek() == JsonToken.START_ARRAY) {

                        // This rise comes after this token's check, so it is checked on a later
                        // token of the enclosing array, at the latest its END_ARRAY.
                        int count = countStack.pop();
                        countStack.push(count + 1);
                    }
                }
                if (token == JsonToken.END_OBJECT) {
                    topTokenStack.pop();
                }
            });
        }
    }

    public static class ContainerDepthProtector extends BaseThreatProtector<JsonParser> {
        public ContainerDepthProtector(int maxAllowedDepth) {
            super(EnterpriseGatewayConstants.JSONThreatLimit.MAX_CONTAINER_DEPTH, maxAllowedDepth);
            setUnitProtector(jsonParser -> {
                JsonToken token = jsonParser.getCurrentToken();
                // Objects and arrays both count, so with maximum 2 {"a":[1]} passes but [[[]]]
                // throws at its third opening bracket with Used=3.
                if (token.isStructStart()) {
                    consumeIncremental(1);
                } else if (token.isStructEnd()) {
                    consumeIncremental(-1);
                }
            });
        }
    }

    public static class ObjectEntryCountProtector extends BaseThreatProtector<JsonParser> {
        private Stack<Integer> objectEntryCountStack = new Stack<>();

        public ObjectEntryCountProtector(int maxAllowed) {
            super(EnterpriseGatewayConstants.JSONThreatLimit.MAX_OBJ_ENTRY_COUNT, maxAllowed);
            setUnitProtector(jsonParser -> {
                JsonToken token = jsonParser.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    // Counts start at 1, so the value checked before incrementing is this entry's
                    // position: with maximum 2, {"a":1,"b":2,"c":3} throws at "c" with Used=3.
                    int top = objectEntryCountStack.pop();
                    consumeAbsolute(top);
                    objectEntryCountStack.push(++top);
                }
                if (token == JsonToken.START_OBJECT) {
                    // Each object gets its own count, so entries of a nested object don't add to
                    // the outer one.
                    objectEntryCountStack.push(1);
                }

                if (token == JsonToken.END_OBJECT) {
                    objectEntryCountStack.pop();
                }
            });
        }
    }

    public static class ObjectEntryNameLengthProtector extends BaseThreatProtector<JsonParser> {
        public ObjectEntryNameLengthProtector(int maxAllowed) {
            super(EnterpriseGatewayConstants.JSONThreatLimit.MAX_OBJ_ENTRY_NAME_LENGTH, maxAllowed);
            setUnitProtector(jsonParser -> {
                JsonToken token = jsonParser.getCurrentToken();
                if (token != JsonToken.FIELD_NAME)
                    return;
                int length;
                try {
                    // getTextLength gives the name's length in chars without quotes, so "name" (4)
                    // fails a maximum of 3.
                    length = jsonParser.getTextLength();
                    consumeAbsolute(length);
                } catch (IOException e) {
                    // IOException is checked, so the lambda must wrap it; BaseThreatProtector lets
                    // this wrapper through unchanged.
                    throw new ThreatProtectorProcessingException(e);
                }
            });
        }
    }

    public static class StringLengthProtector extends BaseThreatProtector<JsonParser> {
        public StringLengthProtector(int maxAllowedLength) {
            super(EnterpriseGatewayConstants.JSONThreatLimit.MAX_STRING_LENGTH, maxAllowedLength);
            setUnitProtector(jsonParser -> {
                JsonToken token = jsonParser.getCurrentToken();
                // Field names are measured here too, so a long name can breach this limit as well
                // as the name-length one.
                if (token != JsonToken.VALUE_STRING && token != JsonToken.FIELD_NAME)
                    return;
                int length;
                try {
                    length = jsonParser.getTextLength();
                    consumeAbsolute(length);
                } catch (IOException e) {
                    throw new ThreatProtectorProcessingException(e);
                }
            });
        }
    }
}
