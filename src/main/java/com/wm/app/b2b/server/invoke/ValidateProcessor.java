/*
 * Validates a service's pipeline against its declared signature around the rest of the invoke
 * chain. The input record is checked before the next processor runs, and the output record after
 * it returns. Each direction is checked only when the service's matching validator option equals
 * 2. A failed check throws a ServiceException carrying the service name and the validator's
 * messages, so a bad input stops the chain before it reaches the service.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.schema.Validator;
import com.wm.lang.schema.ValidatorOptions;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.util.Iterator;

/**
 * @exclude This class excluded from javadoc.
 */
public class ValidateProcessor implements InvokeChainProcessor {

    /**
     * Direction codes: validateData treats only 0 as input and any other value as output.
     */
    private static final int VALIDATE_IN = 0;
    private static final int VALIDATE_OUT = 1;

    static boolean running;

    /**
     * Constructor
     */
    public ValidateProcessor() {
        init(); // handles multiple calls
    }

    static synchronized void init() {
        if (running) {
            return;
        }
        JournalLogger.logInfo(20, 25);
        running = true;
    }

    @Override
    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {

        validateData(se, pipeline, VALIDATE_IN);          
        if(chain.hasNext()){
            ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
        }
        // Runs only after the chain returns normally; an exception thrown by a later processor
        // skips output validation entirely.
        validateData(se, pipeline, VALIDATE_OUT, status);
    }

    /**
     * Also skips output validation when an earlier stage has recorded an exception in the status,
     * so a failed run is not reported a second time as invalid output.
     */
    private static void validateData(NSService se, IData data, int opt, ServiceStatus  status) throws ServerException {
        /*
         * verify that there wasn't an exception before doing validation
         */
        if (status.getException() != null) {
            return;
        }
        validateData(se, data, opt);
    }
        
    private static void validateData(NSService se, IData data, int opt) throws ServerException {
        boolean inOpt = opt == 0;
        int validatorOpt = inOpt ? se.getInputValidatorOptions() : se.getOutputValidatorOptions();

        if (validatorOpt == 2) {
            NSRecord nsRecord = inOpt ? se.getSignature().getInput() : se.getSignature().getOutput();
            ValidatorOptions validatorOptions = Validator.getDefaultOptions();
            Validator validator = Validator.create(data, nsRecord, validatorOptions);
            validator.setLocale(InvokeState.getCurrentLocale());
            validator.setNamespace(Namespace.current());

            IData result;
            try {
                // Exceptions from the validator itself are wrapped, so callers only ever see a
                // ServiceException from this step.
                result = validator.validate();
            } catch (Exception e) {
                throw new ServiceException(e);
            }

            IDataCursor cursor = result.getCursor();
            boolean valid = false;
            // If the result has no isValid entry, valid stays false and the pipeline is treated as
            // invalid.
            if (cursor.first("isValid")) {
                valid = IDataUtil.getBoolean(cursor);
            }
            cursor.destroy();
            

            if (!valid) {
                    Object[] subs = { se.getNSName().getFullName(),
                            FlowInvoke.getValidationMsgs(result) };

                    throw new ServiceException(FlowExceptionBundle.class, inOpt ? FlowExceptionBundle.FAILED_INPUT_VALIDATION
                            : FlowExceptionBundle.FAILED_OUTPUT_VALIDATION, "", subs);
            }
        }
    }
}
