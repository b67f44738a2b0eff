package com.wm.app.b2b.server.cm.admin.mqtt;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.cm.admin.SecureConnectionAlias;
import com.wm.app.b2b.server.cm.producer.mqtt.MQTTProducerClientHandle;
import com.wm.app.b2b.server.cm.producer.mqtt.MockMQTTProcuderClientHandle;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSMQTTTrigger;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ValidationsUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Observer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Object representation of a MQTT 3.x based connection.
 *
 */
public class MQTTConnectionAlias extends SecureConnectionAlias implements
		MqttCallback {

	/**
	 * clientId prefix to prepend to the clientId set by the user in each Alias.
	 */
	private final static String _clientIdPrefix = Config
			.getProperty("watt.server.mqtt.clientIdPrefix");

	private boolean _cleanSessionEnabled;
	private int _timeout;
	private int _keepAlive;

	private boolean _willEnabled;
	/**
	 * Assigned only when the will is enabled; a later setFromData with the will disabled leaves
	 * the earlier value in place rather than clearing it.
	 */
	private NSMQTTTrigger.QOSMode _willQos;
	private boolean _willRetain;
	private String _willTopic;
	private String _willPayload;
	private String _willOnConnectPayload;
	private String _willOnDisconnectPayload;

	/**
	 * Shared by setFromData and getAsData so output reads back as input; will_qos_display and
	 * clientIdPrefix are only written, never read.
	 */
	private static final String KEY_CLEAN_SESSION_ENABLED = "cleanSessionEnabled";
	private static final String KEY_TIMEOUT = "timeout";
	private static final String KEY_KEEP_ALIVE = "keepAlive";
	private static final String KEY_WILL_ENABLE = "will_enabled";
	private static final String KEY_WILL_QOS = "will_qos";
	private static final String KEY_WILL_QOS_DISPLAY = "will_qos_display";
	private static final String KEY_WILL_RETAIN = "will_retain";
	private static final String KEY_WILL_TOPIC = "will_topic";
	private static final String KEY_WILL_PAYLOAD = "will_payload";
	private static final String KEY_WILL_ON_CONNECT_PAYLOAD = "will_onConnectPayload";
	private static final String KEY_WILL_ON_DISCONNECT_PAYLOAD = "will_onDisconnectPayload";
	private static final String KEY_CLIENTID_PREFIX = "clientIdPrefix";

	/**
	 * Created lazily by connect or getClientHandle and set back to null by disconnect after a
	 * successful close.
	 */
	private MQTTProducerClientHandle _clientHandle;

	public MQTTConnectionAlias(IData idata) throws CommonMessagingException {
		super(idata);
	}

	@Override
	public ConnectionType getType() {
		return ConnectionType.MQTT3;
	}

	public boolean isCleanSessionEnabled() {
		return _cleanSessionEnabled;
	}

	public int getTimeout() {
		return _timeout;
	}

	public void setTimeout(int timeout) {
		this._timeout = timeout;
	}

	public int getKeepAlive() {
		return _keepAlive;
	}

	public void setKeepAlive(int keepAlive) {
		this._keepAlive = keepAlive;
	}

	public boolean isWillEnabled() {
		return _willEnabled;
	}

	public NSMQTTTrigger.QOSMode getWillQos() {
		return _willQos;
	}

	public boolean isWillRetain() {
		return _willRetain;
	}

	public String getWillTopic() {
		return _willTopic;
	}

	public String getWillPayload() {
		return _willPayload;
	}

	public String getWillOnConnectPayload() {
		return _willOnConnectPayload;
	}

	public String getWillOnDisconnectPayload() {
		return _willOnDisconnectPayload;
	}

	@Override
	public void setFromData(IData idata) throws CommonMessagingException {
		super.setFromData(idata);

		IDataCursor cr = idata.getCursor();

		_cleanSessionEnabled = getBooleanFromIData(cr, KEY_CLEAN_SESSION_ENABLED);
		// A missing key yields 30 and a negative value is also replaced by 30, so for example -5
		// becomes 30 while 0 is kept.
		_timeout = IDataUtil.getInt(cr, KEY_TIMEOUT, 30);
		if(_timeout < 0) {
			_timeout = 30;
		}

		// Same rule as timeout with a default of 60: a missing or negative keep-alive becomes 60.
		_keepAlive = IDataUtil.getInt(cr, KEY_KEEP_ALIVE, 60);
		if(_keepAlive < 0) {
			_keepAlive = 60;
		}

		_willEnabled = getBooleanFromIData(cr, KEY_WILL_ENABLE);
		if (_willEnabled) {
			// When the will is enabled, will_qos must hold an integer string; a missing or
			// non-numeric value makes Integer.parseInt throw NumberFormatException, e.g. "1" is
			// passed to QOSMode.create as 1.
			_willQos = NSMQTTTrigger.QOSMode.create(Integer.parseInt(IDataUtil.getString(cr,
					KEY_WILL_QOS)));
		}
		_willRetain = getBooleanFromIData(cr, KEY_WILL_RETAIN);
		_willTopic = IDataUtil.getString(cr, KEY_WILL_TOPIC);
		_willPayload = IDataUtil.getString(cr, KEY_WILL_PAYLOAD);
		_willOnConnectPayload = IDataUtil.getString(cr,
				KEY_WILL_ON_CONNECT_PAYLOAD);
		_willOnDisconnectPayload = IDataUtil.getString(cr,
				KEY_WILL_ON_DISCONNECT_PAYLOAD);
	}

	/**
	 * Generate idata representation of this connection alias.
	 */
	@Override
	public IData getAsData(boolean includeRuntimeData) {
		// A null result from the superclass is returned unchanged, without adding MQTT keys.
		IData output = super.getAsData(includeRuntimeData);
		if (output == null) {
			return null;
		}
		IDataCursor cr = output.getCursor();

		IDataUtil.put(cr, "host", this.getHost());
		IDataUtil.put(cr, KEY_CLEAN_SESSION_ENABLED, _cleanSessionEnabled);
		IDataUtil.put(cr, KEY_TIMEOUT, _timeout);
		IDataUtil.put(cr, KEY_KEEP_ALIVE, _keepAlive);
		IDataUtil.put(cr, KEY_WILL_ENABLE, _willEnabled);
		// QoS and topic are written only when enabled, which also avoids calling toInt on a null
		// _willQos.
		if (_willEnabled) {
			IDataUtil.put(cr, KEY_WILL_QOS, _willQos.toInt());
			IDataUtil.put(cr, KEY_WILL_QOS_DISPLAY, _willQos.toString());
			IDataUtil.put(cr, KEY_WILL_TOPIC, _willTopic);
		}
		IDataUtil.put(cr, KEY_WILL_RETAIN, _willRetain);
		IDataUtil.put(cr, KEY_WILL_PAYLOAD, _willPayload);
		IDataUtil.put(cr, KEY_WILL_ON_CONNECT_PAYLOAD, _willOnConnectPayload);
		IDataUtil.put(cr, KEY_WILL_ON_DISCONNECT_PAYLOAD,
				_willOnDisconnectPayload);
		// The configured prefix is exposed only with runtime data; the stored client id stays
		// unprefixed.
		if (includeRuntimeData) {
			IDataUtil.put(cr, KEY_CLIENTID_PREFIX, _clientIdPrefix);
		}

		cr.destroy();

		return output;
	}

	@Override
	public String getClientId() {
		// With prefix "IS_" and stored id "client1" the result is "IS_client1"; a null or empty
		// prefix returns the stored id as is.
		String clientId = super.getClientId();
		if (_clientIdPrefix != null && _clientIdPrefix.length() > 0) {
			clientId = _clientIdPrefix + clientId;
		}
		return clientId;
	}

	/**
	 * Declared final so subclasses cannot replace the password lookup; it delegates unchanged.
	 */
	@Override
	protected final String retrievePassword() {
		return super.retrievePassword();
	}

	/**
	 * Registers the observer to this connection.
	 */
	@Override
	public void addObserver(Observer o) {
		super.addObserver(o);
	}

	/**
	 * Removes the observer from the observer list.
	 */
	@Override
	public void deleteObserver(Observer o) {
		super.deleteObserver(o);
	}

	/**
	 * Creates the client handle if needed and opens its connection.
	 */
	@Override
	protected void connect() throws CommonMessagingException {

		// Mock hosts get a mock client handle.
		if (_clientHandle == null && getHost() != null
				&& getHost().startsWith("mock-tcp://localhost")) {
			_clientHandle = new MockMQTTProcuderClientHandle(this);
		}

		// Falls back to a real MQTTProducerClientHandle when no mock or earlier handle exists.
		getClientHandle().createConnection();
	}

	/**
	 * Override of the disconnect() method that also closes and de-references
	 * the client handle.
	 */
	@Override
	protected void disconnect() {

		// The superclass disconnect runs first, before the handle is closed.
		super.disconnect();

		if (_clientHandle != null) {
			try {
				_clientHandle.closeConnection();
				// Reached only if closeConnection returns normally; on an exception the handle
				// reference is kept and the error is logged.
				_clientHandle = null;
			}

			catch (Throwable t) {
				Server.logError(t);
				JournalLogger.logError(24, 173,
						new String[] { getName(), t.toString() });
			}
		}
	}

	/**
	 * Returns the client handle's instance. If there isn't one yet, then a new
	 * instance is created.
	 */
	public MQTTProducerClientHandle getClientHandle() {
		if (_clientHandle == null) {
			_clientHandle = new MQTTProducerClientHandle(this);
		}
		return _clientHandle;
	}

	/**
	 * The override for {@link MqttCallback#connectionLost(Throwable)}; reports
	 * the failure and stops.
	 */
	public void connectionLost(Throwable cause) {
		// Passes the Paho failure cause on to reportFailureAndStop.
		reportFailureAndStop(cause);
	}

	/**
	 * The override for the {@link MqttCallback#deliveryComplete(IMqttDeliveryToken)}
	 * . No implementation is needed here.
	 */
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	/**
	 * The override for the
	 * {@link MqttCallback#messageArrived(String, MqttMessage)} method. No
	 * implementation is needed here.
	 */
	public void messageArrived(String topic, MqttMessage message) {
	}

	@Override
	public void validate() throws CommonMessagingException {
		super.validate();

		// A client id must start with a letter followed by letters, digits, underscores or dollar
		// signs, so "client_1" passes and "1client" fails.
		String clientIDregex = "([a-zA-Z][a-zA-Z0-9_$]*)";
		boolean isHostProtocolValid = getHost().toLowerCase().startsWith("tcp://")
				|| getHost().startsWith("ssl://")
				|| getHost().startsWith("local://")
				|| getHost().startsWith("mock-tcp://");

		File serverDir = Server.getHomeDir();
		Resources resources = new Resources(serverDir, false);
		String[] validPkgList = resources.getPackageList();
		Arrays.asList(validPkgList).contains(getPackage());

		// Checks run in order and the first failure throws, so a missing name is reported before
		// any other problem.
		if (ValidationsUtil.isNullOREmpty(getName())) {
			throw new CommonMessagingException(
					CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "name");
		}
		if (ValidationsUtil.isNullOREmpty(getDescription())) {
			throw new CommonMessagingException(
					CommonMessagingBundle.MISSING_REQUIRED_PARAMETER,
					"description");
		}
		if (ValidationsUtil.isNullOREmpty(getPackage())) {
			throw new CommonMessagingException(
					CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "package");
		}
		// getClientId is the overridden one here, so the format check at the next step applies to
		// the prefixed id.
		if (ValidationsUtil.isNullOREmpty(getClientId())) {
			throw new CommonMessagingException(
					CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "clientId");
		}
		if (!getClientId().matches(clientIDregex)) {
			throw new CommonMessagingException(
					CommonMessagingBundle.CLIENTID_INVALID_FORMAT);
		}
		if (!isHostProtocolValid) {
			throw new CommonMessagingException(
					CommonMessagingBundle.HOST_URI_INVALID);
		}
		// A will topic is required only when the will is enabled.
		if (isWillEnabled() && ValidationsUtil.isNullOREmpty(getWillTopic())) {
			throw new CommonMessagingException(
					CommonMessagingBundle.WILL_TOPIC_MISSING);
		}
	}

}
