/*
 * Presents the broker messaging connection as a connection alias whose settings live in the broker
 * transport factory and Configurator, not in fields of the alias. Reads go through
 * getBrokerSettingsAsData, which takes values from pending transport properties when Configurator
 * reports them updated, otherwise from the live factory, and masks passwords as PASSWORD_STRING.
 * Writes go through updateFromData or setBrokerSettingsFromData, which copy the same keys into a
 * fresh transport-property IData, swap a masked password back for the stored one and pass it to
 * Configurator.updateBrokerSettings. setEnabled chains a read and a write, and records the flag
 * that updateFromData later falls back on.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.control.StrategyUtil;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;

/**
 * Connection alias of type BROKER whose connection state and settings are read from and written to
 * shared broker configuration objects.
 */
public class BrokerConnectionAlias extends ConnectionAlias 
{

    static final String KEY_IS_IS_CLUSTERED = "isISClustered";
    static final String KEY_ISCONNECTED = "isConnected";
    static final String KEY_CLUSTER_ENABLED = "clusterEnabled";
    static final String KEY_LAST_ERROR = "lastError";
    static final String KEY_EXACTLY_ONCE_SUPPORTED = "exactlyOnceSupported";
    static final String KEY_UUID = "UUID";
    static final String KEY_STATUS = "STATUS";
    static final String KEY_DOCNAME = "DOCNAME";
    public static final String PASSWORD_STRING = "*****";

    /**
     * Starts false and becomes true after updateFromData or setEnabled; getAsData reports it only
     * when runtime data is requested.
     */
    private boolean _isUpdated = false;
    /**
     * Empty until setEnabled stores "true" or "false"; updateFromData uses it only when it holds
     * one of those two values.
     */
    private String _updatedEnabledFlag = "";
	
    /**
     * Builds the common alias state from the given IData through the superclass init.
     */
    protected BrokerConnectionAlias(IData data) throws Exception 
    {
        super();
        super.init(data);
    }

    public TYPE getType()
    {
    	return TYPE.BROKER;
    }

	@Override
	public boolean isConnected() 
	{
		// When no broker transport factory is registered, the alias reports itself as not
		// connected instead of failing.
		BrokerTransportFactory transFac = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
		if (transFac == null) 
		{
			return false;
		}
		return Boolean.valueOf(transFac.isConnected());
	}

	/**
	 * Always false, and startConnection and stopConnection have empty bodies, so isConnected
	 * reflects the transport factory's state, not calls on this alias.
	 */
	public boolean canStart()
	{
		return false;
	}

	protected void startConnection() throws Exception
	{
	}

	protected void stopConnection()
	{
	}

	/**
	 * Returns false even though getCSQCount below still reports an outbound message count.
	 */
	public boolean useCSQ()
	{
		return false;
	}

