package com.zallador.is.rest.openapi.consumer;

import com.zallador.is.rest.openapi.exception.InvalidInputException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;

import java.util.Arrays;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds static checks only and is never instantiated. Each failure throws InvalidInputException
 * with a localized message, so the first failing check stops validation.
 */
public class InputValidator {

	private InputValidator(){

	}

	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	private static final String VALID_URL_PATTERN = "^((((https?|ftps?|gopher|telnet|nntp)://)|(mailto:|news:))(%[0-9A-Fa-f]{2}|[-()_.!~*';/?:@&=+$,A-Za-z0-9])+)([).!';/?:,][[:blank:|:blank:]])?$";

	/**
	 * Validate the input for the REST API that was invoked
	 *
	 * @param inputPipleline input to the service
	 * @param service serice that was invoked
	 */
	public static void validate(final IData inputPipleline, final NSService service) {

		// A null service or signature leaves the signatures empty, so the checks that depend on a
		// signature are skipped.
		final Optional<NSRecord> inputSignature = Optional.ofNullable(service)
				.map(ser -> service.getSignature())
				.map(NSSignature::getInput);

		final Optional<NSRecord> outputSignature = Optional.ofNullable(service)
				.map(ser -> service.getSignature())
				.map(NSSignature::getOutput);

		/**** Get signatures for all the inputs of the API ****/

		final Optional<NSRecord> paramField = inputSignature.map(input -> input.getFieldByName("params"))
				.map(NSRecord.class::cast);

		final Optional<NSRecord> bodyField = inputSignature.map(input -> input.getFieldByName("requestBody"))
				.map(NSRecord.class::cast);


		final Optional<NSRecord> authField = inputSignature.map(input -> input.getFieldByName("auth"))
				.map(NSRecord.class::cast);

		/**** Get values to all the inputs that are passed in for the API ****/
		final Optional<String> serverUrl = Optional.ofNullable(IDataUtil.getString(inputPipleline.getCursor(), "serverURL"));

		final Optional<IData> params = Optional.ofNullable(IDataUtil.getIData(inputPipleline.getCursor(), "params"));

		final Optional<IData> requestBody = Optional.ofNullable(IDataUtil.getIData(inputPipleline.getCursor(), "requestBody"));

		final Optional<String> consumesMediaType = Optional.ofNullable(IDataUtil.getString(inputPipleline.getCursor(), "contentType"));

		final Optional<String> acceptMediaType = Optional.ofNullable(IDataUtil.getString(inputPipleline.getCursor(), "accept"));

		final Optional<IData> auth = Optional.ofNullable(IDataUtil.getIData(inputPipleline.getCursor(), "auth"));

		/**** Validate each of the inputs individually ****/
		validateUrl(serverUrl);
		// The inputs are checked in this fixed order, so a missing serverURL is reported before
		// any parameter or body error.
		validateParams(params, paramField);
		validateRequestBody(requestBody, bodyField, consumesMediaType);
		validateAcceptType(outputSignature,acceptMediaType);
		validateAuth(auth,authField);

	}

	/**
	 * Validates the serverURL input given to the REST API
	 * @param serverUrl - serverURL string
	 */
	private static void validateUrl(final Optional<String> serverUrl){
		final Pattern pattern = Pattern.compile(VALID_URL_PATTERN);
		final Matcher matcher = pattern.matcher(
				serverUrl.orElseThrow(() -> new InvalidInputException(
						BundleUtil.getString(bundle, "166.105",
								new Object[]{"serverURL"}))));
		if(!matcher.matches()){
			throw new InvalidInputException(
					BundleUtil.getString(bundle, "166.120",
							new Object[]{"serverURL"}));
		}

	}

