package com.zallador.is.rest.openapi;

import com.zallador.is.rest.openapi.exception.InvalidDataFormatException;
import com.zallador.is.rest.openapi.exception.InvalidPayloadException;
import com.zallador.is.rest.openapi.exception.UnsupportedMediatypeException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Header;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.Parameter;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.net.EncodeURL;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Convert the REST request data into pipeline data
 */
public abstract class PipelineTemplate {
	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	protected abstract IData addHeaderParams(ProtocolState ps, List<Parameter> headerParams, NSService operationService) throws ServiceException;
	
	protected abstract IData addQueryParams(ProtocolState ps, List<Parameter> queryParams, NSService operationService) throws ServiceException;
	
	protected abstract IData addPathParams(String reqUrl, String path, List<Parameter> pathParams, NSService operationService) throws ServiceException;
	
	protected abstract IData addCookieParams(ProtocolState ps, List<Parameter> cookieParams, NSService operationService) throws ServiceException;

	public abstract IData addParameters(ProtocolState ps, Operation operation) throws ServiceException;
	
	/**
	 * 
	 * @param ps protocol state
	 * @param operation the operation
	 * @param values contains the pipeline data in Values format
	 * @return pipeline as IData
	 */
	protected abstract IData addRequestBody(ProtocolState ps, Operation operation, Values values, NSName serviceNSName) throws ServiceException;

	/**
	 * Groups the operation parameters by source and collects their pipeline data.
	 */
	protected final IData buildParameterPipeline(ProtocolState ps, Operation operation) throws ServiceException {
		IData data = IDataFactory.create();
		List<Parameter> queryParams = null;
		List<Parameter> pathParams = null;
		List<Parameter> cookieParams = null;
		List<Parameter> headerParams = null;

		List<Parameter> pp = operation.getParameters();
		if (pp != null) {
			for (Parameter p: pp) {
				switch(p.getSourceType()) {
				case QUERY:
					if (queryParams == null) queryParams = new LinkedList<Parameter>();
					queryParams.add(p);
					break;
				case PATH:
					if (pathParams == null) pathParams = new LinkedList<Parameter>();
					pathParams.add(p);
					break;
				case COOKIE:
					if (cookieParams == null) cookieParams = new LinkedList<Parameter>();
					cookieParams.add(p);
					break;
				case HEADER:
					if (headerParams == null) headerParams = new LinkedList<Parameter>();
					headerParams.add(p);
					break;
				}
			}
		}
		
		// The service is looked up once and shared by all parameter sources.
		NSService service = Namespace.getService(operation.getServiceNSName());
		
		// Results are merged in the order header, path, query, cookie. A later source overwrites
		// an earlier one with the same key, so cookie values win on a name clash.
		if (headerParams != null) {
			IDataUtil.copy(addHeaderParams(ps, headerParams, service), data);
		}
		if (pathParams != null) {
			IDataUtil.copy(addPathParams(ps.getReqUrl(), operation.getPath(), pathParams, service), data);
		}
		if (queryParams != null) {
			IDataUtil.copy(addQueryParams(ps, queryParams,  service), data);
		}
		if (cookieParams != null) {
			IDataUtil.copy(addCookieParams(ps, cookieParams, service), data);
		}
		
		return data;
	}
	
	
	/**
	 * Builds the service pipeline from the request parameters and, if present, the request body.
	 */
	public final IData buildPipeline(ProtocolState ps, Operation operation, Values values, NSName svcNSName) throws ServiceException {
		IData data = IDataFactory.create();
		
		// Parameters are copied before the body, so on a key clash the request body value wins.
		IDataUtil.copy(addParameters(ps, operation), data);
		
		// if the operation has a request body and post data has been provided
		if (operation.getRequestBody() != null && values != null) {
			IDataUtil.copy(addRequestBody(ps, operation, values, svcNSName), data);
		}
		
		return data;
	}

