package pub;

import com.wm.app.b2b.services.ValidationServiceImpl;
import com.wm.data.IData;

/**
 * Java services of the system package WmPublic that validate: an object (a document or an XML
 * node) against what conformsTo names, or the whole pipeline; isValid and errors join the pipeline.
 */
public final class schema {

	public static final void validate(IData pipeline) throws Exception {
		ValidationServiceImpl.validateObject(pipeline);
	}

	public static final void validatePipeline(IData pipeline) throws Exception {
		ValidationServiceImpl.validatePipeline(pipeline);
	}
}
