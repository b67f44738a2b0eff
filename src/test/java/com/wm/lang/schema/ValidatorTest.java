package com.wm.lang.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.Document;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** A document and an XML document validated against a document type: the error list, and a valid one passing. */
public class ValidatorTest {

    public static final String ORDER = "<Values version=\"2.0\"><value name=\"node_type\">record</value><value name=\"field_name\">order</value>"
            + "<value name=\"field_type\">record</value><value name=\"field_dim\">0</value><array name=\"rec_fields\" javaclass=\"[Lcom.wm.util.Values;\">"
            + "<record javaclass=\"com.wm.util.Values\"><value name=\"field_name\">id</value><value name=\"field_type\">string</value>"
            + "<value name=\"field_dim\">0</value><value name=\"nillable\">false</value></record>"
            + "<record javaclass=\"com.wm.util.Values\"><value name=\"field_name\">item</value><value name=\"field_type\">record</value>"
            + "<value name=\"field_dim\">0</value><value name=\"field_opt\">true</value></record></array></Values>";

    static NSRecord record() throws Exception {
        IData v = new IDataXMLCoder().decode(new ByteArrayInputStream(ORDER.getBytes(StandardCharsets.UTF_8)));
        NSRecord r = new NSRecord(null, "order", 0);
        r.setValues(Values.use(v));
        return r;
    }

    static String errors(IData result) {
        IDataCursor c = result.getCursor();
        StringBuilder sb = new StringBuilder(IDataUtil.getString(c, "isValid"));
        for (IData e : IDataUtil.getIDataArray(c, "errors")) {
            IDataCursor ec = e.getCursor();
            sb.append(' ').append(IDataUtil.getString(ec, "pathName")).append(' ').append(IDataUtil.getString(ec, "errorMessage"));
            ec.destroy();
        }
        c.destroy();
        return sb.toString();
    }

    static IData validate(Object o) throws Exception {
        return Validator.create(o, record(), null).validate();
    }

    @Test
    void aDocumentAgainstItsDocumentType() throws Exception {
        assertEquals("false /id Missing Object", errors(validate(new Values(new Object[][] {{"other", "x"}}))));
        assertEquals("false /item Document expected, found java.lang.String",
                errors(validate(new Values(new Object[][] {{"id", "1"}, {"item", "x"}}))));
        assertEquals("true", errors(validate(new Values(new Object[][] {{"id", "1"}}))));
    }

    @Test
    void anXmlDocumentAgainstADocumentType() throws Exception {
        Document bad = new Document(new ByteArrayInputStream("<item><n>2</n></item>".getBytes(StandardCharsets.UTF_8)), null, null, false);
        assertEquals("false /id Missing Object", errors(validate(bad)));
        Document good = new Document(new ByteArrayInputStream("<id>7</id>".getBytes(StandardCharsets.UTF_8)), null, null, false);
        assertEquals("true", errors(validate(good)));
    }
}
