package com.zallador.is.multipart;

import com.wm.data.IData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The parts of a multipart request body, in their order. */
public class MultipartParsedContent {

    /** One part: its name, content type, headers and content; a file upload also has a file name. */
    public static class PartContent {

        private final String partNameKey;
        private final String contentType;
        private final String fileName;
        private final IData headers;
        private final InputStream partContent;

        public PartContent(String partNameKey, String contentType, String fileName, IData headers, InputStream partContent) {
            this.partNameKey = partNameKey;
            this.contentType = contentType;
            this.fileName = fileName;
            this.headers = headers;
            this.partContent = partContent;
        }

        public String getPartNameKey() {
            return partNameKey;
        }

        public String getContentType() {
            return contentType;
        }

        public String getFileName() {
            return fileName;
        }

        /** Whether the part is a file upload, i.e. has a file name. */
        public boolean isFileUpload() {
            return fileName != null;
        }

        public IData getHeaders() {
            return headers;
        }

        public InputStream getPartContent() {
            return partContent;
        }
    }

    private final List<PartContent> parts = new ArrayList<PartContent>();

    public void addPart(PartContent part) {
        parts.add(part);
    }

    public List<PartContent> getParts() {
        return Collections.unmodifiableList(parts);
    }
}