	/**
	 * Performs parameter serialization for path parameter.
	 *
	 * @param values to be serialized
	 * @param parameter represents OpenAPI path parameter
	 * @param field from the RecordRef type
	 * @return serialized document 
	 */
	protected IData serializePathParameter(Values values, Parameter parameter, NSField field) {
		IData result = null;
		Object object = values.get(parameter.getName());
		object = getDefaultValueIfEmpty(object, field);
        // A missing path value with no default returns null, and an unknown style does the same.
        if (object != null) {
			switch (parameter.getStyle()) {
				case "simple":
					result = serializeSimpleStyle(parameter.getName(), object.toString(), parameter.isExplode(), parameter.getSchema(), field);
					break;
				case "label":
					result = serializeLabelStyle(parameter.getName(), object.toString(), parameter.isExplode(), parameter.getSchema(), field);
					break;
				case "matrix":
					result = serializeMatrixStyle(parameter.getName(), object.toString(), parameter.isExplode(), parameter.getSchema(), field);
					break;
			}
		}
		return result;
	}

	/**
	 * Performs parameter serialization for query parameter.
	 *
	 * @param values to be serialized
	 * @param parameter represents OpenAPI query parameter
	 * @param field from the RecordRef type
	 * @return serialized document 
	 */
	protected IData serializeQueryParameter(Values values, Parameter parameter, NSField field) {
		IData result = null;
		// Unknown query styles return null. deepObject requires the field to be an NSRecord
		// because of the cast.
		switch (parameter.getStyle()) {
			case "form":
				result = serializeFormStyle(parameter.getName(), values, parameter.isExplode(), parameter.getSchema(), field);
				break;
			case "spaceDelimited":
				result = serializeDelimitedStyle(parameter.getName(), values, parameter.isExplode(), parameter.getSchema(), " ", field);
				break;
			case "pipeDelimited":
				// The pipe is escaped because String.split takes a regular expression, and a bare
				// "|" would split between every character.
				result = serializeDelimitedStyle(parameter.getName(), values, parameter.isExplode(), parameter.getSchema(), "\\|", field);
				break;
			case "deepObject":
				result = serializeDeepObjectStyle(parameter.getName(), values, parameter.isExplode(), parameter.getSchema(), (NSRecord)field);
				break;
		}
		return result;
	}

	/**
	 * Performs parameter simple serialization for header parameter.
	 *
	 * @param values to be serialized
	 * @param parameter represents OpenAPI header parameter
	 * @param field from the RecordRef type
	 * @return serialized document 
	 */
	protected IData serializeHeaderParameter(Values values, Parameter parameter, NSField field) {
		IData result = null;
		String object = values.getString(parameter.getName());
		
		// Header values are read as strings, so a non-string entry in values is not seen here.
		Object fieldVal = getDefaultValueIfEmpty(object, field);
		
		if (fieldVal != null) {
			result = serializeSimpleStyle(parameter.getName(), fieldVal.toString(), parameter.isExplode(), parameter.getSchema(), field);
		}
		return result;
	}

	/**
	 * Performs parameter simple serialization for header response.
	 *
	 * @param values to be serialized
	 * @param parameter represents OpenAPI response parameter
	 * @param field from the RecordRef type
	 * @param headerName of header response
	 * @return serialized document 
	 */	
	protected IData serializeHeader(Values values, Header parameter, NSField field, String headerName) {
		IData result = null;
		String object = values.getString(headerName);
		
		Object fieldVal = getDefaultValueIfEmpty(object, field);
		
		if (fieldVal != null) {
			result = serializeSimpleStyle(headerName, fieldVal.toString(), parameter.getExplode(), parameter.getSchema(), field);
		}
		return result;
	}
	
	/**
	 * Performs parameter serialization for cookie parameter.
	 *
	 * @param values to be serialized
	 * @param parameter represents OpenAPI cookie parameter
	 * @param field from the RecordRef type
	 * @return serialized document 
	 */
	protected IData serializeCookieParameter(Values values, Parameter parameter, NSField field) {
		// Cookies always use form style, whatever style the parameter declares.
		IData result = serializeFormStyle(parameter.getName(), values, parameter.isExplode(), parameter.getSchema(), field);
		return result;
	}

