package com.wm.app.b2b.services;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.services.resources.ServiceAllExceptionBundle;
import com.wm.app.b2b.util.QueryDocument;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.Validator;
import com.wm.lang.schema.ValuesValidator;
import com.wm.lang.xml.Node;
import com.wm.util.LocalizedException;

/**
 * Service that performs validation.
 */
public class ValidationServiceImpl {
    /** Field that contains the object to be validated */
    public static final String OBJECT = "object";

    /** Field that contains the specification that the object should conform to */
    public static final String CONFORMS_TO = "conformsTo";

    /** Field that contains the specification that the object should conform 
        to. */
    public static final String CONFORMS_TO_LIST = "conformsToList";

    /** Field that contains the maximum number of errors to return. */
    public static final String MAX_ERRORS = "maxErrors";
    
    public static final String IGNORE_CONTENT = "ignoreContent";
    public static final String FAIL_IF_INVALID = "failIfInvalid";
    public static final String VERBOSE = "verbose";
        
    /** Field that holds the schemaDomain hint when validating against an XML Schema. */
    public static final String SCHEMA_DOMAIN = "schemaDomain";

        
    static final String NOT_SUPPORTED = "Integration Server does not support this type of object in validation ";
    static final String OBJECT_DOES_NOT_EXISTS = " - object does not exist";
    static final String INVALID_OBJECT = "INVALID";
    static final String LIST_OF_ERRORS = "List of errors: ";
    static final String NULL_OBJECT = "\"object\" is null";
    static final String NULL_CONFORMS_TO = "conformsTo parmeter is null";
    
