package com.wm.app.b2b.server.ns;

/**
 * Paths to the places in a web service descriptor where references sit:
 * "wsd:operation|type|index|part" and, for a header or fault, "#" and its position. The type is
 * is_service, is_response_service or message (index 1 request, 2 response; part 1 headers,
 * 2 body, 3 faults).
 */
public class WSDescriptorPathInfo {

    private static final String PREFIX = "wsd:";
    private static final WSDescriptorPathInfo current = new WSDescriptorPathInfo();

    /** One parsed path. */
    public static class WSDPathItem {
        private final String operationID;
        private final String type;
        private final int index;
        private final int messagePartIndex;
        private final String subPath;

        WSDPathItem(String operationID, String type, int index, int messagePartIndex, String subPath) {
            this.operationID = operationID;
            this.type = type;
            this.index = index;
            this.messagePartIndex = messagePartIndex;
            this.subPath = subPath;
        }

        public String getOperationID() {
            return operationID;
        }

        public String getType() {
            return type;
        }

        public int getIndex() {
            return index;
        }

        public int getMessagePartIndex() {
            return messagePartIndex;
        }

        public String getSubPath() {
            return subPath;
        }
    }

    public static WSDescriptorPathInfo current() {
        return current;
    }

    public String createPath(String operationID, String type, int index, int messagePartIndex, String subPath) {
        String p = PREFIX + operationID + "|" + type + "|" + index + "|" + messagePartIndex;
        return subPath == null ? p : p + "#" + subPath;
    }

    /**
     * The parsed path, or null when it is no descriptor path.
     */
    public WSDPathItem getWSDPathItem(String path) {
        if (path == null || !path.startsWith(PREFIX)) {
            return null;
        }
        String p = path.substring(PREFIX.length());
        String sub = null;
        int hash = p.indexOf('#');
        if (hash >= 0) {
            sub = p.substring(hash + 1);
            p = p.substring(0, hash);
        }
        String[] parts = p.split("\\|");
        if (parts.length != 4) {
            return null;
        }
        try {
            return new WSDPathItem(parts[0], parts[1], Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), sub);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
