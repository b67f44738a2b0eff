package pub.json;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.zallador.is.json.JSONSchema;
import com.zallador.is.json.validator.JSONPayload;
import com.zallador.is.json.validator.JSONValidator;
import com.zallador.is.json.validator.JSONValidatorFacade;
import com.zallador.is.json.validator.ValidationReport;

import java.io.InputStream;

/**
 * Java services of the system package WmPublic for JSON schemas; the JSON schema validation proxy
 * calls validate with its pipeline.
 */
public final class schema {

	/**
	 * Validates the JSON of jsonString, jsonStream (read with encoding) or jsonDocument against the
	 * JSON schema that conformsTo names (a file, a class-path resource or a URL): isValid and the
	 * validator's errors {code, message, path}.
	 */
	public static final void validate(IData pipeline) throws Exception {
		IDataCursor c = pipeline.getCursor();
		try {
			String conformsTo = IDataUtil.getString(c, "conformsTo");
			String encoding = IDataUtil.getString(c, "encoding");
			JSONPayload payload = new JSONPayload.PayloadBuilder().setJson(IDataUtil.getString(c, "jsonString"))
					.setJson((InputStream) IDataUtil.get(c, "jsonStream")).setJson(IDataUtil.getIData(c, "jsonDocument"))
					.setEncoding(encoding == null ? "UTF-8" : encoding).build();
			JSONSchema js = conformsTo != null && conformsTo.contains("://")
					? new JSONSchema(null, conformsTo) : new JSONSchema(conformsTo, null);
			ValidationReport report = new JSONValidatorFacade().validate(js, payload, JSONValidator.parser.EVERIT);
			IDataUtil.put(c, "isValid", String.valueOf(report.isValid()));
			if (!report.isValid()) {
				IDataUtil.put(c, "errors", report.getErrorsAsIData());
			}
		} finally {
			c.destroy();
		}
	}
}