    @Override
    public void updateFromData(IData data) throws MessagingSubsystemException
    { 
    	// Marks the alias as changed before any setting is applied, so the flag is set even if a
    	// later step throws.
    	_isUpdated = true;
        setFromData(data);      
        IDataCursor pic = data.getCursor();
        IData transportProps = IDataFactory.create();
        IDataCursor tpc = transportProps.getCursor();
        
        // copy the broker-level settings into the transport properties
        tpc.insertAfter("brokerHost", IDataUtil.getString(pic, "brokerHost"));
        tpc.insertAfter("brokerName", IDataUtil.getString(pic, "brokerName"));
        tpc.insertAfter("clientGroupName", IDataUtil.getString(pic, "clientGroupName"));
        // Copied only when the key is present, so an absent key is not written into the transport
        // properties as null.
        if (pic.first("isClientPrefixShared"))
        {
        	tpc.insertAfter("isClientPrefixShared", IDataUtil.getString(pic, "isClientPrefixShared"));
        }
        tpc.insertAfter("clientAuth", IDataUtil.getString(pic, "clientAuth"));
        tpc.insertAfter("brokerUser", IDataUtil.getString(pic, "brokerUser"));
        // A value of PASSWORD_STRING means the user left the masked field untouched, so the stored
        // broker password is used instead of the mask.
        String brokerPassword = massagePassword(IDataUtil.getString(pic, "brokerPassword"), "brokerPassword");
        tpc.insertAfter("brokerPassword", brokerPassword);
        tpc.insertAfter("certfile", IDataUtil.getString(pic, "certfile"));
        tpc.insertAfter("certfileType", IDataUtil.getString(pic, "certfileType"));
        tpc.insertAfter("truststore", IDataUtil.getString(pic, "truststore"));
        tpc.insertAfter("truststoreType", IDataUtil.getString(pic, "truststoreType"));
        String password = massagePassword(IDataUtil.getString(pic, "password"), "password");
        tpc.insertAfter("password", password);
        tpc.insertAfter("dname", IDataUtil.getString(pic, "dname"));
        String isEncrypted = IDataUtil.getString(pic, "isEncrypted");
        // Only the exact string "true" enables encryption; null, "TRUE" or "yes" all store
        // "false".
        if (isEncrypted != null && isEncrypted.equals("true"))
        {
        	tpc.insertAfter("isEncrypted", "true");
        }
        else
        {
        	tpc.insertAfter("isEncrypted", "false");
        }
        String isBrokerConfigured = IDataUtil.getString(pic, "BROKERCONFIGURATION");
        // With no BROKERCONFIGURATION in the input, the value comes from setEnabled's flag if it
        // is "true" or "false"; with the initial "" flag it comes from
        // Configurator.isBrokerConfigured().
        if (isBrokerConfigured == null)
        {
        	if (_updatedEnabledFlag != null && (_updatedEnabledFlag.equalsIgnoreCase("true") || _updatedEnabledFlag.equalsIgnoreCase("false")) )
        	{
        		isBrokerConfigured = _updatedEnabledFlag;
        	}
        	else
        	{
        		isBrokerConfigured = String.valueOf(Configurator.isBrokerConfigured());
        	}
        	tpc.insertAfter("BROKERCONFIGURATION", isBrokerConfigured);
        	// The resolved value is also written back into the caller's pipeline, so the caller
        	// sees the setting that was applied.
        	pic.insertAfter("BROKERCONFIGURATION", isBrokerConfigured);
        }
        String clientPrefix = IDataUtil.getString(pic, "CLIENTPREFIX");
        
        // Only the cursor is released; transportProps keeps the inserted entries for the update
        // call below.
        tpc.destroy();
        
        try 
        {
        	// An IOException here is printed to standard error and not rethrown, so the success
        	// message below is still added.
        	Configurator.updateBrokerSettings(transportProps, isBrokerConfigured, clientPrefix);
        }
        catch (IOException ioe)
        {
        	ioe.printStackTrace();
        }
        // Written into the caller's pipeline as a result value for the service that invoked this
        // method.
        pic.insertAfter("message", "Broker settings updated");
        pic.destroy();      
    }

    @Override
    public void setFromData(IData pipeline) throws MessagingSubsystemException
    {
    	super.setFromData(pipeline);
    }
    
