/*
 * Holds one gateway rule's settings: its request type, custom directives, resource paths, action,
 * error message, alert options and an ordered list of filters. It loads them from and saves them
 * to IData. For each request, processRule first checks that the rule is enabled. It then matches
 * the first URL segment against the rule's request type and the rest of the URL against the
 * resource-path pattern, and passes each enabled filter to a processor built for it. The compiled
 * resourcePathPattern is derived from resourcePath only inside setIData, so code that sets the
 * path in another way must keep the two in step. clone builds a new rule through the setters and
 * copies the alert options and filters one by one.
 */
package com.zallador.is.enterprisegateway.framework;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertOption;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertOptionFactory;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertProcessor;
import com.zallador.is.enterprisegateway.filters.AntiVirusScanFilter;
import com.zallador.is.enterprisegateway.filters.CustomFilter;
import com.zallador.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.zallador.is.enterprisegateway.filters.MessageSizeFilter;
import com.zallador.is.enterprisegateway.filters.MobileAppFilter;
import com.zallador.is.enterprisegateway.filters.OAuthFilter;
import com.zallador.is.enterprisegateway.filters.SqlInjectionFilter;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.HTTPMessages;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Enterprise Gateway Rule object contains its metadata requestType,
 * resourcePath, etc. It also encapsulates all EnterpriseGatewayFilter objects
 * with it.
 * 
 * 
 */
public class EnterpriseGatewayRule implements Cloneable {

    private String name;
    private String description;
    /**
     * Order matters: processRule and getIData walk this list from first to last, so filters run
     * and are saved in the order they were added.
     */
    private List<EnterpriseGatewayFilter> filters = new ArrayList<EnterpriseGatewayFilter>();
    private boolean isEnabled;
    private String requestType;
    private String customDirectives;
    private String resourcePath;
    private Pattern resourcePathPattern;
    /**
     * Starts as "NONE". In processRule only the exact value "DENY" makes a rule with no enabled
     * filters reject the request.
     */
    private String action = "NONE";
    private String errorMessage;
    /**
     * Stays null until setIData or setAlertOption supplies a list; getIData writes an
     * "alertOption" entry only when this list is non-null and non-empty.
     */
    private List<EnterpriseGatewayAlertOption> alertOptions = null;

    /**
     * These directive names are read from server configuration once, when the class loads, with
     * the given defaults. isRuleApplyForRequestType compares them with the URL text before the
     * first "/".
     */
    private static final String INVOKE_DIRECTIVE = Config.getProperty("invoke", "watt.server.invokeDirective");
    private static final String SOAP_DIRECTIVE = Config.getProperty("soap", "watt.server.SOAP.directive");
    private static final String REST_DIRECTIVE = Config.getProperty("rest", "watt.server.RESTDirective");
    /**
     * Fixed directive that isRuleApplyForRequestType treats as a SOAP request alongside the
     * configured SOAP directive.
     */
    private static final String WS_DIRECTIVE = "ws";
    
    public EnterpriseGatewayRule() {

    }