	/**
	 * validate the inputs as per the signature of the REST API
	 * @param paramData parameter values that was passed to REST Client
	 * @param paramField parameters signature definition
	 */
	private static void validateParams(final Optional<IData> paramData, final Optional<NSRecord> paramField){

		// If parameters are not optional , then parameterData should not be null
		final Optional<NSRecord> parameterField = paramField.filter(
				field -> !field.isOptional());
		// A mandatory params record needs a params document. An optional one may be absent, and
		// then every check below falls through.
		if(parameterField.isPresent() && !paramData.isPresent()){
			throw new InvalidInputException(
					BundleUtil.getString(bundle, "166.105",
							new Object[]{parameterField.get().getName()}));
		}

		// Validate the path parameter against signature definition
		final Optional<NSRecord> pathField = paramField.map(
				field -> field.getFieldByName("path"))
				.map(NSRecord.class::cast);

		final Optional<IData> pathData = paramData.map(
				data -> IDataUtil.getIData(data.getCursor(), "path"));

		// Path parameters are checked whenever the signature has a path record, even an optional
		// one. Query, header and cookie are checked only when their record is not optional.
		pathField.ifPresent(
				field -> validateField(field, pathData.orElseThrow(() -> new InvalidInputException(
						BundleUtil.getString(bundle, "166.105",
								new Object[]{field.getName()})))));


		// Validate the query parameter against signature definition
		final Optional<NSRecord> queryField = paramField.map(
				field -> field.getFieldByName("query"))
				.filter(field -> !field.isOptional())
				.map(NSRecord.class::cast);

		final Optional<IData> queryData = paramData.map(
				data -> IDataUtil.getIData(data.getCursor(), "query"));

		queryField.ifPresent(
				field -> validateField(field, queryData.orElseThrow(() -> new InvalidInputException(
						BundleUtil.getString(bundle, "166.105",
								new Object[]{field.getName()})))));

		// Validate the header parameter against signature definition
		final Optional<NSRecord> headerField = paramField.map(
				field -> field.getFieldByName("header"))
				.filter(field -> !field.isOptional())
				.map(NSRecord.class::cast);

		final Optional<IData> headerData = paramData.map(
				data -> IDataUtil.getIData(data.getCursor(), "header"));

		headerField.ifPresent(
				field -> validateField(field, headerData.orElseThrow(() -> new InvalidInputException(
						BundleUtil.getString(bundle, "166.105",
								new Object[]{field.getName()})))));

		// Validate the cookie parameter against signature definition
		final Optional<NSRecord> cookieField = paramField.map(
				field -> field.getFieldByName("cookie"))
				.filter(field -> !field.isOptional())
				.map(NSRecord.class::cast);

		final Optional<IData> cookieData = paramData.map(
				data -> IDataUtil.getIData(data.getCursor(), "cookie"));

		cookieField.ifPresent(
				field -> validateField(field, cookieData.orElseThrow(() -> new InvalidInputException(
						BundleUtil.getString(bundle, "166.105",
								new Object[]{field.getName()})))));

	}

	/**
	 * Validate a parameter types as per the signature defined
	 * @param field - Type definition for the parameter
	 * @param fieldInputData - Input value for the parameter
	 */
	private static void validateField(final NSRecord field, final IData fieldInputData){

		// Missing keys are checked against the signature, but extra input keys and value types are
		// not.
		final NSField[] nestedFields = field.getFields();
		for(final NSField nestedField : nestedFields){

			// validate if all the non optional fields have data
			if(!nestedField.isOptional()
					&&  IDataUtil.get(fieldInputData.getCursor(), nestedField.getName()) == null) {

				throw new InvalidInputException(
						BundleUtil.getString(bundle, "166.105",
								new Object[]{nestedField.getName()}));
			}

			// If its complex type (record or record reference) ? Then validate the complex type against signature as well
			if((nestedField.getType() == 2 || nestedField.getType() == 4)
					&& IDataUtil.getIData(fieldInputData.getCursor(), nestedField.getName()) != null) {
				validateField((NSRecord)nestedField,
						IDataUtil.getIData(fieldInputData.getCursor(), nestedField.getName()));
			}
		}
	}

	/**
	 * Validate the request body of the REST client
	 * @param requestBody - requestBody that was passed to client
	 * @param bodyField - Signature of REST service
	 * @param consumesMediatype - contentType of input provided
	 */
	private static void validateRequestBody(final Optional<IData> requestBody, final Optional<NSRecord> bodyField, final Optional<String> consumesMediatype){

		// Only a mandatory body is validated. An optional body is not checked, even when one is
		// given.
		final Optional<NSRecord> requiredBody = bodyField
				.filter(field -> !field.isOptional());

		// If requestBody is not optional , then contentType is required
		requiredBody.ifPresent(field -> consumesMediatype
				.orElseThrow(() -> new InvalidInputException(
						BundleUtil.getString(bundle, "166.105",
								new Object[]{"contentType"}))));

		// Validate the field to see if the user input matches the signature
		requiredBody.ifPresent(field -> validateField(field, requestBody.orElseThrow(() -> new InvalidInputException(
				BundleUtil.getString(bundle, "166.105",
						new Object[]{field.getName()})))));

	}