    /**
     * Same key copying as updateFromData, but BROKERCONFIGURATION is passed through as given,
     * possibly null, with no fallback, and _isUpdated is left unchanged.
     */
    public void setBrokerSettingsFromData(IData pipeline)
    {
    	  IDataCursor pic = pipeline.getCursor();
          IData transportProps = IDataFactory.create();
          IDataCursor tpc = transportProps.getCursor();
          
          // set the broker properties for the transport factory

          tpc.insertAfter("brokerHost", IDataUtil.getString(pic, "brokerHost"));
          tpc.insertAfter("brokerName", IDataUtil.getString(pic, "brokerName"));
          tpc.insertAfter("clientGroupName", IDataUtil.getString(pic, "clientGroupName"));
          if (pic.first("isClientPrefixShared"))
          {
          	tpc.insertAfter("isClientPrefixShared", IDataUtil.getString(pic, "isClientPrefixShared"));
          }
          tpc.insertAfter("clientAuth", IDataUtil.getString(pic, "clientAuth"));
          tpc.insertAfter("brokerUser", IDataUtil.getString(pic, "brokerUser"));
        String brokerPassword = massagePassword(IDataUtil.getString(pic, "brokerPassword"), "brokerPassword");
        tpc.insertAfter("brokerPassword", brokerPassword);
          tpc.insertAfter("certfile", IDataUtil.getString(pic, "certfile"));
          tpc.insertAfter("certfileType", IDataUtil.getString(pic, "certfileType"));
          tpc.insertAfter("truststore", IDataUtil.getString(pic, "truststore"));
          tpc.insertAfter("truststoreType", IDataUtil.getString(pic, "truststoreType"));
        String password = massagePassword(IDataUtil.getString(pic, "password"), "password");
        tpc.insertAfter("password", password);
          tpc.insertAfter("dname", IDataUtil.getString(pic, "dname"));
          String isEncrypted = IDataUtil.getString(pic, "isEncrypted");
          if (isEncrypted != null && isEncrypted.equals("true"))
          {
          	tpc.insertAfter("isEncrypted", "true");
          }
          else
          {
          	tpc.insertAfter("isEncrypted", "false");
          }
          String isBrokerConfigured = IDataUtil.getString(pic, "BROKERCONFIGURATION");
          String clientPrefix = IDataUtil.getString(pic, "CLIENTPREFIX");
          
          tpc.destroy();
          
          try
          {
          	Configurator.updateBrokerSettings(transportProps, isBrokerConfigured, clientPrefix);
          }
          catch (IOException ioe)
          {
          	// Failure to save is logged through the server log and the method still reports
          	// success to the caller.
          	Server.logError(ioe);
          }
          pic.insertAfter("message", "Broker settings updated");
          pic.destroy();
    }