	/**
	 * Performs form style parameter serialization.
	 *
	 * @param parameterName 
	 * @param values to be serialized
	 * @param explode indicator
	 * @param schema represents schema type for the current parameter
	 * @param field from the RecordRef type
	 * @return serialized document 
	 */
	private IData serializeFormStyle(String parameterName, Values values, boolean explode, Schema schema, NSField field) {
		IData result = null;
		// Document schemas are treated as documents only when the field type is 2 or 4. Otherwise
		// the array or scalar path below is used.
		if ((schema.getType() == ParameterType.DOCUMENT || schema.getType() == ParameterType.DOCUMENT_REF)
				&& (field.getType() == 2 || field.getType() == 4)) {
        		result = serializeDocumentFormStyle(parameterName, values, explode, (NSRecord)field);
		} else {
			if (schema.getDimension() == 1) {
				result = serializeArrayFormStyle(parameterName, values, explode, field);
			} else {
				result = IDataFactory.create();
				Object paramVal = values.get(parameterName);
				paramVal = getDefaultValueIfEmpty(paramVal, field);
				if (paramVal !=null) {
					IDataUtil.put(result.getCursor(), parameterName, ContentMapper.formatData(field, PipelineTemplate.decodeParameters(paramVal)));
				}
			}
		}
		return result;
	}

	/**
	 * Performs form style serialization for document parameter.
	 *
	 * @param parameterName 
	 * @param values to be serialized
	 * @param explode indicator
	 * @param field from the RecordRef type
	 * @return serialized document 
	 */
	private IData serializeDocumentFormStyle(String parameterName, Values values, boolean explode, NSRecord field) {
		IData result = IDataFactory.create();
		IData attribute = IDataFactory.create();

        if (explode) {
            // ?role=admin&firstName=Alex
            if(field.getFieldCount() != 0) {
	            IData obj = IDataFactory.create();
	            NSField[] fields = field.getFields();
	            for (NSField fld : fields) {
	                Object val = IDataUtil.get(values.getCursor(), fld.getName());
	                val = getDefaultValueIfEmpty(val, fld);
	                
	                if (val != null) {
	                    IDataUtil.put(obj.getCursor(), fld.getName(), ContentMapper.formatData(fld, PipelineTemplate.decodeParameters(val)));
	                }
	            }
	            // next() is true only if at least one field got a value. This prevents an empty
	            // document from being put into the pipeline.
	            if (obj.getCursor().next()) {
	                IDataUtil.put(result.getCursor(), parameterName, obj);
	            }
            } else {
            	// A record with no declared fields takes the whole values container as the
            	// document.
            	IDataUtil.put(result.getCursor(), parameterName, values);
            }
        } else {
            // ?id=role,admin,firstName,Alex
            String val = values.getString(parameterName);
            // A missing value is not an error here. parseSplittedParams then fills the document
            // from field defaults.
            parseSplittedParams(",", parameterName, val, attribute, field);
            IDataUtil.put(result.getCursor(), parameterName, attribute);
		}
		return result;
	}

	/**
	 * Performs form style serialization for array parameter.
	 *
	 * @param parameterName 
	 * @param values to be serialized
	 * @param explode indicator
	 * @param field from the RecordRef type
	 * @return serialized document 
	 */
	private IData serializeArrayFormStyle(String parameterName, Values values, boolean explode, NSField field) {
		IData result = IDataFactory.create();

        if (explode) {
            // Exploded array values are read from the key parameterName + "List". If none exist, a
            // single value under parameterName is used instead.
            Object[] arrElems = values.getStringArray(parameterName + "List");
            
            arrElems = getDefaultArrayValueIfEmpty(arrElems, field);
            
            if (arrElems == null || arrElems.length == 0) {
            	Object val = values.getString(parameterName);
            	val = getDefaultValueIfEmpty(val, field);
            	// This array has one element when a value or default exists and is empty
            	// otherwise, so the length check below then leaves the parameter out.
            	arrElems = val != null ? new Object[] {val} : new Object[0];
            }
            
            
            if (arrElems.length > 0) {
                IDataUtil.put(result.getCursor(), parameterName, ContentMapper.formatDataArr(field, arrElems));
            	
            }
        } else {
            Object val = values.getString(parameterName);
            val = getDefaultValueIfEmpty(val, field);
            
            if (val != null) {
                // Non-exploded form arrays are comma separated, for example "1,2,3" gives three
                // elements.
                String[] arrElems = val.toString().split(",");
                IDataUtil.put(result.getCursor(), parameterName, ContentMapper.formatDataArr(field, arrElems));
            	
            }
		}
		return result;
	}