    public EnterpriseGatewayRule(String name) {
        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description
     *            the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the filters
     */
    public List<EnterpriseGatewayFilter> getFilters() {
        return filters;
    }

    /**
     * @param filters
     *            the filters to set
     */
    public void setFilters(List<EnterpriseGatewayFilter> filters) {
        this.filters = filters;
    }

    /**
     * @return the requestType
     */
    public String getRequestType() {
        return requestType;
    }

    /**
     * @param requestType
     *            the requestType to set
     */
    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
    
    /**
     * @return the customDirectives
     */
    public String getCustomDirectives() {
        return customDirectives;
    }

    /**
     * @param customDirectives
     *            the customDirectives to set
     */
    public void setCustomDirectives(String customDirectives) {
        // An empty value is stored as null. Otherwise the value is stored one trimmed directive
        // per line, joined by "\n", which is the form isRuleApplyForRequestType splits and matches
        // exactly.
        this.customDirectives = Strings.isEmpty(customDirectives) ? null:normalizeResourcePath(customDirectives);
    }

    /**
     * @return the resourcePath
     */
    public String getResourcePath() {
        return resourcePath;
    }

    /**
     * @return the resourcePathPattern
     */
    public Pattern getResourcePathPattern() {
        return resourcePathPattern;
    }

    /**
     * @param resourcePath
     *            the resourcePath to set
     */
    public void setResourcePath(String resourcePath) {
    	// Only the text is stored here and resourcePathPattern is not rebuilt; setIData compiles
    	// the pattern itself right after calling this.
    	this.resourcePath = normalizeResourcePath(resourcePath);
    }

    /**
     * Creates copy of the instance
     * @throws CloneNotSupportedException
     */
    public EnterpriseGatewayRule clone() throws CloneNotSupportedException{
   		super.clone();
    	// The copy is built by hand through the setters rather than from the object returned
    	// above.
    	EnterpriseGatewayRule rule = new EnterpriseGatewayRule();
   		rule.setAction(action);
   		// Each alert option is cloned so the copy owns its own list; a null list stays null on the
   		// copy.
   		if(null != getAlertOption()){
   			List<EnterpriseGatewayAlertOption> clones = new ArrayList<EnterpriseGatewayAlertOption>();
   			for (EnterpriseGatewayAlertOption alert : getAlertOption()) {
   				clones.add(alert.clone());
   			}
   			rule.setAlertOption(clones);
   		}
   		rule.setDescription(getDescription());
   		rule.setEnabled(isEnabled());
   		rule.setErrorMessage(getErrorMessage());
   		rule.setName(getName());
   		rule.setRequestType(getRequestType());
   		rule.setCustomDirectives(getCustomDirectives());
   		// The path is already normalized, so normalizing it again leaves it unchanged; the
   		// compiled Pattern is immutable and can be shared by both rules.
   		rule.setResourcePath(getResourcePath());
   		rule.setResourcePathPattern(resourcePathPattern);
   		// Each filter is cloned through its concrete type and appended in the same order. A filter
   		// of a type not tested here is not carried over to the copy.
   		for (EnterpriseGatewayFilter filter : this.filters) {
   			if(filter instanceof OAuthFilter){
   				rule.filters.add(((OAuthFilter)filter).clone());
   				continue;
   			}else if(filter instanceof MessageSizeFilter){
   				rule.filters.add(((MessageSizeFilter)filter).clone());
   				continue;
   			}else if(filter instanceof MobileAppFilter){
   				rule.filters.add(((MobileAppFilter)filter).clone());
   				continue;
   			}else if(filter instanceof DenialOfServiceFilter){
   				rule.filters.add(((DenialOfServiceFilter)filter).clone());
   				continue;
   			}else if(filter instanceof SqlInjectionFilter){
   				rule.filters.add(((SqlInjectionFilter)filter).clone());
   				continue;
   			}else if(filter instanceof AntiVirusScanFilter){
   				rule.filters.add(((AntiVirusScanFilter)filter).clone());
   				continue;
   			}else if(filter instanceof CustomFilter){
   				rule.filters.add(((CustomFilter)filter).clone());
   			}
  		}
   		return rule;
   }

    private String normalizeResourcePath(String resourcePath) {
        if(Strings.isBlank(resourcePath)) {
            return null;
        }
        resourcePath = resourcePath.trim();
        String[] lines = resourcePath.split("\\r?\\n");
        if (lines == null || lines.length == 0) {
            return resourcePath;
        } else {
            StringBuilder retval = new StringBuilder();
            for (int i = 0; i < lines.length; i++)
                if (!Strings.isBlank(lines[i])) {
                	retval.append(lines[i].trim()).append('\n');
                }
            // Removes the trailing '\n' added after the last kept line.
            if (retval.length()>0) retval.deleteCharAt(retval.length()-1);
            return retval.toString();
        }
    }

    private void setResourcePathPattern(Pattern pattern){
        this.resourcePathPattern = pattern;
    }
    
    /**
     * @return the action
     */
    public String getAction() {
        return action;
    }

    /**
     * @return isEnabled
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * @param isEnabled
     *            boolean
     */

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
     * @param action
     *            the action to set
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * @return the errorMessage
     */
    public String getErrorMessage() {
        // A null or whitespace-only message falls back to a client message from HTTPMessages, so
        // callers always get some text back.
        if (errorMessage != null && errorMessage.trim().length() != 0) {
            return errorMessage;
        }
        return HTTPMessages.getClientMessage("13");
    }

    /**
     * @param errorMessage
     *            the errorMessage to set
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Adds the filter
     * @param filter EnterpriseGatewayFilter instance
     * @return true if the filter was added else false 
     */
    public boolean addFilter(EnterpriseGatewayFilter filter) {
        // Duplicates are allowed and the filter is appended to the end, so it runs after the
        // existing filters.
        return filters.add(filter);
    }

    /**
     * Removes the given filter
     * @param filter EnterpriseGatewayFilter instance
     * @return true if the filter was removed else false 
     */
    public boolean removeFilter(EnterpriseGatewayFilter filter) {
        // Removes only the first element that equals the given filter, using the filter's equals.
        return filters.remove(filter);
    }

    /**
     * Passes the request onto the filter processor for enabled filters
     * @throws EnterpriseGatewayException
     */
    public void processRule(HTTPState httpState, EnterpriseGatewayAlert alertConfig, HttpHeader internalRequestHeader) throws EnterpriseGatewayException
    {
        // A disabled rule returns at once: it logs nothing, raises no alert and runs no filter.
        if(!isEnabled()){
            return;
        }
 
        if (JournalLogger.isLogEnabled(149, 5)){
            JournalLogger.logDebugPlus(3, 149, new Object[] { name });
        }
        
        String requestURL = httpState.getReqUrl();
        
        // Nothing below runs unless the request's directive and path match this rule.
        if (isRuleApplyForRequestType(requestURL)) {
            // A matching rule with no enabled filter is logged as an error, written to the
            // security audit log when that log is on, and reported as an alert. The request is
            // rejected only when the action is "DENY"; otherwise the loop below finds nothing to
            // run.
            if (isEmptyRule()) {
                JournalLogger.logError(6, 149, new Object[] { this.getName() });

                if (AuditLogManager.isSecurityLogEnabled()) {
                    AuditLogManager.securityLog("ENTERPRISE GATEWAY", "314", "FAILURE",
                        new Object[] { this.getName(), alertConfig.getReqIP(), alertConfig.getReqURL(), alertConfig.getReqTime() });
                }
                
                try {
                    // A clone failure while queuing the alert is only logged, so it never stops
                    // request handling.
                    EnterpriseGatewayAlertProcessor.getInstance().addAlert(alertConfig);
                } catch (CloneNotSupportedException ex) {
                    Server.logError(ex);
                }
        
                if ("DENY".equals(getAction()))
                    throw new EnterpriseGatewayException(getErrorMessage());
            }
             
	        // A new processor is created for each enabled filter. An exception thrown by one
	        // filter leaves the later filters unrun.
	        EnterpriseGatewayFilterProcessor processor = null;
	        for (EnterpriseGatewayFilter filter : filters)
	        {
	            if (filter.isEnabled())
	            {
	                processor = EnterpriseGatewayFilterFactory.createFilterProcessorObject(filter);
	                processor.processFilter(httpState, filter, alertConfig, internalRequestHeader);
	            }
	        }
        }
    }
    
    /**
     * Checks whether the rule has no enabled filters.
     * @return true if no filter of the rule is enabled
     */
    private boolean isEmptyRule() {
        for (EnterpriseGatewayFilter filter : filters) {
            if (filter.isEnabled()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Checks whether the http request type matches the rule type criteria or not.
     * @param requestURL - request url
     * @return true if the rule applies to the request
     */
    private boolean isRuleApplyForRequestType(String requestURL) {
        // "ALL" applies the rule to every request without looking at the directive or the resource
        // path.
        if ("ALL".equals(requestType)) {
            return true;
        }

        String directive = "";
        String serviceUrl = "";

        // Splits at the first "/": "rest/pub/orders" gives directive "rest" and serviceUrl
        // "pub/orders". A URL with no "/" keeps both empty.
        if (requestURL != null && requestURL.indexOf("/") != -1) {
            directive = (requestURL == null || requestURL.length() == 0) ? directive : requestURL.substring(0, requestURL.indexOf("/"));
            serviceUrl = requestURL.substring(requestURL.indexOf("/") + 1);
        }
        // Only the configured invoke directive is compared ignoring case; all other directives
        // must match exactly. For "CUSTOM", the directive must equal one whole line of
        // customDirectives.
        if ((("invoke".equals(directive) || INVOKE_DIRECTIVE.equalsIgnoreCase(directive)) && "INVOKE".equals(requestType))
            || (("rest".equals(directive)|| REST_DIRECTIVE.equals(directive)) && "REST".equals(requestType))
            || (("soap".equals(directive)|| SOAP_DIRECTIVE.equals(directive)) && "SOAP".equals(requestType))
            || ((WS_DIRECTIVE.equals( directive)) && "SOAP".equals(requestType))
            ||  ("CUSTOM".equals(requestType) && (customDirectives != null) && 
                (Arrays.asList(customDirectives.split("\n")).contains(directive)))) {
        		// Reached only when the directive matched the request type; the final answer comes
        		// from matching the service URL against the stored path and its compiled pattern.
        		return EnterpriseGatewayUtil.isPatternMatches(serviceUrl, getResourcePath(), getResourcePathPattern());
            }
        return false;
    }

    /**
     * Filters read here are appended to the current list rather than replacing it.
     */
    public void setIData(IData idata) throws ValidationException {
        IDataMap ruleMap = new IDataMap(idata);
        this.setName(ruleMap.getAsString("ruleName"));
        this.setDescription(ruleMap.getAsString("ruleDescription"));
        this.setEnabled(ruleMap.getAsBoolean("isRuleEnabled"));
        this.setRequestType(ruleMap.getAsString("requestType"));
        // Passed through the normalization in setCustomDirectives, so each line is
        // trimmed and blank lines are dropped.
        this.setCustomDirectives(ruleMap.getAsString("customDirectives"));
        this.setResourcePath(ruleMap.getAsString("resourcePath"));
        // Must follow setResourcePath so that the pattern is compiled from the normalized path
        // text.
        this.setResourcePathPattern(getPattern(getResourcePath()));
        this.setAction(ruleMap.getAsString("action"));

        // A blank custom message is replaced by the server's client message, so getIData later
        // saves that text as "customErrorMessage".
        String errMsg = ruleMap.getAsString("customErrorMessage");
        if (errMsg != null && errMsg.trim().length() != 0) {
            setErrorMessage(errMsg);
        } else {
            setErrorMessage(HTTPMessages.getClientMessage("13"));
        }

        IData[] filtersData = ruleMap.getAsIDataArray("Filters");
        EnterpriseGatewayFilter filter = null;
        if (null != filtersData) {
            for (IData filterData : filtersData) {
                String filterName = IDataUtil.getString(filterData.getCursor(), "filterName");
                // Filter names the factory does not recognise yield null and are skipped without
                // error.
                filter = EnterpriseGatewayFilterFactory.createFilterObject(filterName, this);
                if (null != filter) {
                    filter.setIData(filterData);
                    filters.add(filter);
                }
            }
        }
        this.alertOptions = EnterpriseGatewayAlertOptionFactory.createAlertOption(ruleMap.getAsIData("alertOption"));
    }

    /**
     * Turns each non-blank line into a regex alternative: dots are escaped first and "*" then
     * becomes ".*", so "pub.*\norders" becomes "pub\..*|orders". Reversing the two steps would
     * escape the dot inside ".*". Other regex characters pass through unchanged. The result is
     * matched ignoring case, and an invalid expression is rethrown as ValidationException.
     */
    private static Pattern getPattern(String resourcePathText) throws ValidationException{
    	
    	if (Strings.isBlank(resourcePathText)) {
			return null;
		}
		
        String[] resourvcePathList = resourcePathText.split("\\r?\\n");
        if(resourvcePathList == null || resourvcePathList.length == 0) {
            return null;
        } else {
            StringBuilder resourcePathPattern = new StringBuilder();
            for (int i = 0; i < resourvcePathList.length; i++) {
            	String localResourcePath = resourvcePathList[i];
            	if (!Strings.isBlank(localResourcePath)) {
            		if(localResourcePath.indexOf('.')>-1)
            			localResourcePath = localResourcePath.replace(".","\\.");
            		if(localResourcePath.indexOf('*')>-1)
            			localResourcePath = localResourcePath.replace("*",".*");
					
					resourcePathPattern.append(localResourcePath).append('|');
				}
            }
            if (resourcePathPattern.length()>0) 
            	resourcePathPattern.deleteCharAt(resourcePathPattern.length()-1);
            try {
				return Pattern.compile(resourcePathPattern.toString(), Pattern.CASE_INSENSITIVE);
			} catch (Exception e) {
				throw new ValidationException(e);
			}
        }
    }

    /**
     * Writes the same keys that setIData reads. The message goes out through getErrorMessage, so
     * the fallback text is saved when no custom message is set, and alert options are stored as
     * one IData merged by the rule manager.
     */
    public IData getIData() {
    	IDataMap ruleMap = new IDataMap();
        ruleMap.put("ruleName", this.getName());
        ruleMap.put("ruleDescription", this.getDescription());
        ruleMap.put("isRuleEnabled", isEnabled());
        ruleMap.put("requestType", this.getRequestType());
        ruleMap.put("customDirectives", this.getCustomDirectives());
        ruleMap.put("resourcePath", this.getResourcePath());
        ruleMap.put("action", this.action);
        ruleMap.put("customErrorMessage", getErrorMessage());

        int noOfFilters = filters.size();
        IData[] filtersData = new IData[noOfFilters];
        EnterpriseGatewayFilter filter = null;
        for (int i = 0; i < noOfFilters; i++) {
            filter = filters.get(i);
            filtersData[i] = filter.getIData();
        }

        ruleMap.put("Filters", filtersData);
        
        if(null !=alertOptions && !alertOptions.isEmpty()){
            IData iData = EnterpriseGatewayRuleManager.getInstance().getMergedIData(alertOptions);
        	ruleMap.put("alertOption", iData);
        }
        return ruleMap.getIData();
    }

    @Override
    public int hashCode() {
        // Built from the name alone; a null name gives 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Two rules are equal when their names match ignoring case, or when both names are null;
        // every other field is ignored.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EnterpriseGatewayRule other = (EnterpriseGatewayRule) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equalsIgnoreCase(other.name))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "EnterpriseGatewayRule [name=" + name + "]";
    }
    
    /**
     * Returns the specific filter whose name matches with the given filter name
     * @param filterName - Name of the filter to be fetched
     * @return EnterpriseGatewayFilter object
     */
    public EnterpriseGatewayFilter getFilter(String filterName) {
        // Returns the first filter whose name equals filterName exactly, case included, or null
        // when none does.
        if (null != filters) {
            for (int i = 0; i < filters.size(); i++) {
                EnterpriseGatewayFilter enterpriseGatewayFilter = filters.get(i);
                if ((filterName.equals(enterpriseGatewayFilter.getName()))) {
                    return enterpriseGatewayFilter;
                }
            }
        }
        return null;
    }
    
    /**
     * Sets Alert Options
     * @param alertOptions
     */
    public void setAlertOption(List<EnterpriseGatewayAlertOption> alertOptions){
    	// Stores the given list as is, without copying it.
    	this.alertOptions = alertOptions;
    }
    
    /**
     * Returns Alert Options
     * @return List<EnterpriseGatewayAlertOption>
     */
    public List<EnterpriseGatewayAlertOption> getAlertOption(){
    	return alertOptions;
    }
}