    /**
     * Validates any object.
     * 
     * @param pipeline document (i.e. <code>IData</code> object) containing 
     * the following parameters:
     * <ul>
     * <li>OBJECT
     * <li>CONFORMS_TO
     * <li>SCHEMA_DOMAIN (optional)
     * <li>MAX_ERRORS (optional)
     * <li>IGNORE_CONTENT (optional)
     * <li>VERBOSE (optional)
     * <li>FAIL_IF_INVALID (optional)
     * </ul>
     * @return A document (i.e. <code>IData</code> object)
     */
    public static final IData validateObject(IData pipeline)
        throws Exception {
        Object object=null;
        String schemaDomain=null;
        IDataCursor idc = pipeline.getCursor();         

        // here's the thing we are validating
        if (idc.first(OBJECT)) {
            object = idc.getValue();
        }
        // A missing "object" entry and an entry holding null are rejected the same way.
        if (object == null)
        {
           //error message
            throw new LocalizedException(ServiceAllExceptionBundle.class,ServiceAllExceptionBundle.OBJECT_IS_NULL, "");
        }

        // here's what it should conform to
        NSNode node = null;
        String conformsTo = null;
        if (idc.first(CONFORMS_TO)) {
            conformsTo = IDataUtil.getString(idc);
        }
        // A blank conformsTo is treated as absent. Then only a Node object may go on, and node
        // stays null for the validator factory.
        if (conformsTo != null && conformsTo.trim().length() > 0) {
            // The name is read from the cursor again here, so the cursor must still be on the
            // conformsTo entry.
            node = Namespace.current().getNode( NSName.create(IDataUtil.getString(idc)));
            if (node == null) {
                String[] sArray = new String[1];
                sArray[0] = IDataUtil.getString(idc);
                throw new LocalizedException(ServiceAllExceptionBundle.class,ServiceAllExceptionBundle.OBJECT_DOES_NOT_EXISTS, "",sArray);
            }
        }
        else {
            // for node validator, you don't need a conformsTo param
            if (!(object instanceof Node)) {
                throw new LocalizedException(ServiceAllExceptionBundle.class,ServiceAllExceptionBundle.CONFORMS_PARA_NULL, "");
            }
        }

        if (idc.first(SCHEMA_DOMAIN)) {
			schemaDomain = IDataUtil.getString(idc);
        }

		// A blank or whitespace-only domain hint counts as no hint, so it can match a schema that
		// has no domain.
		if (schemaDomain!=null && schemaDomain.trim().equals("")) {
			schemaDomain = null;
		}

		if (node instanceof NSSchema) {
			String nodeDomain = ( (NSSchema) (node) ).getSchemaDomain();
			// Two null domains, or equal domain strings, pass. Any other pairing is rejected
			// before a validator is built.
			if (schemaDomain!=nodeDomain 
			&&  (schemaDomain==null || !schemaDomain.equals(nodeDomain))) {
				throw new LocalizedException(ServiceAllExceptionBundle.class,ServiceAllExceptionBundle.SCHEMA_DOMAIN_MISMATCH, "");
			}
		}
		
        // validate
        Validator validator = Validator.create(object, node, schemaDomain);
        // A null validator means no validator exists for this object and target pairing, and this
        // is reported as unsupported.
        if (validator != null) {

            // set max errors
            if (idc.first(MAX_ERRORS)) {
                // A maxErrors value that cannot be read as an int becomes -1.
                int maxErrors = IDataUtil.getInt(idc, -1);
                validator.setMaximumErrors(maxErrors);
            }
            
            // check mode parms                 
            if (idc.first(IGNORE_CONTENT)) {
                validator.setIgnoreContent(IDataUtil.getBoolean( idc ) );
            }
                   
            if( idc.first( VERBOSE ) )
            {
                validator.setVerbose( IDataUtil.getBoolean( idc ) );
            }
            
            // The validator resolves references against the current namespace, the same one
            // conformsTo was looked up in.
            validator.setNamespace(Namespace.current());
            
            // get params specific to ValuesValidator if it is used.
            if( validator instanceof ValuesValidator )
            {
                ValuesValidator vv = (ValuesValidator) validator;

                // These options apply only to values validation and are ignored for every other
                // validator type.
                if( idc.first( "useNamespacesOfDocumentType" ) )
                {
                    vv.setUseDocNs( IDataUtil.getBoolean( idc ) );
                }
                
                if( idc.first( "nsDecls" ) )
                {
                    IData nsdecls = IDataUtil.getIData(idc);                      
                    // Namespace declarations from the pipeline are turned into the list form the
                    // values validator expects.
                    IData nsdeclList = QueryDocument.createNsDecls(nsdecls,"xmlNodeToDocument");
                    vv.setNsDecls( nsdeclList );
                }
            }

            //if a session exists picks out the locale setting and passes it along to the validator
            Session currentsession = InvokeState.getCurrentSession();
            // Without a session, the validator keeps its own default locale.
            if (currentsession != null) {
                validator.setLocale(currentsession.getLocale());
            }
            // return the result
            IData result = validator.validate();

            boolean failIfInvalid = false;
            if (idc.first(FAIL_IF_INVALID)) {
                failIfInvalid = IDataUtil.getBoolean(idc);
            }
            // With failIfInvalid, an invalid result is thrown as formatted text and the pipeline
            // is not merged. If isValid is missing, the call returns normally and the result is
            // not merged either.
            if (failIfInvalid) {
                IDataCursor rdc = result.getCursor();
                if (rdc.first("isValid") && !IDataUtil.getBoolean(rdc)) {
                      // Both cursors are released before the throw, because the normal cleanup
                      // below is skipped.
                      idc.destroy();
                      rdc.destroy();
                    throw new Exception( formatResults(result));
                }
                rdc.destroy();
            }
            else {
                // Result fields such as isValid and errors are merged into the caller's pipeline
                // and returned with it.
                IDataUtil.merge(result, pipeline);
            }
            idc.destroy();
            return pipeline;
        }
        else {
            Object[] oArray = new Object[1];
            oArray[0] = object;
            throw new LocalizedException(ServiceAllExceptionBundle.class,ServiceAllExceptionBundle.NOT_SUPPORTED, "",oArray);
        }
    }
    