	/**
	 * Performs simple style parameter serialization.
	 *
	 * @param parameterName
	 * @param parameterValue values to be serialized
	 * @param explode indicator
	 * @param schema represents schema type for the current parameter
	 * @param field from the RecordRef type
	 * @return serialized document 
	 */
	private IData serializeSimpleStyle(String parameterName, String parameterValue, boolean explode, Schema schema, NSField field) {
		IData result = IDataFactory.create();
		if ((schema.getType() == ParameterType.DOCUMENT || schema.getType() == ParameterType.DOCUMENT_REF)
				&& (field.getType() == 2 || field.getType() == 4)) {
				
					IData attribute = IDataFactory.create();
			        if (explode) {
			            // role=admin,firstName=Alex
			        	parseKeyValueParams(",", parameterName, parameterValue, attribute, (NSRecord)field);
			        } else {
			            // role,admin,firstName,Alex
			            parseSplittedParams(",", parameterName, parameterValue, attribute, (NSRecord)field);
					}
					IDataUtil.put(result.getCursor(), parameterName, attribute);

		} else {
			if (schema.getDimension() == 1) {
				// Simple style arrays split on commas before decoding. An encoded comma (%2C)
				// therefore stays inside its element.
				String[] arrElems = parameterValue.split(",");
				IDataUtil.put(result.getCursor(), parameterName, ContentMapper.formatDataArr(field, Arrays.stream(arrElems).map(PipelineTemplate::decodeParameters).toArray(String[]::new)));
			} else {
				IDataUtil.put(result.getCursor(), parameterName, ContentMapper.formatData(field, PipelineTemplate.decodeParameters(parameterValue)));
			}
		}
		return result;
	}

	/**
	 * Performs label style parameter serialization.
	 *
	 * @param parameterName
	 * @param parameterValue values to be serialized
	 * @param explode indicator
	 * @param schema represents schema type for the current parameter
	 * @param field from the RecordRef type
	 * @return serialized document 
	 */
	private IData serializeLabelStyle(String parameterName, String parameterValue, boolean explode, Schema schema, NSField field) {
		IData result = IDataFactory.create();

		// Label values may arrive with their leading "."; it is removed once, so ".5" becomes "5".
		// The character is at index 0, so substring starts at 1.
		if( parameterValue.startsWith(".") ) {
			int prefixIndex = parameterValue.indexOf('.');
			parameterValue = parameterValue.substring( prefixIndex + 1 );
		}

		if ((schema.getType() == ParameterType.DOCUMENT || schema.getType() == ParameterType.DOCUMENT_REF)
				&& (field.getType() == 2 || field.getType() == 4)) {
				IData attribute = IDataFactory.create();
				
		        if (explode) {
		            // .role=admin.firstName=Alex
		            parseKeyValueParams("\\.", parameterName, parameterValue, attribute, (NSRecord)field);
		        } else {
		            // .role.admin.firstName.Alex
		            parseSplittedParams("\\.", parameterName, parameterValue, attribute, (NSRecord)field);
		        }

				IDataUtil.put(result.getCursor(), parameterName, attribute);
		} else {
			if (schema.getDimension() == 1) {
				// The dot is escaped because split takes a regex. Label arrays look like "3.4.5"
				// once the prefix is removed.
				String[] arrElems = parameterValue.split("\\.");
				IDataUtil.put(result.getCursor(), parameterName, ContentMapper.formatDataArr(field, Arrays.stream(arrElems).map(PipelineTemplate::decodeParameters).toArray(String[]::new)));
			} else {
				IDataUtil.put(result.getCursor(), parameterName, ContentMapper.formatData(field, PipelineTemplate.decodeParameters(parameterValue)));
			}
		}
		return result;
	}

	/**
	 * Performs matrix style parameter serialization.
	 *
	 * @param parameterName
	 * @param parameterValue values to be serialized
	 * @param explode indicator
	 * @param schema represents schema type for the current parameter
	 * @param field from the RecordRef type
	 * @return serialized document 
	 */
	private IData serializeMatrixStyle(String parameterName, String parameterValue, boolean explode, Schema schema, NSField field) {
		// The leading ";" of a matrix value is removed once before parsing, for example ";id=5"
		// becomes "id=5".
		if( parameterValue.startsWith(";") ) {
			int prefixIndex = parameterValue.indexOf(';');
			parameterValue = parameterValue.substring( prefixIndex + 1 );
		}
		
		IData result = null;

		if ((schema.getType() == ParameterType.DOCUMENT || schema.getType() == ParameterType.DOCUMENT_REF)
				&& (field.getType() == 2 || field.getType() == 4)) {
					result = serializeDocumentMatrix(parameterName, parameterValue, explode, (NSRecord) field);
		} else {
			if (schema.getDimension() == 1) {
				if (explode) {
					// ;id=role;id=admin;id=firstName
					result = serializeArrayMatrixWithExplodeTrue(parameterName, parameterValue, field);
				} else {
					// ;id=role,admin,firstName,Alex
					result = serializeArrayMatrixWithExplodeFalse(parameterName, parameterValue, field);
				}
			} else {
				// Strip the "name=" prefix of a primitive value.
				if( parameterValue.startsWith(parameterName + "=") ) {
					// replace removes every occurrence of "name=", not just the prefix. For
					// example "id=5" becomes "5".
					parameterValue = parameterValue.replace(parameterName + "=", "");
				}
				
				result = IDataFactory.create();
				IDataUtil.put(result.getCursor(), parameterName, ContentMapper.formatData(field, PipelineTemplate.decodeParameters(parameterValue)));
			}
		}
		return result;
	}