    /**
     * Maps a submitted password to the one to save: PASSWORD_STRING is replaced by the stored
     * value for the key, read from disk when Configurator reports transport properties updated;
     * any other value, including null, is returned unchanged.
     */
    private static String massagePassword(String pwValue, String pwKey)
    {
    	// if the string is PASSWORD_STRING, the user did not reset the password. We want
    	// To use the one from disk.
    	
    	String password = null;
    	if (PASSWORD_STRING.equals(pwValue))
    	{
    		BrokerTransportFactory transFac = (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
    		boolean getFromDisk = Configurator.isTransportPropsUpdated();
    		// Only the key "brokerPassword" selects the broker password; any other key reads the
    		// second password.
    		if ("brokerPassword".equals(pwKey))
    		{
    			password = transFac.getBrokerPassword(getFromDisk);
    		}
    		else
    		{
    			password = transFac.getPassword(getFromDisk);
    		}
    	}
    	else
    	{
    		password = pwValue;
    	}
    	
    	return password;
    }
    public IData getAsData(boolean includeRuntimeData)
    {
    	// Starts from the base alias data and adds the broker settings, so the returned IData
    	// carries both.
    	IData data = super.getAsData(includeRuntimeData);
    	this.getBrokerSettingsAsData(data);
    	IDataCursor ic = data.getCursor();
    	if (includeRuntimeData)
    	{
    		IDataUtil.put(ic, "isUpdated", _isUpdated);
    		IDataUtil.put(ic, "updatedEnabledFlag", _updatedEnabledFlag);
    	}
    	return data;
    }
    
    /**
     * Fills the pipeline with broker settings, masked passwords and status values, using the same
     * key names that setBrokerSettingsFromData reads back.
     */
    public void getBrokerSettingsAsData(IData pipeline)
    {
        boolean isUpdated = false;
        String brokerHost = null;
        String brokerName = null;
        String clientGroup = null;
        String clientAuth = null;
        String brokerUser = null;
        String brokerPassword = null;
        String certFile = null;
        String certFileType = null;
        String truststore = null;
        String truststoreType = null;
        String password = null;
        String dName = null;
        String isEncrypted = null;
        String isConnected = null;
        String clientPrefix = null;
        
        BrokerTransportFactory transFac = (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
        
        // When transport properties are pending, values come from Configurator's stored
        // properties, which may not yet be in effect in the factory.
        isUpdated = Configurator.isTransportPropsUpdated();
        
        if (isUpdated)
        {
        	IData props = Configurator.getTransportProps();
        	IDataCursor tPropsCr = props.getCursor();
        	// Settings sit at BROKERTRANSPORTFACTORY, then ENDPOINTS, then DEFAULT_ENDPOINT; any
        	// missing level leaves the remaining values null.
        	if (tPropsCr.first("BROKERTRANSPORTFACTORY"))
        	{
        		IData bTranportFactory = (IData) tPropsCr.getValue();
        		IDataCursor bTranportFactoryCr = bTranportFactory.getCursor();
        		if (bTranportFactoryCr.first("CLIENTPREFIX"))
        		{
        			clientPrefix = (String)bTranportFactoryCr.getValue();
        		}
        		if (bTranportFactoryCr.first("ENDPOINTS"))
        		{
        			IData endpoints = (IData)bTranportFactoryCr.getValue();
        			IDataCursor endpointsCr = endpoints.getCursor();
        			if (endpointsCr.first("DEFAULT_ENDPOINT"))
        			{
        				IData dEp = (IData)endpointsCr.getValue();
        				IDataCursor dEpCr = dEp.getCursor();
        				if (dEpCr.first("brokerHost"))
        				{
        					brokerHost = (String)dEpCr.getValue();
        				}
        				if (dEpCr.first("brokerName"))
        				{
        					brokerName = (String)dEpCr.getValue();
        				}
        				if (dEpCr.first("clientGroupName"))
        				{
        					clientGroup = (String)dEpCr.getValue();
        				}
        				if (dEpCr.first("clientAuth"))
        				{
        					clientAuth = (String)dEpCr.getValue();
        				}
        				if (dEpCr.first("brokerUser"))
        				{
        					brokerUser = (String)dEpCr.getValue();
        				}
        				if (dEpCr.first("brokerPassword"))
        				{
        					brokerPassword = (String)dEpCr.getValue();
        				}
        				if (dEpCr.first("certfile"))
        				{
        					certFile = (String)dEpCr.getValue();
        				}
        				if (dEpCr.first("certfileType"))
        				{
        					certFileType = (String)dEpCr.getValue();
        				}
        				if (dEpCr.first("truststore"))
        				{
        					truststore = (String)dEpCr.getValue();
        				}
        				if (dEpCr.first("truststoreType"))
        				{
        					truststoreType = (String)dEpCr.getValue();
        				}
        				if (dEpCr.first("dname"))
        				{
        					dName = (String)dEpCr.getValue();
        				}
        				if (dEpCr.first("isEncrypted"))
        				{
        					isEncrypted = (String)dEpCr.getValue();
        				}
        				if (dEpCr.first("password"))
        				{
        					password = (String)dEpCr.getValue();
        				}
        				dEpCr.destroy();
        			}
        			endpointsCr.destroy();
        		}
        		bTranportFactoryCr.destroy();
        	}
        	tPropsCr.destroy();
        }
        else if (transFac != null)
        {
            brokerHost = transFac.getBrokerHost();
            brokerName = transFac.getBrokerName();
            clientGroup = transFac.getClientGroup();
            clientAuth = transFac.getClientAuth();
            brokerUser = transFac.getBrokerUser();
            brokerPassword = transFac.getBrokerPassword();
            certFile = transFac.getCertfile();
            certFileType = transFac.getCertfileType();
            truststore = transFac.getTruststore();
            truststoreType = transFac.getTruststoreType();
            password = transFac.getPassword();
            dName = transFac.getDname();
            isEncrypted = String.valueOf(transFac.isEncrypted());
        }
        isConnected = (transFac == null ? "false" : String.valueOf(transFac.isConnected()));
        // The prefix from pending properties wins; otherwise Configurator's current client prefix
        // is used.
        clientPrefix = (clientPrefix == null ? Configurator.getClientPrefix(): clientPrefix);
        
        IDataCursor pic = pipeline.getCursor();
        
        // Stored as a boxed Boolean, unlike the string flags inserted below.
        pic.insertAfter("isUpdated", isUpdated);
        pic.insertAfter("brokerHost", brokerHost);
        pic.insertAfter("brokerName", brokerName);
        pic.insertAfter("clientGroupName", clientGroup);
        
        // other items from Configurator at the same level as the broker host
        pic.insertAfter(KEY_IS_IS_CLUSTERED, Boolean.toString(Configurator.isISClustered()));
        
        pic.insertAfter("clientAuth", clientAuth);
        pic.insertAfter("brokerUser", brokerUser);
        // A non-empty password is replaced by PASSWORD_STRING so the real value never leaves this
        // method; an empty or null one becomes null, so on a later write massagePassword keeps it
        // null.
        if (brokerPassword != null && brokerPassword.length() > 0)
        {
        	pic.insertAfter("brokerPassword", PASSWORD_STRING);
        }
        else
        {
        	pic.insertAfter("brokerPassword", null);
        }
        pic.insertAfter("certfile", certFile);
        pic.insertAfter("certfileType", certFileType);
        pic.insertAfter("truststore", truststore);
        pic.insertAfter("truststoreType", truststoreType);
        if (password != null && password.length() > 0)
        {
        	pic.insertAfter("password", PASSWORD_STRING);
        }
        else
        {
        	pic.insertAfter("password", null);
        }
        
        // The password handle follows the auth mode: "basic" gives a handle for brokerPassword,
        // "ssl" for password, and any other mode or null adds no handle.
        if (clientAuth != null)
        {
        	if (clientAuth.equalsIgnoreCase("basic"))
        	{
        		pic.insertAfter("handle", Configurator.constructPasswordHandle("brokerPassword"));
        	}
        	else if (clientAuth.equalsIgnoreCase("ssl"))
        	{
        		pic.insertAfter("handle", Configurator.constructPasswordHandle("password"));
        	}
        }

        pic.insertAfter("dname", dName);

        pic.insertAfter("isEncrypted", isEncrypted);
        
        pic.insertAfter(KEY_ISCONNECTED, isConnected);
        // Null when no factory exists, since there is no source for an error.
        pic.insertAfter(KEY_LAST_ERROR, transFac == null ? null : transFac.getLastError());
        // Existing CLIENTPREFIX and isClientPrefixShared entries in the pipeline are kept;
        // defaults are added only when the key is missing.
        if (IDataUtil.get(pic, "CLIENTPREFIX") == null)
        {
        	pic.insertAfter("CLIENTPREFIX", clientPrefix);
        }
        
        if (IDataUtil.get(pic, "isClientPrefixShared") == null)
        {
        	pic.insertAfter("isClientPrefixShared", Boolean.toString(Configurator.isClientPrefixShared()));
        }
        
        pic.destroy();
    }

    /**
     * Records the flag for updateFromData, then reads the current settings, overrides
     * BROKERCONFIGURATION and writes them back; masked passwords from the read are turned back
     * into stored ones by massagePassword during the write.
     */
    public void setEnabled(boolean enabled) 
    {
    	_isUpdated = true;
    	_updatedEnabledFlag = String.valueOf(enabled);
    	//do the steps to set enabled for broker conn alias
    	// namely set the Configurator property of isBrokerConfigured
    	IData data = IDataFactory.create();
    	this.getBrokerSettingsAsData(data);
    	IDataCursor ic = data.getCursor();
    	IDataUtil.put(ic, "BROKERCONFIGURATION", String.valueOf(enabled));
    	this.setBrokerSettingsFromData(data);
    }

    /**
     * Reads the broker-configured state from Configurator, not _updatedEnabledFlag, so it shows
     * the saved setting.
     */
    public boolean isEnabled() 
    {
    	return Configurator.isBrokerConfigured();
    }

	/**
	 * Count of outbound messages held by StrategyUtil, returned whatever useCSQ reports.
	 */
	public long getCSQCount()
	{
		return StrategyUtil.getOutboundMessageCount();
	}
}
