package com.wm.app.b2b.server.grpc;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.grpc.resources.GRPCExceptionMsgBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.grpc.GRPCService;
import com.wm.lang.ns.NSGRPCDescriptor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Set;

public class GRPCAdmin {

	public static final String DEFAULT_GRPC_CHANNEL = "GRPCDefault";
	public static final String DEFAULT_GRPC_CHANNEL_DESCRIPTION = "Default gRPC channel.";
	public static final int DEFAULT_GRPC_PORT = 50051;
	public static final String DEFAULT_GRPC_KEYSTORE = "DEFAULT_IS_KEYSTORE";
	public static final String DEFAULT_GRPC_KEYSTORE_ENTRY = "ssos";
	public static final String DEFAULT_GRPC_TRUSTSTORE = "DEFAULT_IS_TRUSTSTORE";
	public static final String WMGRPC_PACKAGE_NAME = "WmGRPC";	
	
	/**
	 * channel config file in a package config folder
	 */
	public static final String GRPC_CHANNEL_FILE = "grpcchannel.cnf";	
	
	static boolean started = false;
	
    // key = provider descriptor NSName, value defines whether descriptor is enabled.
    static Hashtable<NSName, Boolean> descriptorList = new Hashtable<NSName, Boolean>();
    
    // key = service name, value = registering descriptor NSName
    static Hashtable<String, NSName> serviceList = new Hashtable<String, NSName>();

    
	public static synchronized void init() throws ServiceException{
		JournalLogger.logDebugPlus(1, 13, 177, started);
		// Repeated calls are ignored while started. started is set only after a successful start,
		// so a failed init can be retried.
		if (started) {
			return;
		}

		if (isWmGRPCEnabled()) {
			// read config for channels
			File config = getGRPCConfigFile(WMGRPC_PACKAGE_NAME, true);
			Values channelVals =  getValuesFromConfigFile(config);
			IData channelData = null;
			if (channelVals != null) {
				channelData = (IData)channelVals.get(DEFAULT_GRPC_CHANNEL);
			}
			
			GRPCChannel defaultChannel = null;
			try {		
				if (channelData == null) {
					defaultChannel = createDefaultChannel();
						
				} else {
					IDataCursor cdc = channelData.getCursor();
					// The cursor is positioned on "port" so that getInt reads that key. The
					// remaining values are fetched by key name. An absent port falls back to 50051
					// and an absent enabled falls back to true.
					cdc.first("port");
					int port = IDataUtil.getInt(cdc, DEFAULT_GRPC_PORT);
					boolean enabled = IDataUtil.getBoolean(cdc, "enabled", true);
					String packageName = IDataUtil.getString(cdc, "packageName");
					String keystoreAlias = IDataUtil.getString(cdc, "keystoreAlias");
					String keystoreEntry = IDataUtil.getString(cdc, "keystoreEntry");
					String truststoreAlias = IDataUtil.getString(cdc, "truststoreAlias");
					defaultChannel = createDefaultChannel(port, enabled, packageName, keystoreAlias, keystoreEntry, truststoreAlias);
				}
			} catch (Throwable ex) {
				String message = ex.getClass().getName() + ":" + ex.getMessage();
				Object[] args = {DEFAULT_GRPC_CHANNEL, message};
				ServiceException se = new ServiceException(GRPCExceptionMsgBundle.class, GRPCExceptionMsgBundle.CREATE_CHANNEL_FAIL, null, args);
				throw se;
			}
			// The config is saved before the channel is added and started. On a first start this
			// writes the default channel definition into the package's grpcchannel.cnf.
			updatePackage(defaultChannel);
			GRPCChannelManager.addChannel(defaultChannel);
			// Providers recorded by registerProvider before init ran have their services bound
			// here. This works because the channel now exists in the manager.
			registerServicesInit();
			// A channel that fails to start is marked disabled only in memory. updatePackage has
			// already run above, so the saved config still holds the enabled value that was read.
			if (defaultChannel.enabled) {
				GRPCChannelManager.startChannels();
				GRPCChannel defaultC = GRPCChannelManager.getChannel(defaultChannel.name);
				if (!defaultC.started) {
					// channel failed to start
					defaultChannel.enabled = false;
				}
			}
			// This is reached even when the default channel ended up disabled. The admin layer
			// counts as started once the channel has been registered.
			started = true;
		} else {
			JournalLogger.logDebugPlus(1, 998, 177, new String[] {"GRPCChannelManager WmGRPC package not present. No Channels started."});
		}
	}

	
	public static synchronized void stop() {
		if (!started) {
			return;
		}
		
		Collection<GRPCChannel> channelSet = GRPCChannelManager.getChannels();
		// Every channel the manager holds is removed. A later init has to recreate the default
		// channel from config.
		for (GRPCChannel grpcChannel : channelSet) {
			GRPCChannelManager.removeChannel(grpcChannel);
		}
		
		started = false;
	}