	/**
	 * Performs matrix style parameter serialization for document parameter.
	 *
	 * @param parameterName
	 * @param parameterValue values to be serialized
	 * @param explode indicator
	 * @param field from the RecordRef type
	 * @return serialized document 
	 */
	private IData serializeDocumentMatrix(String parameterName, String parameterValue, boolean explode, NSRecord field) {
		IData result = IDataFactory.create();
        IData object = IDataFactory.create();

        if (explode) {
            // role=admin;firstName=Alex
            parseKeyValueParams(";", parameterName, parameterValue, object, field);
        } else {
            // id=role,admin,firstName,Alex
            String[] pair = parameterValue.split("=");
            // A non-exploded matrix document needs exactly one '=', as in "id=role,admin".
            // handlerFormatError throws, so pair[1] below is always present.
            if (pair.length != 2) {
            	handlerFormatError(parameterName, parameterValue);
            }
            // If the name before '=' differs from the parameter, the document is left empty rather
            // than rejected.
            if (pair[0].equals(parameterName)) {
                parseSplittedParams(",", parameterName, pair[1], object, field);
            }
        }
        IDataUtil.put(result.getCursor(), parameterName, object);
		return result;
	}

	/**
	 * Performs matrix style parameter serialization for array parameter with explode true.
	 *
	 * @param parameterName
	 * @param parameterValue values to be serialized
	 * @param field from the RecordRef type
	 * @return serialized document 
	 */
	private IData serializeArrayMatrixWithExplodeTrue(String parameterName, String parameterValue, NSField field) {
		IData result = IDataFactory.create();

        String[] pairs = parameterValue.split(";");
        List<String> valList = new ArrayList<String>();

        for (String pair : pairs) {
        	// Segments without '=' are skipped. This covers the empty item that split produces
        	// from a leading ";".
        	if (pair.indexOf('=') > -1) {

        		String[] val = pair.split("=");
	            // A name mismatch is reported before a malformed value. "x=1=2" therefore fails on
	            // the name first when x is not the parameter.
	            if (!val[0].equals(parameterName)) {
	            	handlerFieldError(val[0], parameterName);
	            }
	            // "id=1=2" splits into 3 parts and is rejected. Only one value per segment is
	            // accepted.
	            if (val.length != 2) {
	            	handlerFormatError(parameterName, parameterValue);
	            }
	            valList.add( val[ 1 ]);
        	}
        }

        if (!valList.isEmpty()) {
        	IDataUtil.put(result.getCursor(), parameterName, ContentMapper.formatDataArr(field, valList.stream().map(PipelineTemplate::decodeParameters).toArray()));
        }

        return result;
	}

	/**
	 * Performs matrix style parameter serialization for array parameter with explode false.
	 *
	 * @param parameterName
	 * @param parameterValue values to be serialized
	 * @param field from the RecordRef type
	 * @return serialized document 
	 */
	private IData serializeArrayMatrixWithExplodeFalse(String parameterName, String parameterValue, NSField field) {
		IData result = IDataFactory.create();
        // A missing '=' would otherwise make pair[0] the whole value and produce a misleading
        // field error.
        if (parameterValue.indexOf('=') < 0) {
        	handlerFormatError(parameterName, parameterValue);
        }
        String[] pair = parameterValue.split("=");

        if (!pair[0].equals(parameterName)) {
        	handlerFieldError(pair[0], parameterName);
        }
        
        if (pair.length != 2) {
        	handlerFormatError(parameterName, parameterValue);
        }
        // Values after '=' are comma separated. "id=3,4,5" gives three elements, each URL-decoded.
        String[] values = pair[1].split(",");
        if (values.length > 0) {
        	IDataUtil.put(result.getCursor(), parameterName, ContentMapper.formatDataArr(field, Arrays.stream(values).map(PipelineTemplate::decodeParameters).toArray(String[]::new)));
        }
		return result;
	}

