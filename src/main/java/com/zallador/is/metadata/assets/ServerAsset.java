/*
 * Describes the running server as an asset. The constructor records the configured or resolved
 * host name, the current port, and the ports of enabled HTTP and HTTPS listeners. setBean later
 * fills a server bean with these ports, the local IPv4 and IPv6 addresses, the build version, JVM
 * and OS properties, an instance-or-cluster type and a product concept. doExtraction writes the
 * host and port as literals. getServerAssets separately collects the JMS alias and broker
 * connection assets, keyed by asset type.
 */
package com.zallador.is.metadata.assets;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.assets.ns.BrokerConnectionAsset;
import com.zallador.is.metadata.assets.ns.JMSAliasAsset;
import com.zallador.is.metadata.beans.IS_Server;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.types.ProductType;
import com.zallador.is.metadata.types.ServerType;
import com.zallador.is.metadata.util.APConfiguration;
import com.zallador.lang.StringExt;
import com.zallador.net.IPAddressUtil;
import com.zallador.net.NetUtil;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.cluster.ClusterManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ServerAsset extends Asset {
	public final static Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Server.class;
	public final static String DEFAULT_NAME = "IntegrationServer";

	public final static AssetCategoryType CATEGORY_TYPE_SERVER = null;
	public final static AssetLocationType LOCATION_TYPE_SERVER = null;

	/**
	 * Builds the URI from the null location and category, no name, and the configured identifier,
	 * so the same configuration always yields the same URI; getHasURI returns its text.
	 */
	public static URI createURI() {
		return createURI(LOCATION_TYPE_SERVER, CATEGORY_TYPE_SERVER, null, APConfiguration.getInstance().getIdentifier());
	}

	private final String _displayName;
	/**
	 * Field initializers run before the constructor body, so this value is already set when the
	 * constructor calls getConfigHost and that method needs to fall back to it.
	 */
	private final String _host = NetUtil.getUniqueIPAddressName();
	private final int _port;

	private final List<Integer> _httpsPorts;
	private final List<Integer> _httpPorts;

	public ServerAsset() {
		// Taken once, so a later change to the configured host name shows in getName but not in
		// getDisplayName.
		_displayName = getConfigHost();
		_port = ServerAPI.getCurrentPort();

		final ServerListenerIf[] listeners = ListenerAdmin.listListeners();
		_httpPorts = new ArrayList<Integer>();
		_httpsPorts = new ArrayList<Integer>();

		// Disabled listeners are skipped, and protocols other than exactly "HTTPS" or "HTTP" are
		// ignored because the comparison is case-sensitive.
		for (ServerListenerIf listener : listeners) {
			if (listener.isEnabled()) {
				final String protocol = listener.getProtocol();
				if ("HTTPS".equals(protocol))
					addPort(_httpsPorts, listener);
				else if ("HTTP".equals(protocol))
					addPort(_httpPorts, listener);
			}
		}
	}

	public static Map<AssetType, Collection<Asset>> getServerAssets() {
		// A new map is built on each call with exactly two keys; each collection is copied into an
		// ArrayList<Asset> to widen its element type.
		final Map<AssetType, Collection<Asset>> svrAssets = new HashMap<AssetType, Collection<Asset>>();
		{ // Add JMS aliases.
			final Collection<JMSAliasAsset> jmsAliasAssets = JMSAliasAsset.createAll();
			svrAssets.put(AssetType.JMS_ALIAS, new ArrayList<Asset>(jmsAliasAssets));
		}
		{ // Add broker connections.
			final Collection<BrokerConnectionAsset> brokerConnAssets = BrokerConnectionAsset.createAll();
			svrAssets.put(AssetType.BROKER_CONNECTION, new ArrayList<Asset>(brokerConnAssets));
		}
		return svrAssets;
	}

	// The primary listener's port goes first.
	private void addPort(List<Integer> portList, ServerListenerIf listener) {
		// Example: with [8080] and a non-primary 8443, the port goes in at index 1, giving [8080,
		// 8443]; a primary 5555 then goes in at 0, giving [5555, 8080, 8443]. If there are two
		// primaries, the one added last ends up first.
		portList.add(listener.isPrimary() ? 0 : portList.size(), Integer.valueOf(listener.getPort()));
	}

	public final String getConfigHost() {
		final APConfiguration cfg = APConfiguration.getInstance();
		String hostName = cfg.getHostName();
		// A null or empty configured name falls back to the resolved unique IP address name.
		if (hostName == null || hostName.length() == 0)
			hostName = _host;
		return hostName;
	}

	@Override
	public String getName() {
		return getConfigHost();
	}

	@Override
	public String getDisplayName() {
		return _displayName;
	}

	@Override
	public void addToExtraction(IExtraction extraction, URI uri, String classification) {
		extraction.addIndividual(uri, classification, false, true);
	}

	@Override
	public AssetLocationType getLocation() {
		return LOCATION_TYPE_SERVER;
	}

	@Override
	public AssetCategoryType getCategory() {
		return CATEGORY_TYPE_SERVER;
	}

	public String getHost() {
		return _host;
	}

	public int getPort() {
		return _port;
	}

	@Override
	public void doExtraction(IExtraction extraction) throws APException {
		// Base extraction runs first, then Hostname and Port are set from the resolved host and
		// the current port, the port written as a decimal string.
		super.doExtraction(extraction);

		extraction.setLiteral(this, "{http://namespaces.CentraSite.com/Schema}Hostname", getHost());
		extraction.setLiteral(this, "{http://namespaces.CentraSite.com/Schema}Port", String.valueOf(getPort()));
	}

	@Override
	protected String onJAXRClassification() {
		return "ESBInstanceAsset";
	}

	@Override
	public Class<? extends RegistryBean> getBeanClass() {
		return REGISTRY_BEAN_CLASS;
	}

	@Override
	public void setBean(BeanExtraction beanExtr, RegistryBean bean) {
		final IS_Server svrBean = (IS_Server) bean;
		setBean(beanExtr, svrBean);
	}

	/**
	 * Keeps only the first non-link-local IPv4 and IPv6 address of the unique network interface. A
	 * buffer is appended to only while it is empty, so callers must pass empty buffers to receive
	 * a result. With no interface, both buffers stay as passed.
	 */
	public static void lookupAddresses(StringBuffer ipv4Addr, StringBuffer ipv6Addr) {
		final NetworkInterface iface = NetUtil.getUniqueNetworkInterface();
		if (iface != null) {
			final Enumeration ien = iface.getInetAddresses();
			while (ien.hasMoreElements()) {
				final InetAddress ip = (InetAddress) ien.nextElement();
				if (ip instanceof Inet4Address) {
					Inet4Address ipv4 = (Inet4Address) ip;
					if (!ipv4.isLinkLocalAddress())
						if (ipv4Addr.length() == 0)
							ipv4Addr.append(ipv4.getHostAddress());
				} else if (ip instanceof Inet6Address) {
					final Inet6Address ipv6 = (Inet6Address) ip;
					if (!ipv6.isLinkLocalAddress())
						if (ipv6Addr.length() == 0)
							ipv6Addr.append(ipv6.getHostAddress());
				}
			}
		}
	}

	public void setBean(BeanExtraction beanExtr, final IS_Server svrBean) {
		setAssetBean(svrBean);

		final StringBuffer ipv4Addr = new StringBuffer();
		final StringBuffer ipv6Addr = new StringBuffer();
		lookupAddresses(ipv4Addr, ipv6Addr);
		String ipv6Str = ipv6Addr.toString();
		// Drops a scope suffix, so text ending in "%2" loses that part. A '%' at index 0 is not
		// stripped because the test is pctPos > 0.
		int pctPos = ipv6Str.indexOf('%');
		if (pctPos > 0)
			ipv6Str = ipv6Str.substring(0, pctPos);
		if (StringExt.isEmpty(ipv6Str))
			ipv6Str = null; // Do not associate an empty IPv6 address.

		final Properties props = System.getProperties();
		ServerType serverType = ServerType.IS_INSTANCE;
		// The type is IS_CLUSTER when the server is clustered at this moment, and IS_INSTANCE
		// otherwise.
		if (ClusterManager.isCurrentlyClustered()) {
			serverType = ServerType.IS_CLUSTER;
		}
		Collection<Concept> serverTypes = new ArrayList<Concept>();
		Concept serverTypeConcept = serverType.getAsConcept(beanExtr);
		// A null concept leaves the type collection empty rather than holding null.
		if (serverTypeConcept != null)
			serverTypes.add(serverTypeConcept);

		svrBean.setIS_Server_Type(serverTypes);

		svrBean.setServer_Version(Build.getVersion());
		svrBean.setIP_V6(ipv6Str);
		// Unlike IPv6, the IPv4 value is passed even when empty.
		svrBean.setIP_V4(ipv4Addr.toString());
		svrBean.setHostname(_host);
		// Only the HTTP ports go here, primary first; the HTTPS ports are stored separately at the
		// end.
		svrBean.setPort(_httpPorts);
		// These come from the JVM system properties and are null when a property is unset.
		svrBean.setJVMName(props.getProperty("jvm.name"));
		svrBean.setOSName(props.getProperty("os.name"));
		svrBean.setOSRelease(props.getProperty("os.version"));
		svrBean.setDigest(getDigest());

		Collection<Concept> products = new ArrayList<Concept>();
		products.add(ProductType.WEBMETHODS_INTEGRATION_SERVER.getAsConcept(beanExtr));
		svrBean.setProduct(products);

		svrBean.setHTTPSPorts(_httpsPorts);
	}

	@Override
	public String toString() {
		// Uses the resolved host, not the configured name that getName returns.
		return IPAddressUtil.concatHostAndPortString(getHost(), getPort());
	}

	@Override
	public String getHasURI() {
		return createURI().toString();
	}
}