	static GRPCChannel createDefaultChannel() {
		JournalLogger.logDebugPlus(1, 998, 177, new String[] {"GRPCChannelManager create default channel on port:" + DEFAULT_GRPC_PORT});
		GRPCChannel defChannel = createDefaultChannel(DEFAULT_GRPC_PORT, true, WMGRPC_PACKAGE_NAME, DEFAULT_GRPC_KEYSTORE, DEFAULT_GRPC_KEYSTORE_ENTRY, DEFAULT_GRPC_TRUSTSTORE);
		return defChannel;
	}
		
	/**
	 * The port argument is used, but the log line always reports the default port.
	 */
	static GRPCChannel createDefaultChannel(int port, boolean enabled, String packageName, String keystore, String keystoreEntry, String truststore) {
		JournalLogger.logDebugPlus(1, 998, 177, new String[] {"GRPCChannelManager create default channel on port:" + DEFAULT_GRPC_PORT});
		// The channel name and description are fixed, so this always builds the default channel.
		// It differs from the no-argument overload only in its settings.
		GRPCChannel defChannel = GRPCChannel.create(DEFAULT_GRPC_CHANNEL, port, DEFAULT_GRPC_CHANNEL_DESCRIPTION, true, enabled, packageName, keystore, keystoreEntry, truststore);
		return defChannel;
	}


	public static boolean isWmGRPCEnabled() {
		return PackageManager.isEnabled(WMGRPC_PACKAGE_NAME);
	}	
	
	public static boolean isStarted() {
		return started;
	}

	
	// update channel
	public static synchronized void updateChannel(String channelName, int port, boolean enabled) throws ServerException {
		GRPCChannel channel = GRPCChannelManager.getChannel(channelName);
		if (channel == null) {
			throw new ServerException(GRPCExceptionMsgBundle.class, GRPCExceptionMsgBundle.CHANNEL_NOT_FOUND, null, channelName);
		}
		updateChannel(channel, port, enabled, channel.keystore, channel.keystoreEntry, channel.truststore);
	}

	
	public static synchronized void updateChannel(GRPCChannel channel, int port, boolean enabled) throws ServerException {
		updateChannel(channel, port, enabled, channel.keystore, channel.keystoreEntry, channel.truststore);
	}
	
	public static synchronized void updateChannel(String channelName, int port, String keystore, String keystoreEntry, String truststore) throws ServerException {
		GRPCChannel channel = GRPCChannelManager.getChannel(channelName);
		if (channel == null) {
			throw new ServerException(GRPCExceptionMsgBundle.class, GRPCExceptionMsgBundle.CHANNEL_NOT_FOUND, null, channelName);
		}
		updateChannel(channel, port, channel.enabled, keystore, keystoreEntry, truststore);
	}

	
	public static synchronized void updateChannel(String channelName, String truststore) throws ServerException {
		GRPCChannel channel = GRPCChannelManager.getChannel(channelName);
		if (channel == null) {
			throw new ServerException(GRPCExceptionMsgBundle.class, GRPCExceptionMsgBundle.CHANNEL_NOT_FOUND, null, channelName);
		}
		updateChannel(channel, channel.port, channel.enabled, channel.keystore, channel.keystoreEntry, truststore);
	}

