/*
 * Maps a filter name string to two things: the filter class that holds its settings, and the
 * processor that enforces it at request time. Rules call createFilterObject while loading their
 * configuration and createFilterProcessorObject for each enabled filter while handling a request.
 * A name added to one switch therefore needs a matching case in the other.
 */
package com.zallador.is.enterprisegateway.framework;

import com.zallador.is.enterprisegateway.filters.AntiVirusScanFilter;
import com.zallador.is.enterprisegateway.filters.CustomFilter;
import com.zallador.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.zallador.is.enterprisegateway.filters.JSONThreatProtectionFilter;
import com.zallador.is.enterprisegateway.filters.MessageSizeFilter;
import com.zallador.is.enterprisegateway.filters.MobileAppFilter;
import com.zallador.is.enterprisegateway.filters.OAuthFilter;
import com.zallador.is.enterprisegateway.filters.SqlInjectionFilter;
import com.zallador.is.enterprisegateway.filters.XMLThreatProtectionFilter;
import com.zallador.is.enterprisegateway.processors.AntiVirusScanFilterProcessor;
import com.zallador.is.enterprisegateway.processors.CustomFilterProcessor;
import com.zallador.is.enterprisegateway.processors.GlobalDoSFilterProcessor;
import com.zallador.is.enterprisegateway.processors.IPDoSFilterProcessor;
import com.zallador.is.enterprisegateway.processors.JSONThreatProtectionFilterProcessor;
import com.zallador.is.enterprisegateway.processors.MessageSizeFilterProcessor;
import com.zallador.is.enterprisegateway.processors.MobileAppFilterProcessor;
import com.zallador.is.enterprisegateway.processors.OAuthFilterProcessor;
import com.zallador.is.enterprisegateway.processors.SqlInjectionFilterProcessor;
import com.zallador.is.enterprisegateway.processors.XMLThreatProtectionFilterProcessor;

/**
 * This factory class provides EnterpriseGatewayFilter objects and
 * EnterpriseGatewayFilterProcessor objects. These objects are selected based on the given filter type
 * 
 */
public class EnterpriseGatewayFilterFactory {

    /**
     * Creates an EnterpriseGatewayFilter object based on the given filter
     * @param filterName - Filter Name
     * @param parentRule - Parent rule of the filter
     * @return EnterpriseGatewayFilter instance
     */
    public static EnterpriseGatewayFilter createFilterObject(String filterName, EnterpriseGatewayRule parentRule){
    	// A null name returns null before the switch, because switching on a null String throws
    	// NullPointerException.
    	if (filterName == null){
    		return null;
    	}
        // Names are compared exactly and case-sensitively. The matched name is passed to the
        // filter's constructor together with the owning rule.
        switch (filterName) {
        case "DoSFilter":
          return new DenialOfServiceFilter(filterName, parentRule);
        case "MsgSizeLimitFilter":
          return new MessageSizeFilter(filterName, parentRule);
        case "OAuthFilter":
          return new OAuthFilter(filterName, parentRule);
        case "mobileAppProtectionFilter":
          return new MobileAppFilter(filterName, parentRule);
    	case "sqlInjectionFilter":
            return new SqlInjectionFilter(filterName, parentRule);
    	case "antiVirusFilter":
            return new AntiVirusScanFilter(filterName, parentRule);
    	case "jsonThreatProtectionFilter":
            return new JSONThreatProtectionFilter(filterName, parentRule);
    	case "xmlThreatProtectionFilter":
            return new XMLThreatProtectionFilter(filterName, parentRule);
    	case "customFilter":
            return new CustomFilter(filterName, parentRule);
        // Unknown names yield null, and EnterpriseGatewayRule.setIData skips such entries instead
        // of adding them.
        default:
           return null;
        }
      }
   
    /**
     * Creates an EnterpriseGatewayFilterProcessor object based on the given filter
     * @param filter - EnterpriseGatewayFilter object
     * @return EnterpriseGatewayFilterProcessor instance
     */
    public static EnterpriseGatewayFilterProcessor createFilterProcessorObject(EnterpriseGatewayFilter filter) {
    	// The filter must be non-null. Its name, not its runtime class, selects the processor.
    	String filterName = filter.getName();
    	if (filterName == null){
    		return null;
    	}
        switch (filterName) {
        case "DoSFilter":
          // The cast assumes that any filter named "DoSFilter" is a DenialOfServiceFilter, as
          // createFilterObject builds it. The comparison is case-sensitive: "GLOBALIP" picks
          // GlobalDoSFilterProcessor, while any other value, including "globalip", picks
          // IPDoSFilterProcessor.
          String limitBy = ((DenialOfServiceFilter)filter).getLimitBy();
          if (limitBy.equals("GLOBALIP"))
        	  return GlobalDoSFilterProcessor.getInstance();
          else
        	  return IPDoSFilterProcessor.getInstance();
        case "MsgSizeLimitFilter":
          // Processors are obtained through getInstance rather than built per filter. processRule
          // later hands the filter itself to processFilter, which is how one processor applies
          // each filter's own settings.
          return MessageSizeFilterProcessor.getInstance();
        case "OAuthFilter":
          return OAuthFilterProcessor.getInstance();
        case "mobileAppProtectionFilter":
          return MobileAppFilterProcessor.getInstance();
    	case "sqlInjectionFilter":
            return SqlInjectionFilterProcessor.getInstance();
    	case "antiVirusFilter":
            return AntiVirusScanFilterProcessor.getInstance();
    	case "customFilter":
            return CustomFilterProcessor.getInstance();
        case "jsonThreatProtectionFilter":
            return JSONThreatProtectionFilterProcessor.getInstance();
        case "xmlThreatProtectionFilter":
            return XMLThreatProtectionFilterProcessor.getInstance();
    	// Unrecognized names return null.
    	default :
    		return null;
        }
    }
}