	/**
	 * Serializes delimited parameters
	 *
	 * @param parameterName
	 * @param values values to be serialized
	 * @param explode indicator
	 * @param schema
	 * @param delimeter
	 * @param field from the RecordRef type
	 * @return serialized document 
	 */
	private IData serializeDelimitedStyle(String parameterName, Values values, boolean explode, Schema schema, String delimeter, NSField field) {
		IData result = IDataFactory.create();
		if (schema.getDimension() == 1) {
			if (explode) {
				Object[] queryParamsArr = values.getStringArray(parameterName + "List");
				queryParamsArr = getDefaultArrayValueIfEmpty(queryParamsArr, field);
				
				 // An empty array from values is still passed on, giving an empty array entry.
				 // Only a missing value with no default skips the key.
				 if (queryParamsArr != null) {
					IDataUtil.put(result.getCursor(), parameterName, ContentMapper.formatDataArr(field, Arrays.stream(queryParamsArr).map(PipelineTemplate::decodeParameters).toArray()));

				}
			} else {
				Object val = values.getString(parameterName);
				val = getDefaultValueIfEmpty(val, field);

				if (val != null) {
					String[] arrElems = val.toString().split(delimeter);
                    IDataUtil.put(result.getCursor(), parameterName, ContentMapper.formatDataArr(field, Arrays.stream(arrElems).map(PipelineTemplate::decodeParameters).toArray(String[]::new)));
				}
			}
		}
		return result;		
	}

	/**
	 * Serializes deepObject parameters
	 *
	 * @param parameterName
	 * @param values values to be serialized
	 * @param explode indicator
	 * @param schema
	 * @param field from the RecordRef type
	 * @return serialized document 
	 */
	private IData serializeDeepObjectStyle(String parameterName, Values values, boolean explode, Schema schema, NSRecord field) {
		IData result = IDataFactory.create();

        // Only exploded document schemas are handled. Any other combination returns an empty
        // document.
        if ((schema.getType() == ParameterType.DOCUMENT_REF || schema.getType() == ParameterType.DOCUMENT) && explode) {
        	IData data = IDataFactory.create();
            
            Enumeration<String> keys = values.keys();
            while(keys.hasMoreElements()) {
            	String key = keys.nextElement();
            	Object value = values.get(key);
            	
                // Every key in values must have the form name[key], for example "filter[color]"
                // giving "color". Any other key throws, so values is expected to hold only this
                // parameter's entries.
                if (key != null && key.indexOf('[') > -1 && key.indexOf(']') > -1) {
                    String keyVal = key.substring(key.indexOf('[')+1, key.indexOf(']'));

                    NSField doField = field.getFieldByName(keyVal);
                    
                    // Sub-fields of type 1, or those not declared in the record, are stored as
                    // decoded strings without conversion.
                    if (doField != null && doField.getType() != 1) {
                        IDataUtil.put(data.getCursor(), PipelineTemplate.decodeParameters(keyVal), ContentMapper.formatData(doField, PipelineTemplate.decodeParameters(value)));
                    } else {
                        IDataUtil.put(data.getCursor(), PipelineTemplate.decodeParameters(keyVal), PipelineTemplate.decodeParameters(value));
                    }
                    
                } else {
                	handlerFormatError(parameterName, key);
                }
            }
            
            IDataUtil.put(result.getCursor(), parameterName, data);
        }
        
        return result;
	}