	public static synchronized void updateChannel(String channelName, String keystore, String keystoreEntry,
			String truststore) throws ServerException {
		GRPCChannel channel = GRPCChannelManager.getChannel(channelName);
		if (channel == null) {
			throw new ServerException(GRPCExceptionMsgBundle.class, GRPCExceptionMsgBundle.CHANNEL_NOT_FOUND, null, channelName);
		}
		updateChannel(channel, channel.port, channel.enabled, keystore, keystoreEntry, truststore);
	}

	
	public static synchronized void updateChannel(String channelName, String keystore, String keystoreEntry) throws ServerException {
		GRPCChannel channel = GRPCChannelManager.getChannel(channelName);
		if (channel == null) {
			throw new ServerException(GRPCExceptionMsgBundle.class, GRPCExceptionMsgBundle.CHANNEL_NOT_FOUND, null, channelName);
		}
		updateChannel(channel, channel.port, channel.enabled, keystore, keystoreEntry, channel.truststore);
	}

	
	public static synchronized void updateChannel(String channelName, int port, boolean enabled, String keystore, String keystoreEntry,
			String truststore) throws ServerException {
		GRPCChannel channel = GRPCChannelManager.getChannel(channelName);
		if (channel == null) {
			throw new ServerException(GRPCExceptionMsgBundle.class, GRPCExceptionMsgBundle.CHANNEL_NOT_FOUND, null, channelName);
		}
		updateChannel(channel, port, enabled, keystore, keystoreEntry, truststore);
	}