    /**
     * Validates a document.
     * 
     * @param pipeline document (i.e. <code>IData</code> object) containing 
     * the following parameters:
     * <ul>
     * <li>CONFORMS_TO (required)
     * <li>MAX_ERRORS (optional)
     * <li>IGNORE_CONTENT (optional)
     * <li>FAIL_IF_INVALID (optional)
     * </ul>
     * @return a document (i.e. <code>IData</code> object)
     */
    public static final IData validatePipeline(IData pipeline) throws Exception {
         // Here the whole pipeline is the object validated against conformsTo.
         IDataCursor idc = pipeline.getCursor();         

        // here's what it should conform to
        NSNode node = null;
        if (idc.first(CONFORMS_TO)) {
            // Unlike validateObject, a present but blank conformsTo reaches the namespace lookup
            // as it stands.
            node = Namespace.current().getNode(NSName.create(IDataUtil.getString(idc)));
            if (node == null) {
                String[] sArray = new String[1];
                sArray[0] = IDataUtil.getString(idc);
                throw new LocalizedException(ServiceAllExceptionBundle.class,ServiceAllExceptionBundle.OBJECT_DOES_NOT_EXISTS, "",sArray);
            }

            // validate
            Validator validator = Validator.create(pipeline, node);
            if (validator != null) {
                int maxErrors;
                if (idc.first(MAX_ERRORS)) {
                    maxErrors = IDataUtil.getInt(idc, -1);
                }
                else {
                    // An absent maxErrors is always passed as -1. validateObject leaves the
                    // validator default in that case.
                    maxErrors = -1;
                }

                // set max errors
                validator.setMaximumErrors(maxErrors);

                
                // check mode parms                 
                if (idc.first(IGNORE_CONTENT)) {
                    validator.setIgnoreContent(IDataUtil.getBoolean( idc ) );
                }

                
                //          if a session exists picks out the locale setting and passes it along to the validator
                Session currentsession = InvokeState.getCurrentSession();
                if (currentsession != null) {
                    validator.setLocale(currentsession.getLocale());
                }
		
                // return the result
                IData result = validator.validate();

                boolean failIfInvalid = false;
                if (idc.first(FAIL_IF_INVALID)) {
                    failIfInvalid = IDataUtil.getBoolean(idc);
                }
                if (failIfInvalid) {
                    IDataCursor rdc = result.getCursor();
                    if (rdc.first("isValid") && !IDataUtil.getBoolean(rdc)) {
                        idc.destroy();
                        rdc.destroy();    
                        throw new Exception( formatResults(result));
                    }
                    rdc.destroy(); 
                }
                else {
                    IDataUtil.merge(result, pipeline);
                }
                idc.destroy();
                return pipeline;
            }
            else {
                Object[] oArray = new Object[1];
                oArray[0] = pipeline;
                throw new LocalizedException(ServiceAllExceptionBundle.class,ServiceAllExceptionBundle.NOT_SUPPORTED, "",oArray);
            }
        }
        else {
            throw new LocalizedException(ServiceAllExceptionBundle.class,ServiceAllExceptionBundle.CONFORMS_PARA_NULL, "");
        }
    }

    /**
     * Not implemented; returns the pipeline unchanged.
     */
    public static final IData validateNode(IData pipeline) {
        return pipeline;
    }
    
    /**
     * Not implemented; returns the pipeline unchanged.
     */
    public static final IData validateRecord(IData pipeline) {
        return pipeline;
    }
    
    /**
     * Not implemented; returns the pipeline unchanged.
     */
    public static final IData validateString(IData pipeline) {
        return pipeline;
    }

    /**
     * Formats IS validation results in the following style,
     * <pre>
     * INVALID
     * List of errors:
     * [0] location=/urn:/Controllers:Controller_Config/@* ...
     *     toString=String does not match pattern 45.45.4545
     * </pre>
     *
     * @param   result      IS validation results
     * @return  formatted results.
     */
    public static final String formatResults(IData result) {
        IDataCursor idc = result.getCursor();
        StringBuffer sb = new StringBuffer();
        IData[] errors = null;
        boolean isInvalid=false;

        // The "INVALID" line is written whenever isValid is missing or false. Only a true value
        // leaves it out.
        if (idc.first("isValid")) {
            isInvalid = IDataUtil.getBoolean(idc);
        }
        if (!isInvalid) {
            sb.append(INVALID_OBJECT + "\n");
        }

        if (idc.first("errors")) {
            errors = (IData[]) idc.getValue();
        }

        if (errors != null) {
            sb.append(LIST_OF_ERRORS + "\n");
            // Each error prints as "[index]" followed by " key=value" for every field. For
            // example, two fields give "[0] location=/a toString=msg".
            for (int index = 0; index < errors.length; index++) {
                IDataCursor idcError = errors[index].getCursor();
                sb.append("[" + index + "]");
                while (idcError.next()) {
                    sb.append(" " + idcError.getKey() + "=" + IDataUtil.getString(idcError));
                }
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}