	/**
	 * Serializes request body to the required data structure based on the
	 * media type and content parameters.
	 *
	 * @param field RecordRef which describes how data should looks like on Flow layer
	 * @param parameter represents OpenAPI property
	 * @param values containers for request data
	 * @return serialized document 
	 */
	protected IData serializeContent(NSRecord field, Parameter parameter, Values values) throws ServiceException {
		Map<String, Content> contentMap = parameter.getContent();
        IData data = null;

        if (contentMap != null) {
            // The same string from values is mapped once per declared media type. Each successful
            // mapping replaces data, so the last entry in map order decides the result.
            for (Map.Entry<String, Content> content : contentMap.entrySet()) {
                String mediaType = content.getKey();
                Schema schema = content.getValue().getSchema();
                NSField field1 = field.getFieldByName(schema.getFieldName());
                String contentString = values.getString(parameter.getName());

                if(contentString != null) {
					ContentMapper cMapper = ContentMapper.getContentMapper(mediaType);
					// Media types without a registered mapper are parsed as JSON.
					if (cMapper == null) {
						cMapper = new JSONContentMapper();
					}
					try {
						data = cMapper.mapStringContentToField(contentString, schema, field1);
					} catch (InvalidPayloadException e) {
						// Schema mismatches are reported as a data format error naming the
						// parameter. The original InvalidPayloadException is not chained.
						throw new InvalidDataFormatException(BundleUtil.getString(
								bundle, "166.122", new Object[] { "Payload for parameter '" + parameter.getName() + "' does not match the schema." }));
					}
				}
            }
        }
        return data;
	}
	
	/**
	 * Gets defaults value from a property if exists.
	 * 
	 * @param object
	 * @param field 
	 * @return Object
	 */
	private Object getDefaultValueIfEmpty(Object object, NSField field) {		
		// Defaults apply only to a null value. An empty string is kept as given.
		if (object == null && field.isJSONSchemaExtension()) {
			OpenAPIProperties properties = (OpenAPIProperties)field.getJsonSchemaProperties();
			object = properties.getDefaultValue();
		}

		return object;

	}
	
	/**
	 * Gets defaults array value from a property if exists.
	 * 
	 * @param object
	 * @param field
	 * @return Object[]
	 */
	private Object[] getDefaultArrayValueIfEmpty(Object[] object, NSField field) {
		// Only a null array is replaced. An empty array is returned unchanged, and the result
		// stays null when no default exists.
		if (object == null && field.isJSONSchemaExtension()) {
			OpenAPIProperties properties = (OpenAPIProperties)field.getJsonSchemaProperties();
			Object defaultVal = properties.getDefaultValue();
			if (defaultVal != null) {
				// A scalar default becomes a one-element array, for example a default of "5" gives
				// ["5"].
				object = new Object[1];
				object[0] = defaultVal;
			}
		}

		return object;
	}


    /**
	 * Decodes value if it required.
	 * 
	 * @param object to be decoded
     * @return String with decoded value
	 */
    public static String decodeParameters(Object object) {
        // A value is treated as decoded only when decoding changes its length. For example,
        // "a%20b" (5 chars) becomes "a b" (3 chars) and the decoded form is returned, while "abc"
        // comes back as is. The argument must not be null, because toString() is called on it
        // first.
        String val = EncodeURL.decode(object.toString());
        // A null result from EncodeURL.decode falls back to the original text rather than
        // propagating null.
        if (val != null && val.length() != object.toString().length()) {
			return val;
		}
        return object.toString();
    }

    /**
     * 
     * @param delimeter delimeter to be parsed
     * @param paramName name of the parameter
     * @param paramValue value of the parameter
     * @param data container where extracted data to be stored
     * @param record structure for the current parameter
     */
    private void parseSplittedParams( String delimeter, String paramName, String paramValue, IData data, NSRecord record ){
    	if (paramValue != null) {
            // String.split drops trailing empty strings, so "role,admin,firstName," yields only 3
            // items. The next step restores the empty value so that it pairs up.
            List<String> params = new ArrayList<String>(Arrays.asList(paramValue.split(delimeter)));
            
            // A trailing delimiter restores exactly one empty value. With "role,admin,firstName,"
            // the list grows from 3 to 4 items, and firstName maps to "".
            if( paramValue.endsWith( delimeter ) )
			{
				params.add( "" );
			}
            
            // Items must come in key/value pairs. handlerFormatError always throws, so the loop
            // below never sees an odd count.
            if( params.size() % 2 != 0 ) {
        		handlerFormatError(paramName, paramValue);
            }
            
            // The step is 2 because even indexes hold keys and the following odd index holds their
            // values. For example, [role, admin, firstName, Alex] gives role=admin and
            // firstName=Alex.
            for (int i = 0; i < params.size() - 1 ; i+=2) {
            	// A blank key such as ",admin" is rejected before any field lookup.
            	if( params.get(i).trim().isEmpty() ) {
            		handlerFormatError(paramName, paramValue);
            	}
            	NSField field = record.getFieldByName(params.get(i));
            	// Known fields whose type is not 1 are converted through ContentMapper.formatData.
            	// Unknown fields and type 1 keep the decoded string.
            	if (field != null && field.getType() != 1) {
                    IDataUtil.put(data.getCursor(), PipelineTemplate.decodeParameters(params.get(i)), ContentMapper.formatData(field, PipelineTemplate.decodeParameters(params.get(i+1))));
            	} else {
                    IDataUtil.put(data.getCursor(), PipelineTemplate.decodeParameters(params.get(i)), PipelineTemplate.decodeParameters(params.get(i+1)));
            	}
            	
			}
    	} else {
			// With no value at all, the document is built only from the per-field OpenAPI
			// defaults. Fields without a default are left out.
			NSField[] fields = record.getFields();

			for (NSField field: fields) {
				Object value = getDefaultValueIfEmpty(null, field);

				if (value != null) {
					IDataUtil.put(data.getCursor(), PipelineTemplate.decodeParameters(field.getName()), PipelineTemplate.decodeParameters(value));
				}
			}
    	}
    }