	/**
	 * Update a channel definition. Save updated channel definitions. (Enable/disable channel)
	 * If channel config (port, etc) changes for a started channel, the channel will be restarted.
	 * 
	 * @param channel channel to update.
	 * @param port new port to use
	 * @param enabled true or false
	 * @param keystore keystore configured for ssl and authentication
	 * @param keystoreEntry keypair in keystore that has certificate
	 * @param truststore truststore that has trusted certificates
	 * @throws ServerException if channel is missing or keystore, entry or truststore is invalid
	 */
	public static synchronized void updateChannel(GRPCChannel channel, int port, boolean enabled, String keystore, String keystoreEntry,
			String truststore) throws ServerException {
		if (channel == null) {
			throw new ServerException(GRPCExceptionMsgBundle.class, GRPCExceptionMsgBundle.MISSING_REQUIRED_PARAMETER, null, "GRPCChannel");
		}
		
		boolean updatePort = false;
		boolean updateE = false;
		boolean updateKeystore = false;
		boolean updateKeystoreEntry = false;
		boolean updateTruststore = false;
			
		if (channel.port != port) {
			channel.port = port;
			updatePort = true;
		}
				
		// Each store check below throws before anything is saved. But the fields already assigned
		// above stay changed on the in-memory channel even though the call fails.
		if (!channel.keystore.equals(keystore)) {
			IData[] keyStores = ISKeyStoreManager.getInstance().listKeyStoreNamesAndAllConfiguredPrivateKeyAliases(null, null, true);
			
			boolean ksFound = false;
			for (IData keyStoreData : keyStores) {
				IDataCursor ksC = keyStoreData.getCursor();
				String ksName = IDataUtil.getString(ksC, "keyStoreName");
				if(ksName.equals(keystore)) {
					ksFound = true;
					break;
				}
			}
			
			if (!ksFound) {
				String[] parms = {channel.name, keystore};
				throw new ServerException(GRPCExceptionMsgBundle.class, GRPCExceptionMsgBundle.CHANNEL_KEYSTORE_INVALID, null, parms);
			}	
			channel.keystore = keystore;
			updateKeystore = true;
		}

		if (!channel.keystoreEntry.equals(keystoreEntry)) {
			IData[] keyStores = ISKeyStoreManager.getInstance().listKeyStoreNamesAndAllConfiguredPrivateKeyAliases(null, null, true);
			
			boolean kseFound = false;
			for (IData keyStoreData : keyStores) {
				IDataCursor ksC = keyStoreData.getCursor();
				String ksName = IDataUtil.getString(ksC, "keyStoreName");
				// The entry is looked up in channel.keystore, which the step above has already set
				// to the new keystore. Changing keystore and entry together therefore checks the
				// entry against the new store.
				if(ksName.equals(channel.keystore)) {					
				    String[] keyAliases = IDataUtil.getStringArray( ksC, "keyAliases" );
				    for (String keyAlias : keyAliases) {
				    	if(keyAlias.equals(keystoreEntry)) {
							kseFound = true;
							break;
						}
					}
					// Key store names are treated as unique. Once the matching store is found, the
					// search stops whether or not the alias matched.
					break;
				}
			}
			
			if (!kseFound) {
				String[] parms = {channel.name, keystoreEntry};
				throw new ServerException(GRPCExceptionMsgBundle.class, GRPCExceptionMsgBundle.CHANNEL_KEYSTORE_ENTRY_INVALID, null, parms);
			}
			
			channel.keystoreEntry = keystoreEntry;
			updateKeystoreEntry = true;
		}
		
		if (!channel.truststore.equals(truststore)) {
			IData[] trustStoresDataList = ISKeyStoreManager.getInstance().listTrustStoresAsIDataList();
			
			boolean tsFound = false;
			for (IData trustStoreData : trustStoresDataList) {
				IDataCursor tsC = trustStoreData.getCursor();
				String tsName = IDataUtil.getString(tsC, "keyStoreName");
				if(tsName.equals(truststore)) {
					tsFound = true;
					break;
				}
			}
			
			if (!tsFound) {
				String[] parms = {channel.name, truststore};
				throw new ServerException(GRPCExceptionMsgBundle.class, GRPCExceptionMsgBundle.CHANNEL_TRUSTSTORE_INVALID, null, parms);
			}
			
			channel.truststore = truststore;
			updateTruststore = true;
		}
		
		if (channel.enabled != enabled) {
			updateE = true;
		}
				
		// 1. only config updated, restart channel if enabled and running.
		if ((updatePort || updateKeystore || updateKeystoreEntry || updateTruststore) && !updateE && channel.enabled) {
			channel.stop();
			channel.start();
		}
		
		// 2. enabled to off
		if (updateE && !enabled) {
			channel.stop();
			channel.enabled = false;
		}
		
		// 3. disabled to on
		if (updateE && enabled) {
			channel.start();
			channel.enabled = true;
		}

		// save changes into package config
		if (updateE || updatePort || updateKeystore || updateKeystoreEntry || updateTruststore) {
			updatePackage(channel);
		}
	}


	public static synchronized void updateChannel(String channelName, int port) throws ServerException {
		GRPCChannel channel = GRPCChannelManager.getChannel(channelName);
		if (channel == null) {
			throw new ServerException(GRPCExceptionMsgBundle.class, GRPCExceptionMsgBundle.CHANNEL_NOT_FOUND, null, channelName);
		}
		updateChannel(channel, port, channel.enabled);
	}

	
	public static synchronized void updateChannel(String channelName, boolean enabled) throws ServerException {
		GRPCChannel channel = GRPCChannelManager.getChannel(channelName);
		if (channel == null) {
			throw new ServerException(GRPCExceptionMsgBundle.class, GRPCExceptionMsgBundle.CHANNEL_NOT_FOUND, null, channelName);
		}	
		updateChannel(channel, channel.port, enabled);	
	}
	