	/**
	 * Validates the auth input that is passed from the user for the REST API
	 * @param auth - Input auth object
	 * @param authField - signature of the Auth object
	 */
	private static void validateAuth(final Optional<IData> auth, final Optional<NSRecord> authField){

		/*** Validate the basic auth ****/
		final String type = auth.map(ath -> IDataUtil.getString(ath.getCursor(), "type"))
				.orElse("");
		if(type.contains("BASIC")) {
			final Optional<IData> basicData = auth
					.map(ath -> IDataUtil.getIData(ath.getCursor(), "http"))
					.map(http -> IDataUtil.getIData(http.getCursor(), "basic"));
			final Optional<String> username = basicData.map(basic -> IDataUtil.getString(basic.getCursor(), "user"));
			final Optional<String> password = basicData.map(basic -> IDataUtil.getString(basic.getCursor(), "pass"));
			// Only presence is checked, so an empty user or pass is accepted.
			if(!username.isPresent() || !password.isPresent()){
				throw new InvalidInputException(
						BundleUtil.getString(bundle, "166.105",
								new Object[]{"user & pass"}));
			}
		}

		/*** Validate the digest auth ****/
		if(type.contains("DIGEST")) {
			final Optional<IData> digestData = auth
					.map(ath -> IDataUtil.getIData(ath.getCursor(), "http"))
					.map(http -> IDataUtil.getIData(http.getCursor(), "digest"));
			final Optional<String> username = digestData
					.map(digest -> IDataUtil.getString(digest.getCursor(), "user"));
			final Optional<String> password = digestData
					.map(digest -> IDataUtil.getString(digest.getCursor(), "pass"));
			if(!username.isPresent() || !password.isPresent()){
				throw new InvalidInputException(
						BundleUtil.getString(bundle, "166.105",
								new Object[]{"user & pass"}));
			}
		}

		/*** Validate the bearer auth ****/
		if(type.contains("BEARER")) {
			final Optional<IData> bearerData = auth
					.map(ath -> IDataUtil.getIData(ath.getCursor(), "http"))
					.map(http -> IDataUtil.getIData(http.getCursor(), "bearer"));
			final Optional<String> token = bearerData
					.map(bearer -> IDataUtil.getString(bearer.getCursor(), "token"));
			if(!token.isPresent()){
				throw new InvalidInputException(
						BundleUtil.getString(bundle, "166.105",
								new Object[]{"token"}));
			}
		}

		/*** Validate the oauth2  auth ****/
		if(type.contains("OAUTH2")) {
			final Optional<String> token = auth
					.map(ath -> IDataUtil.getIData(ath.getCursor(), "oauth2"))
					.map(oauth -> IDataUtil.getString(oauth.getCursor(), "token"));

			if(!token.isPresent()){
				throw new InvalidInputException(
						BundleUtil.getString(bundle, "166.105",
								new Object[]{"token"}));
			}
		}

		/*** Validate the openIdConnect  auth ****/

		if(type.contains("OPENID")) {
			final Optional<String> token = auth
					.map(ath -> IDataUtil.getIData(ath.getCursor(), "openIdConnect"))
					.map(openId -> IDataUtil.getString(openId.getCursor(), "token"));

			if(!token.isPresent()){
				throw new InvalidInputException(
						BundleUtil.getString(bundle, "166.105",
								new Object[]{"token"}));
			}
		}

		/*** Validate the apiKey  auth ****/

		if(type.contains("APIKEY")) {

			// The required apiKey keys come from the signature. Without an apiKey record in the
			// signature, only the presence of the apiKey document is checked.
			final Optional<NSField[]> apiKeyFields = authField
					.map(field -> field.getFieldByName("apiKey"))
					.map(NSRecord.class::cast)
					.map(NSRecord::getFields);

			final IData apiKey = auth
					.map(ath -> IDataUtil.getIData(ath.getCursor(), "apiKey"))
					.orElseThrow(() -> new InvalidInputException(
							BundleUtil.getString(bundle, "166.105",
									new Object[]{"apiKey"})));

			apiKeyFields.ifPresent(fields -> {
				for(final NSField field : fields){
					// Every apiKey field in the signature is treated as required, whether or not
					// it is marked optional.
					if(IDataUtil.get(apiKey.getCursor(), field.getName()) == null){
						throw new InvalidInputException(
								BundleUtil.getString(bundle, "166.105",
										new Object[]{field.getName()}));
					}
				}
			});

		}
	}

	/**
	 * Validate the accept mediatype that is passed to REST API
	 * @param outputSignature - Signature of the REST API
	 * @param acceptMediaType - AcceptMediaType that was passed from user
	 */
	private static void validateAcceptType(final Optional<NSRecord> outputSignature, final Optional<String> acceptMediaType){

		// accept is required only when the output signature has a record-typed field, that is,
		// when a response body is expected.
		outputSignature.map(NSRecord::getFields)
				.ifPresent(fields -> {
					// A record or record reference field in the output means a response body is expected
					final boolean responseBodyAvaialble = Arrays.stream(fields)
							.map(NSField::getType)
							.anyMatch(type -> type == 2 || type == 4);

					if(responseBodyAvaialble && !acceptMediaType.isPresent()) {
						throw new InvalidInputException(
								BundleUtil.getString(bundle, "166.105",
										new Object[]{"accept"}));
					}
				});
	}


}
