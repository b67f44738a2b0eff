package com.zallador.is.enterprisegateway.framework;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertOption;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertProcessor;
import com.zallador.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.zallador.is.enterprisegateway.processors.DoSHandler;
import com.zallador.is.enterprisegateway.resources.EnterpriseGatewayExceptionBundle;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class EnterpriseGatewayRuleManager {

	private EnterpriseGatewayRuleSet enterpriseGatewayRuleSet = EnterpriseGatewayRuleSet
			.getInstance();
	private static EnterpriseGatewayRuleManager instance = null;
	private static String regExp = " |\\?|\\~|`|\\!|@|#|\\$|\\%|\\^|\\&|\\*|\\(|\\)|\\-|\\+|=|\\{|\\}|\\||\\[|\\]|\\\\|:|\"|;|'|\\<|\\>|,|/";

	private EnterpriseGatewayRuleManager() {

	}

	public synchronized static void initialize() throws IOException,
			ValidationException {
		initializeOffline(Server.getHomeDir());
	}

	/**
	 * Creates the single manager instance and initializes the rule set and the
	 * DoS handler from the given root directory, once.
	 */
	public synchronized static void initializeOffline(File rootDir)
			throws IOException, ValidationException {

		// Only the first call creates the instance and loads the rule set and DoS handler; later
		// calls with another rootDir are ignored until shutdown clears the instance.
		if (instance == null) {
			instance = new EnterpriseGatewayRuleManager();
			EnterpriseGatewayRuleSet.getInstance().initialize(rootDir);
			DoSHandler.initialize(rootDir);
		}
	}

	/**
	 * Returns null until initialize or initializeOffline has run, and again after shutdown.
	 */
	public static EnterpriseGatewayRuleManager getInstance() {
		return instance;
	}

	public boolean isConfigFileAvailable() {

		return enterpriseGatewayRuleSet.isConfigFileAvailable();

	}

	/**
	 * Creates a single instance of a rule. This method internally calls the
	 * ruleset implementation to read the input idata and populate the
	 * collections in the ruleset class.
	 * 
	 * @param pipeline
	 * @throws ValidationException
	 * @throws IOException
	 * @throws CloneNotSupportedException
	 */
	public void addRule(IData pipeline) throws ValidationException, IOException, CloneNotSupportedException {

		IDataMap ruleMap = new IDataMap(pipeline);
		try{
			String ruleName = ruleMap.getAsString("ruleName");			
			// The name is validated, including the duplicate check, before the rule set is
			// touched, so a rejected name leaves the rules unchanged.
			validateRuleName("ruleName", ruleName);			
			enterpriseGatewayRuleSet.addRule(pipeline);	
			EnterpriseGatewayUtil.doSecurityLogging("307", "SUCCESS", new Object[]{ruleName} );
		}catch(ValidationException ex){
			EnterpriseGatewayUtil.doSecurityLogging("308", "FAILURE", new Object[]{ex.getLocalizedMessage()});
			throw ex;
		}catch(IOException e){
			EnterpriseGatewayUtil.doSecurityLogging("308", "FAILURE", new Object[]{e.getLocalizedMessage()});
			throw e;
		}
	}

	/**
	 * Updates an existing rule from the pipeline and logs the outcome.
	 * 
	 * @param pipeline
	 * @throws IOException 
	 * @throws ValidationException 
	 * @throws CloneNotSupportedException 
	 */
	public void updateRule(IData pipeline) throws IOException, ValidationException, CloneNotSupportedException {
		try {
			IDataMap ruleMap = new IDataMap(pipeline);
			String ruleName = ruleMap.getAsString("ruleName");				
			// Unlike addRule, the name is not validated here; only ValidationException gets a
			// failure log entry, and IOException passes through unlogged.
			enterpriseGatewayRuleSet.updateRule(pipeline);
			EnterpriseGatewayUtil.doSecurityLogging("309", "SUCCESS", new Object[] {ruleName});
		} catch (ValidationException e) {
			EnterpriseGatewayUtil.doSecurityLogging("310", "FAILURE", new Object[]{e.getLocalizedMessage()});
			throw e;
		}
	}

	
	/**
	 * This method is used to save the denial of service threshold global and
	 * individual IP limits. If saving fails, the previous rule set state is
	 * restored.
	 * 
	 * @param pipeline
	 * <br/>
	 *            Input: The IDATA contains limitBy and the DoS threshold
	 *            values
	 * 
	 * @throws ValidationException 
	 * @throws IOException 
	 */
	public void saveDOS(IData pipeline) throws ValidationException, IOException {

		IData currentState = null;
		String limitBy = IDataUtil.getString(pipeline.getCursor(),
				"limitBy");
		try {

			// The snapshot is taken before setDOS so that either failure branch can put the rule
			// set back to its prior state with setIData.
			currentState = enterpriseGatewayRuleSet.getIData();
			
			enterpriseGatewayRuleSet.setDOS(pipeline);

			// limitBy is read before the try and compared with equals, so a missing limitBy throws
			// NullPointerException here after setDOS has run; that exception is not caught, so
			// neither logging nor the rollback below happens for it.
			if (limitBy.equals("GLOBALIP")) {
				EnterpriseGatewayUtil.doSecurityLogging(
						"327",
						"SUCCESS",
						new Object[] {});
			} else {
				EnterpriseGatewayUtil.doSecurityLogging(
						"331",
						"SUCCESS",
						new Object[] {});
			}
		} catch (ValidationException ex) {
			if (limitBy.equals("GLOBALIP")) {
				EnterpriseGatewayUtil.doSecurityLogging(
						"328",
						"FAILURE",
						new Object[] { ex
								.getLocalizedMessage() });
			} else {
				EnterpriseGatewayUtil
						.doSecurityLogging(
								"332",
								"FAILURE",
								new Object[] { ex
										.getLocalizedMessage() });
			}
			// Restore runs after logging and before rethrow, so the caller sees the original
			// exception while the rule set holds the snapshot again.
			enterpriseGatewayRuleSet.setIData(currentState);
			throw ex;
		} catch (IOException e) {
			if (limitBy.equals("GLOBALIP")) {
				
				EnterpriseGatewayUtil.doSecurityLogging(
						"328",
						"FAILURE",
						new Object[] { e
								.getLocalizedMessage() });
			} else {
				EnterpriseGatewayUtil
						.doSecurityLogging(
								"332",
								"FAILURE",
								new Object[] { e
										.getLocalizedMessage() });
			}
			enterpriseGatewayRuleSet.setIData(currentState);
			throw e;
		}

	}

	/**
	 * This method gets the details of the requested rule. The fields of the
	 * rule's filters are copied into the returned document and the filter list
	 * itself is removed.
	 * 
	 * @param pipeline
	 * <br/>
	 *            Input: Contains the rule name and the rule type.
	 * @throws CloneNotSupportedException 
	 * 
	 */
	public IData getRuleByName(IData pipeline) throws ValidationException, CloneNotSupportedException {
		IDataMap ruleMap = new IDataMap(pipeline);
		EnterpriseGatewayRule rule = enterpriseGatewayRuleSet.getRuleByName(
				ruleMap.getAsString("rule"),
				ruleMap.getAsString("ruleType"));
		// getRuleByName's result is used without a null check, so a rule that cannot be found
		// fails here unless the rule set throws first.
		IData rulePipeLine = rule.getIData();
		IDataCursor cursor = rulePipeLine.getCursor();

		IData[] filters = IDataUtil.getIDataArray(cursor,
				"Filters");
		// Each filter's fields are copied flat onto the rule document, so a filter key equal to a
		// rule key, or to a key from an earlier filter, replaces that value. A rule with no
		// Filters array makes this loop throw NullPointerException.
		for (IData iData : filters) {
			IDataUtil.copy(iData, rulePipeLine);
		}
		IDataUtil.remove(cursor, "Filters");
		cursor.destroy();
		return rulePipeLine;
	}

	/**
	 * This method is used to get the DoS threshold values for the requested
	 * limitBy.
	 * 
	 * @param limitBy
	 * <br/>
	 *            Input: GlobalIP/IP
	 * 
	 */
	public IData getDOS(String limitBy) {
		DenialOfServiceFilter dos = null;
		IData dosDetails = IDataFactory.create();
		String errorMessage = null;
		List<EnterpriseGatewayRule> dosRules = enterpriseGatewayRuleSet
				.getDosRules();
		// limitBy is matched here ignoring case, unlike saveDOS, which compares with equals. Any
		// other value leaves dos null, so an empty document is returned.
		if (limitBy.equalsIgnoreCase("GLOBALIP")) {
			// The global DoS rule is taken from index 0 and the per-IP rule from index 1 of
			// getDosRules; this relies on the rule set keeping that order, and a shorter list
			// throws IndexOutOfBoundsException.
			EnterpriseGatewayRule globalDosRule = dosRules.get(0);
			dos = (DenialOfServiceFilter) globalDosRule
					.getFilter("DoSFilter");
			errorMessage = globalDosRule.getErrorMessage();
		} else if (limitBy.equalsIgnoreCase("IP")) {
			EnterpriseGatewayRule IPDosRule = dosRules.get(1);
			dos = (DenialOfServiceFilter) IPDosRule
					.getFilter("DoSFilter");
			errorMessage = IPDosRule.getErrorMessage();
		}
		if (null != dos) {
			// A filter with no limitBy of its own takes the requested value, and this writes it
			// into the stored filter object, not only into the returned copy.
			if (null == dos.getLimitBy()) {
				dos.setLimitBy(limitBy);
			}
			ValuesEmulator.put(dosDetails,
					"customErrorMessage", errorMessage);
			// customErrorMessage is put first and the filter fields are appended after it, so the
			// result carries both in one flat document.
			IDataUtil.append(dos.getIData(), dosDetails);
		}

		return dosDetails;
	}

	/**
	 * This is used to get the list of rules that has been configured. The
	 * rules from the rule set are copied into the given pipeline.
	 */
	public void getRules(IData pipeline) {
		IDataUtil.copy(enterpriseGatewayRuleSet.getRules(), pipeline);
	}

	/**
	 * This method is used to activate or deactivate the rule. When the rule is
	 * deactivated, its alert processors are removed.
	 * 
	 * @param ruleType
	 * <br/>
	 *            Input: Type of the rule
	 * @param ruleName
	 * <br/>
	 *            Input: Rule Name
	 * @return whether the rule is now enabled
	 * @throws CloneNotSupportedException 
	 */
	public Boolean enableDisableRule(String ruleType, String ruleName) throws ValidationException, IOException, CloneNotSupportedException {
		Boolean enableDisableRule = enterpriseGatewayRuleSet.enableDisableRule(
				ruleType, ruleName);
		// Alert processors are removed only when the rule ends up disabled; enabling does not
		// register them again here.
		if (!enableDisableRule) {
			EnterpriseGatewayAlertProcessor.getInstance()
					.removeRuleAlertsProcessor(ruleName);
		}
		return enableDisableRule;
	}

	/**
	 * This method deletes the rule and removes its alert processors.
	 * 
	 * @param ruleType
	 * <br/>
	 *            Input: The rule type is used to distinguish between various
	 *            rules.
	 * @param ruleName
	 * <br/>
	 *            Input: The name of the rule that user selected for deleting.
	 * @throws CloneNotSupportedException 
	 */
	public void deleteRule(String ruleType, String ruleName) throws ValidationException, IOException, CloneNotSupportedException {
		try {
			// Alert processors are removed before the rule is deleted, so if deleteRule fails the
			// rule remains but its alert processors are already gone.
			EnterpriseGatewayAlertProcessor.getInstance()
					.removeRuleAlertsProcessor(ruleName);
			enterpriseGatewayRuleSet.deleteRule(ruleType, ruleName);
			EnterpriseGatewayUtil.doSecurityLogging("311", "SUCCESS", new Object[] {ruleName});
		} catch (IOException e) {
			EnterpriseGatewayUtil.doSecurityLogging("312", "FAILURE", new Object[]{e.getLocalizedMessage()});
			throw e;
		}
	}

	/**
	 * This method is called when the user prioritizes some rules upon the other
	 * rules.
	 * 
	 * @param ruleType
	 * @param ruleName
	 * @throws CloneNotSupportedException 
	 */
	public void moveUp(String ruleType, String ruleName)
			throws IOException, ValidationException, CloneNotSupportedException {

		enterpriseGatewayRuleSet.moveUp(ruleType, ruleName);
	}

	/**
	 * This method is used to get the priority number of a specified rule type
	 * and rule name.
	 * 
	 * @param ruleType
	 * @param ruleName
	 * @throws CloneNotSupportedException 
	 */
	public int getRulePriority(String ruleType, String ruleName) throws IOException, ValidationException, CloneNotSupportedException {
		return enterpriseGatewayRuleSet.getRulePriority(ruleType, ruleName);
	}

	/**
	 * This method is called when the user decreases the rule priority.
	 * 
	 * @param ruleType
	 * @param ruleName
	 */
	public void moveDown(String ruleType, String ruleName) throws ValidationException, IOException, CloneNotSupportedException {
		enterpriseGatewayRuleSet.moveDown(ruleType, ruleName);
	}
	
	/**
	 * Adds an alert option to the rule set.
	 * 
	 * @throws IOException 
	 * @throws ValidationException 
	 * @throws CloneNotSupportedException 
	 */
	public String addAlertOption(IData iData) throws ValidationException, IOException, CloneNotSupportedException {
		return enterpriseGatewayRuleSet.addAlertOption(iData);
	}

	/**
	 * Gets the alert options of a rule, falling back to the default ones.
	 * 
	 * @throws CloneNotSupportedException 
	 */
	public List<EnterpriseGatewayAlertOption> getAlertOption(String ruleName, String ruleType) throws ValidationException, CloneNotSupportedException {

		EnterpriseGatewayRule rule = enterpriseGatewayRuleSet.getRuleByName(ruleName, ruleType);
		List<EnterpriseGatewayAlertOption> alertOptions = rule.getAlertOption();
		// Returns default Alert Options
		if(null == alertOptions || alertOptions.isEmpty()) {			
			alertOptions = enterpriseGatewayRuleSet.getDefaultAlertOption();
		}
		return alertOptions;
	}
	
	/**
	 * Gets the default alert options merged into one document.
	 * 
	 * @throws CloneNotSupportedException 
	 */
	public IData getDefaultAlertOption() throws CloneNotSupportedException {
		List<EnterpriseGatewayAlertOption> defaultAlertOptions = enterpriseGatewayRuleSet.getDefaultAlertOption();
		
		IData iData = getMergedIData(defaultAlertOptions);
		
		// getMergedIData returns null for a null or empty list, so callers always receive a
		// document, possibly empty.
		if(null == iData) {
			iData = IDataFactory.create() ;
		}
		return iData;
	}
	
	/**
	 * Gets the alert options of a rule merged into one document.
	 * 
	 * @throws CloneNotSupportedException 
	 */
	public IData getCustomAlertOption(String ruleName, String ruleType) throws ValidationException, CloneNotSupportedException {

		EnterpriseGatewayRule rule = enterpriseGatewayRuleSet.getRuleByName(ruleName, ruleType);
		List<EnterpriseGatewayAlertOption> alertOptions = rule.getAlertOption();
		// Returns Custom Alert Option details
		IData iData = getMergedIData(alertOptions);
		if(null == iData){
			iData = IDataFactory.create();
		}
		
		return iData;
	}

	/**
	 * Merges the alert options into the first one's document, joining their
	 * alert types with commas. Returns null for a null or empty list.
	 */
	public IData getMergedIData(List<EnterpriseGatewayAlertOption> alertOptions) {
		IData iData = null;
		if(null != alertOptions && !alertOptions.isEmpty()) {
			// The merge writes into the first option's own document, not into a new one. For
			// alertType values "email", "sms" and "snmp" the result holds "email,sms,snmp", and
			// other keys keep whatever IDataUtil.merge leaves after each later option is merged
			// in.
			iData = alertOptions.get(0).getIData();
			// A first option with no alertType makes the StringBuilder constructor throw
			// NullPointerException; a missing alertType on a later option is appended as "null".
			StringBuilder alertType = new StringBuilder(IDataUtil
					.getString(iData.getCursor(), "alertType"));
			for (int i = 1; i < alertOptions.size(); i++) {
				alertType.append(",");
				
				alertType.append(IDataUtil
						.getString(
								alertOptions.get(i).getIData().getCursor(),
								"alertType"));
				
				IDataUtil
						.merge(alertOptions.get(i).getIData(),
								iData);
			}
			// Resets the Alert Type to include all the Alert Type list
			IDataUtil.put(iData.getCursor(),
					"alertType",
					alertType.toString());
		}
		return iData;
	}
	
	
	/**
	 * Replaces the rule set with the given pipeline.
	 * 
	 * @param pipeLine
	 * @throws IOException 
	 * @throws ValidationException 
	 */
	public void importRuleSet(IData pipeLine) throws ValidationException, IOException {
		
		// Replaces the whole rule set without the snapshot and restore that saveDOS uses.
		enterpriseGatewayRuleSet.setIData(pipeLine);
		
	}
	
	/**
	 * Copies the current rule set into the given pipeline.
	 * 
	 * @param pipeLine
	 * @throws IOException 
	 * @throws ValidationException 
	 */
	public void exportRuleSet(IData pipeLine) throws ValidationException, IOException {
		
		IData iData = enterpriseGatewayRuleSet.getIData() ;
		
		IDataUtil.copy(iData, pipeLine);
	}

	/**
	 * This method checks Special characters (values assigned to regExp), Null
	 * values, Empty strings and Maximum length of strings that are allowed for
	 * Rule Name, and rejects names of rules that already exist.
	 * 
	 * @param paramKey
	 * @param ruleName
	 * @throws ValidationException
	 */
	private void validateRuleName(String paramKey, String ruleName) throws ValidationException {

		validateName(paramKey, ruleName);

		// A temporary rule carrying only the name is built so isDuplicateRule can compare against
		// existing rules.
		EnterpriseGatewayRule tempRule = new EnterpriseGatewayRule(ruleName);
		if (enterpriseGatewayRuleSet.isDuplicateRule(tempRule)) {
			throw new ValidationException(
					EnterpriseGatewayExceptionBundle.class,
					EnterpriseGatewayExceptionBundle.DUPLICATE_RULE_NAME, "", new Object[] {ruleName});
		}
	}

	/**
	 * Only the reference is cleared; the rule set singleton and DoS handler state stay as they
	 * were. The next initializeOffline call initializes them again.
	 */
	public static void shutdown() {
		instance = null;
	}

	public EnterpriseGatewayRuleSet getEnterpriseGatewayRuleSet() {
		return this.enterpriseGatewayRuleSet;
	}
	
	   public void updateMobileDeviceTypes(IData pipeline) throws Exception {
		   
		   String deviceTypes= "";
	       try {
	           IDataMap iDataMap = new IDataMap(pipeline);
	           deviceTypes = iDataMap.getAsString("mobileAppDeviceTypes");
	           // Entries are split on LF or CRLF line breaks. A missing mobileAppDeviceTypes value
	           // throws NullPointerException, which is logged as a failure with an empty device
	           // list because deviceTypes is assigned null before split.
	           String[] deviceTypeList = deviceTypes.split("\\r?\\n");
	           List<String> list = getAsList(deviceTypeList, "deviceType");
	           enterpriseGatewayRuleSet.updateMobileDeviceTypes(list);
	  		   EnterpriseGatewayUtil.doSecurityLogging("317", "SUCCESS", new Object[] {deviceTypes});
	       } 
	       catch(Exception e){
	  			EnterpriseGatewayUtil.doSecurityLogging("318", "FAILURE",
	  					new Object[] {deviceTypes,e.getLocalizedMessage()});
	  			throw e;	  							
	  		}
	    }

	   
	    public String[] listMobileDeviceTypes() {
	        List<String> list = enterpriseGatewayRuleSet.getMobileDeviceTypes();
	        
	        if(null != list)
	        	return list.toArray(new String[list.size()]);
	        
	        return new String[0];
	    }
	    
	    
	    public String getMobileDeviceTypes() {
	    	List<String> list = enterpriseGatewayRuleSet.getMobileDeviceTypes();
	    	String deviceTypeStr = "";
	    		    	
	    	if(null != list){
	    		deviceTypeStr = convertListToString(list);  		
	    	}
	        return deviceTypeStr;
	    }	    
	    
	    
	    public void updateMobileApplications(IData pipeline) throws Exception {
	    	
	    	 String mobileApplications = "";
		       try {
		           IDataMap iDataMap = new IDataMap(pipeline);	           
		           mobileApplications = iDataMap.getAsString("mobileApplications");
		           String[] mobileAppList = mobileApplications.split("\\r?\\n");
		           List<String> list = getAsList(mobileAppList, "applicationName");
		           enterpriseGatewayRuleSet.updateMobileApplications(list);
		  		   EnterpriseGatewayUtil.doSecurityLogging("319", "SUCCESS", new Object[] {mobileApplications});
		       } 
		       catch(Exception e){
		  			EnterpriseGatewayUtil.doSecurityLogging("320", "FAILURE",
		  					new Object[] {mobileApplications,e.getLocalizedMessage()});
		  			throw e;	  							
		  		}
	    }

	    public List<String> getAsList(String[] strArray, String entryName) throws ValidationException {
	    	List<String> list = new ArrayList<String>();
			if (strArray != null) {
				for (String app : strArray) { 					
					app = app.trim();
					// Blank lines are skipped, and each kept entry is trimmed, validated, then
					// added once; a repeat is dropped without error, keeping first-seen order.
					if (app.length() != 0) { // ignore empty entries
					   // A single invalid entry throws and aborts the whole update, so nothing is
					   // stored.
					   validateName(entryName, app);	
					   if(!list.contains(app))	
						list.add(app);
					}				
				}
			}
			return list;
		}	    
	    
	    public String[] listMobileApplications() {
	        List<String> list = enterpriseGatewayRuleSet.getMobileAppications();
	        if(null != list)
	        	return list.toArray(new String[list.size()]);
	        
	        return new String[0];
	    }
	    
	    public String getMobileApplications() {
	    	List<String> list = enterpriseGatewayRuleSet.getMobileAppications();
	    	String deviceTypeStr = "";
	    	
	    	if(null != list)
	    		deviceTypeStr = convertListToString(list);  		
	    	
	        return deviceTypeStr;
	    }	    
	    
	    private static String convertListToString(List<String> list){
	       	StringBuffer sb = new StringBuffer();
	    	int size = list.size();
	    	String newLineChar = "\n";
	    	// Entries are joined with "\n" and no trailing break, e.g. ["a","b"] becomes "a\nb",
	    	// which the update methods split back into the same list.
	    	for(int i=0;i<size; i++){
	    		if(i==size-1){
	    			newLineChar = "";
	    		}
	    		sb.append(list.get(i).trim()).append(newLineChar);
	    	}    	   	
	    	return sb.toString();
	    }
	    
	    private void validateName(String key,String name) throws ValidationException {
	  	  				
			ValidationsUtil.validateForNullAndEmpty(key, name);
	        // The regExp alternatives and the displayed character list name the same set, so the
	        // message shown to the user matches what is rejected.
	        ValidationsUtil.validateForSpecialChars(key,
	        										name,
	        										regExp,
	        										"(blank space) ? ~ ` ! @ # $ % ^ & * ( ) - + = { } | [ ] \\ : \" ; ' < > , /");
	        // Names longer than 255 characters are rejected after the null, empty and character
	        // checks.
	        ValidationsUtil.validateForLength(key, name, 255);
	    }

		public void resetEnterpriseGateway() throws ValidationException, IOException {
			
			// Replaces the rule set with an empty document; what that means for the defaults
			// depends on the rule set.
			enterpriseGatewayRuleSet.setIData(IDataFactory.create());
	  	  
		}
     
	    public boolean isDefaultConfig(){
	    	return enterpriseGatewayRuleSet.isDefault();
	    }	
	    
	
}