    /**
     * Register provider with channel and Registry
     */
    public static void registerProvider(NSGRPCDescriptor provider) throws ServiceException {
    	JournalLogger.logDebugPlus(1, 16, 177, provider.getNSName());
        // Add to registry
        descriptorList.put(provider.getNSName(), new Boolean(provider.isEnabled()));
        if(!provider.isEnabled()) {
            return;
        }
    	JournalLogger.logDebugPlus(1, 16, 177, "descriptorList size = " + descriptorList.size());
        // register services to channel
        GRPCChannel providerChannel = GRPCChannelManager.getChannel(provider.getChannelName());
        GRPCService[] services = provider.getServices();
        // With no matching channel the descriptor stays recorded but binds no services.
        if (providerChannel == null) {
        	// e.g. unknown channel pkg/svc not present or enabled to use with the channel provider
        	return;
        }
        // Check for anyone who has previously registered these same services
        for (GRPCService svc : services) {
	    	String svcFullName =  svc.getServiceFullName();
	    	JournalLogger.logDebugPlus(1, 16, 177, "Register service = " +  svcFullName);
	        // A service name may be registered by only one descriptor. A clash disables this
	        // provider in memory before throwing. The list of the earlier owner is left unchanged.
	        if (serviceList.containsKey(svcFullName)) {
	        	// service already registered by this or another provider; disable to prevent duplicates
	        	provider.setEnabled(false);         
	        	descriptorList.put(provider.getNSName(), new Boolean(false));
	            throw new ServiceException(GRPCExceptionMsgBundle.class, GRPCExceptionMsgBundle.GRPCSERVICE_ALREADY_REGISTERED, null, new String[] {svcFullName});
	        }
        }
        // Before init, services are only recorded. registerServicesInit binds them once the
        // channel exists.
        if (started) {
            registerServices(provider);        	
        }
    }

