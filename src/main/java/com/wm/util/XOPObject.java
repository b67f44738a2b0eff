package com.wm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.activation.DataHandler;
import javax.activation.DataSource;

/**
 * Binary content that travels as an MTOM/XOP attachment: it is kept as a data handler and can be
 * read as base64 text for the inline form.
 */
public class XOPObject
{
    private final DataHandler dataHandler;

    /** Content given as base64 text. */
    public XOPObject(String base64Content)
    {
        this(new DataHandler(new BytesDataSource(Base64.getMimeDecoder().decode(base64Content == null ? "" : base64Content.trim()),
                "application/octet-stream")));
    }

    public XOPObject(DataHandler dataHandler)
    {
        this.dataHandler = dataHandler;
    }

    public DataHandler getContentDataHandler()
    {
        return dataHandler;
    }

    public String getContentType()
    {
        return dataHandler == null ? null : dataHandler.getContentType();
    }

    public byte[] getContent() throws IOException
    {
        if (dataHandler == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = dataHandler.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A stream over the content; empty when there is none. */
    public InputStream getInputStream() throws IOException
    {
        if (dataHandler == null) return new java.io.ByteArrayInputStream(new byte[0]);
        return dataHandler.getInputStream();
    }

    /** The content as base64 text; an unreadable content gives "". */
    public String getBase64EncodedContent()
    {
        try {
            return Base64.getEncoder().encodeToString(getContent());
        } catch (IOException e) {
            return "";
        }
    }

    public String getAsBase64EncodedString()
    {
        return getBase64EncodedContent();
    }

    public String toString()
    {
        return getBase64EncodedContent();
    }

    /** Bytes held in memory as a data source. */
    static class BytesDataSource implements DataSource
    {
        private final byte[] bytes;
        private final String type;

        BytesDataSource(byte[] bytes, String type)
        {
            this.bytes = bytes;
            this.type = type;
        }

        public InputStream getInputStream()
        {
            return new java.io.ByteArrayInputStream(bytes);
        }

        public java.io.OutputStream getOutputStream() throws IOException
        {
            throw new IOException("read-only content");
        }

        public String getContentType()
        {
            return type;
        }

        public String getName()
        {
            return "xop";
        }
    }
}