    /**
     * 
     * @param delimeter delimeter to be parsed
     * @param paramName name of the parameter
     * @param paramValue value of the parameter
     * @param data container where extracted data to be stored
     * @param record structure for the current parameter
     */
    private void parseKeyValueParams( String delimeter, String paramName, String paramValue, IData data, NSRecord record ) {
    	if (paramValue != null) {
            List<String> params = new ArrayList<String>(Arrays.asList(paramValue.split(delimeter)));
            
            for (String pair : params) {
            	// Every segment must contain '='. handlerFormatError throws, so later steps can
            	// assume a key exists.
            	if( pair.indexOf( '=' ) < 0 ) {
            		handlerFormatError(paramName, paramValue);
                }
                // Only a pair with exactly one '=' keeps a value. "role=" splits to ["role"], so
                // length is 1 and the value becomes null for typed fields and "" otherwise.
                String[] val = pair.split("=");
                if( val[0].trim().isEmpty() ) {
            		// { =value}
            		handlerFormatError(paramName, paramValue);
                }
                
                NSField field = record.getFieldByName(val[0]);
                if (field != null && field.getType() != 1) {
                	IDataUtil.put(data.getCursor(), PipelineTemplate.decodeParameters(val[0]), val.length == 2 ? ContentMapper.formatData(field, PipelineTemplate.decodeParameters(val[1])) : null);

                } else {
                	
                	IDataUtil.put(data.getCursor(), PipelineTemplate.decodeParameters(val[0]), val.length == 2 ? PipelineTemplate.decodeParameters(val[1]) : "");

                }
            	
            }
    	}
    }
    
    /**
     * This method always throws; its void return exists only so that callers can use it as a
     * statement. The message receives the value first, then the name.
     */
    public static void handlerFormatError(String parameterName, String parameterValue) {
        throw new InvalidDataFormatException(
                BundleUtil.getString(bundle, "166.121", new Object[]{ parameterValue, parameterName }));
    }
    
    /**
     * This method always throws, with the expected name placed before the actual one in the
     * message.
     */
    public static void handlerFieldError(String actualParameter, String expectedParameter) {
    	throw new InvalidDataFormatException(
    			BundleUtil.getString(bundle, "166.135", new Object[]{expectedParameter, actualParameter } ));
    }

	public static Content getContentByMedia(Map<String, Content> contentMap, String mediaType, String headerType)
			throws ServiceException {

		Content content = null;
		if (contentMap != null) {
			content = contentMap.get(mediaType);

			if (content == null) {
				Set<String> contentMaps = contentMap.keySet();
				for (String tempMediaType : contentMaps) {
					String mediaTypePattern = tempMediaType.replace("*", "(.*)");
					
					// The first matching entry in key set iteration order is used. An exact match
					// found by get() always takes precedence.
					if (mediaType.matches(mediaTypePattern)) {
						content = contentMap.get(tempMediaType);
						break;
					}
				}
			}
		}

		// No exact or wildcard match means the media type is rejected. This method never returns
		// null.
		if (content == null) {
			throw new UnsupportedMediatypeException(
					BundleUtil.getString(BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.123",
							new Object[] { mediaType, headerType }));
		}

		return content;
	}

}