    /**
     * Register each service of provider with channel
     *
     * @param provider descriptor to register services for
     */
    static void registerServices(NSGRPCDescriptor provider) throws ServiceException {
        // register services to channel
    	if (!provider.isEnabled()) {
    		return;
    	}
    	
        GRPCService[] services = provider.getServices();
        
		boolean errors = false;
    	try {
	    	for (GRPCService svc : services) {
	    		serviceList.put(svc.getServiceFullName(), provider.getNSName());
	    		JournalLogger.logDebugPlus(1, 16, 177, "serviceList size = " + serviceList.size());
	    		// This local started shadows the class field. It holds whether this one service
	    		// was added to the channel.
	    		boolean started = GRPCChannelManager.addService(provider.getChannelName(), svc, provider.getPackage().getName());
	    		if (!started) {
	    			errors = true;
	    		}
	    	}
    	} catch (ServiceException se) {
    		// removes all services
    		updateProvider(provider.getNSName(), false, true);
    		JournalLogger.logWarning(17, 177, provider.getNSName());
    		throw se;
    	} catch (Exception e) {
    		updateProvider(provider.getNSName(), false, true);
    		JournalLogger.logWarning(17, 177, provider.getNSName());
    		throw new ServiceException(e);
    	}
    	
		// A service that fails to add without throwing also disables the provider. No exception is
		// raised here; it is only logged.
		if (errors) {
			// disable the descriptor if any of its services failed to start
        	updateProvider(provider.getNSName(), false, true);
        	JournalLogger.logError(2, 177);
		}

    }
    
    
    public static void registerServicesInit() {
        // A copy is iterated, since a failing provider is removed and re-added by updateProvider.
        Set<NSName> names = new HashSet<NSName>(descriptorList.keySet());
        for (NSName providerName : names) {
            NSGRPCDescriptor provider;
			try {
				// Exceptions are swallowed so one bad provider does not stop the others from being
				// registered. The failure has already been logged by registerServices.
				provider = (NSGRPCDescriptor)Namespace.current().getNode(providerName);
				registerServices(provider);
			} catch (ServiceException e) {
				// already logged
			}
        }
    }
    
    
    public static void unRegisterProvider(NSGRPCDescriptor provider) throws ServiceException {
    	if (provider == null) {
        	JournalLogger.logDebugPlus(1, 18, 177, "NULL");
            return;
    	}
    	
    	JournalLogger.logDebugPlus(1, 18, 177, provider.getNSName());

    	// remove from channel
        descriptorList.remove(provider.getNSName());
    	JournalLogger.logDebugPlus(1, 18, 177, "descriptorList size = " + descriptorList.size());
        
    	// Before init no services are bound unless registerServices recorded some for this
    	// provider, so otherwise removing the descriptor entry is enough.
    	if(!started && !serviceList.containsValue(provider.getNSName())) {
            return;
    	}
    		
    	String channelName = provider.getChannelName();
        ListIterator<GRPCService> svcList = provider.getServiceList();
        while (svcList.hasNext()) {
            GRPCService svc = svcList.next();
        	JournalLogger.logDebugPlus(1, 18, 177, "remove service: " + svc.getServiceFullName());
        	// The two-argument remove drops the mapping only if this provider owns it. A service
        	// name registered by another descriptor is kept.
        	serviceList.remove(svc.getServiceFullName(), provider.getNSName());
        	GRPCChannelManager.deleteService(channelName, svc.getServiceFullName());
        	JournalLogger.logDebugPlus(1, 18, 177, "serviceList size = " + serviceList.size());

		}
    }    

        
    /**
     * Enable/disable a registered gRPC provider.
     * 
     * @param providerName providers NSName of gRPC provider to be enabled/disabled
     * @param enable to enable/disable
     * @throws ServiceException if the provider is not registered or cannot be saved
     */
    public static void enableProvider(NSName providerName, boolean enable) throws ServiceException {
        updateProvider(providerName, enable, true);
	}
    
    
	/**
	 * update descriptor if enable changed. If enabling register svc with channel.
	 * If disabling unregister svc from channel.
	 * 
	 * @param providerName provider to be updated. 
	 * @param enable desired state of provider 
	 * @param unregister whether to unregister the provider when disabling
	 * @throws ServiceException if the provider is not registered or cannot be saved
	 */
	static void updateProvider(NSName providerName, boolean enable, boolean unregister) throws ServiceException {
		// Only descriptors that registerProvider has recorded can be changed. An unknown or null
		// name is an error, not a silent no-op.
		if (providerName != null && descriptorList.containsKey(providerName)) {
			boolean enabled = descriptorList.get(providerName).booleanValue();
	        // Asking for the current state does nothing, so no node is rewritten and no
	        // re-registration happens.
	        if (enabled == enable) {
	        	return;
	        }
	        
	        // update the descriptor in ns and the disk
	        Namespace ns = Namespace.current();
	        NSGRPCDescriptor provider = (NSGRPCDescriptor)ns.getNode(providerName);
	        provider.setEnabled(enable);
	        ns.putNode(provider);
	        com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)provider.getPackage();
	        Values valuesToSave = provider.getValues();
	        try {
	        	// The enabled flag is saved to node.ndf before the services are bound or removed.
	        	// A failure to write leaves the namespace node changed but the cache entry
	        	// unchanged.
	        	pkg.getStore().addToNode(providerName, "node.ndf", valuesToSave);
	        } catch (IOException e) {
				Server.logError(e);
	        	throw new ServiceException(e);
	        }
	        if (enable) {
	        	registerProvider(provider);
	        } else if (unregister) {
	        	unRegisterProvider(provider);
	        }
	        // The cache entry is written last, after registerProvider has already recorded the
	        // same value. A ServiceException from registration skips this line.
	        descriptorList.put(providerName, new Boolean(enable));
        
		} else {
        	String providerStr = (providerName == null) ? "NULL" : providerName.toString();
			throw new ServiceException(GRPCExceptionMsgBundle.class, GRPCExceptionMsgBundle.GRPCDESC_NOT_FOUND, null, providerStr);
		}		
	}	

    
    /**
     * Returns the NS name of the gRPC provider registering this service
     *
     */
    public static NSName getRegisteringDescriptor(String svcName) {
        return serviceList.get(svcName);
    }   

	
	/**
	 * Get the NSNames for all registered gRPC descriptors, to display.
	 * Reads `enabled` from the memory cache rather than from disk.
	 * 
	 * @return registered descriptor names and enabled states, sorted by name
	 */
	public static IData[] getGRPCDescriptorList() {
        // The array is sized from the table before iterating over it. A concurrent register or
        // unregister between these steps would make the count wrong.
        IData[] providers = new IData[descriptorList.size()];

        Set<NSName> names = descriptorList.keySet();
        
		int i = 0;
		for (NSName name : names) {
			IData provider = IDataFactory.create();
			IDataCursor pc = provider.getCursor();
			IDataUtil.put(pc, "NSName", name.getFullName());
			// The enabled state is stored as the string "true" or "false", not as a Boolean.
			IDataUtil.put(pc, "enabled", descriptorList.get(name).toString());
			pc.destroy();
			providers[i] = provider;
			i++;
		}
		
		IDataUtil.sortIDataArrayByKey(providers, "NSName", 0, false);
		return providers;
	}

	
	/**
	 * Get a gRPC descriptor definition, to display.
	 * 
	 * @return descriptor data, or null if the node is missing or not a gRPC descriptor
	 */
	public static IData getGRPCDescriptor(NSName descriptorName) {
		
		NSNode node = Namespace.current().getNode(descriptorName);
		if (node == null) {
			return null;
		}

		if (!NSGRPCDescriptor.TYPE.equals(node.getNodeTypeObj())) {
			/* not correct type of descriptor */
			return null;
		}
	
    	NSGRPCDescriptor descriptor = (NSGRPCDescriptor) node;		
    	IData descriptorData = descriptor.getAsData();
    	trimDescriptorData(descriptorData);

		return descriptorData;
	}
	

	/**
	 * Get gRPC descriptor definitions, to display.
	 * 
	 * @return registered descriptor definitions, sorted by name
	 * @throws ServiceException 
	 */
	public static IData[] getGRPCDescriptorServicesAsData() throws ServiceException {	
		IData[] descriptors = new IData[0];

		Set<NSName> names = descriptorList.keySet();
        if (names == null || names.isEmpty()) {
			return descriptors;
        }

        descriptors = new IData[names.size()];

		int i = 0;
		for (NSName providerName : names) {        
	    	// getNode may return null if the descriptor has left the namespace. This loop does not
	    	// check for that, unlike getGRPCDescriptor.
	    	NSGRPCDescriptor provider = (NSGRPCDescriptor)Namespace.current().getNode(providerName);
	    	IData providerData = provider.getAsData();
	    	trimDescriptorData(providerData);
	    	
	    	descriptors[i] = providerData;
	    	i++;
		}

		IDataUtil.sortIDataArrayByKey(descriptors, "node_nsName", 0, false);

		return descriptors;
	}

	
	/**
	 * Get gRPC services registered with a channel, to display.
	 * 
	 * @return registered services, or an empty array if the channel is unknown
	 * @throws ServiceException 
	 */
	public static IData[] getServiceRegistryAsData(String channelName) throws ServiceException {	
		GRPCChannel channel = GRPCChannelManager.getChannel(channelName);
		if (channel == null) {
			return new IData[0];
		}
		IData[] registryData = channel.getServiceRegistryAsData();
		return registryData;
	}

	
	/**
	 * These keys are namespace bookkeeping and are removed before the data is shown. The change is
	 * made in place on the map passed in.
	 */
	static void trimDescriptorData(IData descriptor) {
    	if (descriptor == null) {
    		return;
    	}
    	IDataCursor dc = descriptor.getCursor();
    	IDataUtil.remove(dc, "node_type");
    	IDataUtil.remove(dc, "node_subtype");
    	IDataUtil.remove(dc, "is_public");
    	IDataUtil.remove(dc, "grpcType");
    	IDataUtil.remove(dc, "version");
    	IDataUtil.remove(dc, "originURI");
    	IDataUtil.remove(dc, "modifiable");
	}

	
	/**
	 * Get defined channels to display, to keep public API independent of core classes
	 * so they can be refactored and improved without breaking the API.
	 * 
	 * @return Channels as an IData
	 */
	public static IData[] getChannelsAsData() {
		
		Collection<GRPCChannel> channelSet = GRPCChannelManager.getChannels();
		IData[] channelData = new IData[channelSet.size()];
		int i = 0;
		for (GRPCChannel grpcChannel : channelSet) {
			// A channel that is not running is also marked disabled on the live object, not only
			// in the returned data.
			if (!grpcChannel.started) {
				grpcChannel.enabled = false; // notes that for display purposes.
			}
			channelData[i] = grpcChannel.getAsData();
			i++;
		}

		return channelData;
	}

	
	/**
	 * Get channel to display, to keep public API independent of core classes
	 * so they can be refactored and improved without breaking the API.
	 * 
	 * @param channelName
	 * @return Channel as an IData
	 * @throws ServerException
	 */
	public static IData getChannelAsData(String channelName) throws ServerException {
		
		GRPCChannel channel = GRPCChannelManager.getChannel(channelName);
		
		if (channel == null) {
			throw new ServerException(GRPCExceptionMsgBundle.class, GRPCExceptionMsgBundle.CHANNEL_NOT_FOUND, null, channelName);
		}
		return channel.getAsData();
	}
	

	/**
	 * Convenience function to call to save channel(s) to package.
	 * 
	 * @param channel
	 */
	static void updatePackage(GRPCChannel channel) {

		// Channels with no owning package, or whose package is not loaded, are kept in memory only
		// and never saved.
		if (channel.pkgName == null) {
			return;
		}
		
		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(channel.pkgName);
		if (pkg == null) {
			return;
		}
		
		// read config into values
		File cnfFile = getGRPCConfigFile(channel.pkgName, true);
		Values channels = getValuesFromConfigFile(cnfFile);
		
		if (channels == null) {
			// an existing file that cannot be read is left untouched, so other channels are kept
			if (cnfFile.exists()) {
				return;
			}
			channels = new Values();
		}
		// The old entry is removed first so the new definition replaces it under the same name.
		channels.remove(channel.name);
		channels.put(channel.name, channel.getAsData());

		saveConfigToPackage(cnfFile, channels);
	}

	/**
	 * Get the File object for the grpcchannel.cnf
	 *
	 * @param pkg name of package
	 * @param force should the config folder be created. If false return null if it doesn't exist
	 *
	 * @return File of the grpcchannel.cnf
	 */
	private static File getGRPCConfigFile(String pkg, boolean force) {
		Resources srvResources = Server.getResources();
		// With force false a separate Resources is built on the root directory. It is passed false
		// so that a missing config folder is not created.
		if (!force) {
			srvResources = new Resources(srvResources.getRootDir(), false);
		}

		File configDir = srvResources.getPackageConfigDir(pkg);

		if (!configDir.exists()) {
			if (!force) {
				return null;
			} else {
				// The result of mkdir is not checked. If it fails, the returned File points into a
				// folder that does not exist, and later reads and writes fail with IOException.
				configDir.mkdir();
			}
		}

		File cfgFile = new File(configDir, GRPC_CHANNEL_FILE);
		return cfgFile;
	}

	/**
	 * Save config channels values to package grpcchannel.cnf
	 *
	 * @param cnfFile
	 * @param channels
	 */
	static void saveConfigToPackage(File cnfFile, Values channels) {
		try {
			// if empty, delete the file
			if (channels.isEmpty()) {
				cnfFile.delete();
				return;
			}
			XMLCoder coder = new XMLCoder(true);
			coder.writeToFile(cnfFile, channels);
		} catch (IOException e) {
			Object[] os = {e.toString(), cnfFile.toString()};
			// problem writing values
			Server.logError(e);
		}
	}

	private static Values getValuesFromConfigFile(File cnfFile) {
		if (cnfFile == null) {
			return null;
		}
		try {
			XMLCoder coder = new XMLCoder(true);
			return coder.readFromFile(cnfFile);
		} catch (IOException e) {
			Object[] os = {e.toString(), cnfFile.toString()};
			// problem reading values
			Server.logError(e);
		}
		return null;
	}
		
}
