package com.zallador.is.metadata.apigateway.publish;

import com.zallador.is.metadata.IDescriptor;
import com.zallador.is.metadata.OpenAPIConsumerDescriptor;
import com.zallador.is.metadata.OpenAPIProviderDescriptor;
import com.zallador.is.metadata.SwaggerConsumerDescriptor;
import com.zallador.is.metadata.SwaggerDescriptor;
import com.zallador.is.metadata.WSDescriptor;
import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.beans.APIBean;
import com.zallador.is.metadata.api.exception.InvalidNamespaceException;
import com.zallador.is.metadata.api.publish.APIPublisher;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;
import com.wm.app.b2b.server.PackageFS;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.RESTDescriptor;
import com.wm.lang.ns.openapi.APIDescriptor;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.util.ValidationsUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Publishes Integration Server descriptors to API Gateway. It keeps the gateway's API id for each
 * descriptor in an apigateway.cnf file in the descriptor's node folder, keyed by gateway host.
 */
public class APIPublisherImpl implements APIPublisher {

	private APIConnection connection;

	public APIPublisherImpl(APIConnection connection) {
		this.connection =  connection;
	}

	/**
	 * Publish API using API descriptor specified
	 *
	 * @param apiBean  API Bean
	 * @return true upon successful publish ,false otherwise
	 */
	@Override
	public boolean publish(final APIBean apiBean) {
		// Any exception makes the publish return false. A cloud API that fails on an unknown
		// namespace also gets response code 400.
		try {
			final NSName nsName = NSName.create(apiBean.getDescriptorName());
			if(null == nsName) {
				APLog.error(APMessageBundle.API_GATEWAY_INVALID_NAMESPACE, nsName);
				return false;
			}
			final IDescriptor descriptor = getDescriptorImpl(nsName);
			// The type must be set before readIdentifier runs, because the config file lookup
			// takes apiBean.getType().
			apiBean.setType(descriptor.getDescriptorType());
			String descriptorString = descriptor.getDescriptorString();
			String apiID;
			// Cloud APIs carry their id in the bean and never read or write the cnf file.
			if(apiBean.isCloudApi()) {
				apiID = apiBean.getApiID();
			} else {
				// This also sets the bean's publisher host when a stored id is found for one of
				// the known connections.
				apiID = readIdentifier(nsName,apiBean,this.connection);
			}
			// A null or empty descriptor string is sent as an empty body, not as a failure.
			final APIGatewayRestClient client = new APIGatewayRestClient(this.connection, new ByteArrayInputStream(getBytes(descriptorString)), apiID , apiBean);
			final String identifier = client.invoke();
			if (identifier == null) {
				return false;
			}
			// store the identifier when none was stored, it changed, or it was stored for another host
			if (!apiBean.isCloudApi() && ((apiID != null && (!apiID.equals(identifier) || !this.connection.getHost().equals(apiBean.getPublisherHostPort()))) || apiID == null)) {
				writeIdentifier(nsName, apiBean.getType(), connection, identifier);
			}
			return true;

		} catch (final Exception e) {
			if(e instanceof InvalidNamespaceException && apiBean.isCloudApi()) {
				apiBean.setResponseCode(400);
			}
			return false;
		}
	}

	/**
	 * Returns UTF-8 bytes, or a zero-length array for null or empty input.
	 */
	public byte[] getBytes(String str) {
		byte[] bytes = new byte[0];
		if(!ValidationsUtil.isNullOREmpty(str)) {
			bytes = str.getBytes(StandardCharsets.UTF_8);
		}
		return bytes;
	}

	/**
	 * Get the file to store configuration details.
	 *
	 * @param node
	 * @param type
	 *            - type of the descriptor(swagger, openapi, rest consumer,
	 *            etc).
	 * @return generated file
	 *
	 */
	private File getConfigFile(final NSNode node, final String type) {
		File temp = null;
		File apiGatewayCnf = null;
		// A null node or an unresolved node path yields null. readFile then treats that as "no
		// file".
		if(node != null){
			com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) node.getPackage();
			PackageFS pkgfs = (PackageFS)pkg.getStore();
			temp =pkgfs.getNodePath(node.getNSName());
		}
		if (null != temp) {
			// There is one file per descriptor node. The type argument does not change the path.
			apiGatewayCnf = new File(temp.getAbsolutePath() + File.separator + "apigateway.cnf");
		}
		return apiGatewayCnf;
	}

	/**
	 * This method reads the content of an existing file and returns as IData.
	 *
	 * @param file
	 * @return IData of the file contents
	 * @throws IOException
	 */
	public IData readFile(final File file) throws IOException {
		// A missing file gives an empty IData, so the first write creates the file from scratch.
		if(null != file && file.exists()) {
			IDataXMLCoder coder = new IDataXMLCoder();
			return coder.readFromFile(file);
		} else {
			return IDataFactory.create();
		}
	}

	/**
	 * This method reads the API identifier from the .cnf file corresponding to the
	 * descriptor deployed.
	 *
	 * @param nsName
	 * @param apiBean
	 * @param connection
	 * @throws Exception
	 *             {@link Exception}
	 */
	private String readIdentifier(final NSName nsName, final APIBean apiBean, final APIConnection connection) throws Exception {
		try {
			final NSNode node = getDescriptor(nsName);
			final IData data = readFile(getConfigFile(node, apiBean.getType()));
			// Tries each known gateway connection in list order, and the first host with a
			// non-empty stored id wins. With no match, the last lookup result is returned, which
			// may be null or empty.
			List<String> connectionList = APIGatewayPublishEvent.getConnectionList();
			int size = connectionList.size();
			String apiID = null;
			for(int i=0; i<size; i++){
				// Only the host varies. The credentials of the passed connection are reused for
				// every entry.
				APIConnection conn = new APIConnection(connection.getUserName(), connection.getPassword(), connectionList.get(i));				
				apiID = readFromIData(data, conn);
				if(!ValidationsUtil.isNullOREmpty(apiID))
				{
					apiBean.setPublisherHostPort(connectionList.get(i));
					break;
				}
			}
			return apiID;
		} catch (final Exception e) {
			APLog.error(APMessageBundle.API_GATEWAY_CNF_READ_ERROR, nsName.getFullName());
			throw e;
		}
	}

	public String readFromIData(IData data,APIConnection connection)
	{
		// The cnf IData is a flat map from gateway host to API id.
		return IDataUtil.getString(data.getCursor(), connection.getHost());
	}

	/**
	 * Writes the API identifier to the api specific .cnf file.
	 *
	 * @param nsName
	 * @param connection
	 * @param identifier
	 *            : api id.
	 * @throws Exception
	 */
	private void writeIdentifier(final NSName nsName, final String type, final APIConnection connection, final String identifier)
			throws Exception {
		try {
			final NSNode node = getDescriptor(nsName);
			File file = getConfigFile(node, type);
			final IData data = readFile(file);
			writeToFile(data, file, connection, identifier);
		} catch (final Exception e) {
			APLog.error(APMessageBundle.API_GATEWAY_CNF_WRITE_ERROR, nsName.getFullName());
			throw e;
		}
	}
	
	/**
	 * Get Descriptor node by Name & validate if its REST, Open API or web service descriptor
	 * @param nsName
	 * @throws InvalidNamespaceException 
	 */
	private NSNode getDescriptor(final NSName nsName) throws InvalidNamespaceException {
		// Accepts only REST, OpenAPI or web service descriptor nodes. A missing node or any other
		// node type throws InvalidNamespaceException.
		NSNode node = Namespace.current().getNode(nsName);
		return Optional.ofNullable(node).map(v -> {
			if(!(v instanceof RESTDescriptor) && !(v instanceof APIDescriptor) && !(v instanceof NSWSDescriptor)) {
				return null;
			} else {
				return v;
			}
		}).orElseThrow(() -> new InvalidNamespaceException(connection, "API_GATEWAY", nsName.getFullName()));
	}
	
	

	/**
	 * This method writes the information in IData object into the cnf file
	 * specified.
	 *
	 * @param identifier
	 *            : Api ID
	 * @throws IOException
	 */
	public void writeToFile(final IData data, File file, final APIConnection connection, final String identifier) throws IOException {
		// Overwrites only this host's entry and keeps ids stored for other hosts, because the
		// existing file content is read first.
		IDataUtil.put(data.getCursor(), connection.getHost(), identifier);
		IDataXMLCoder coder = new IDataXMLCoder();
		coder.writeToFile(file, data);
	}
	

	/**
	 * Not supported; always returns false.
	 *
	 * @param rsdName
	 * @param type
	 * @return false
	 */
	@Override
	public boolean publish(final String rsdName, final String type) {
		return false;
	}
	
	
	/**
	 * Get Descriptor node by Name
	 * @param nsName
	 * @throws InvalidNamespaceException
	 */
	private IDescriptor getDescriptorImpl(final NSName nsName) throws InvalidNamespaceException {
		final AtomicReference<IDescriptor> descriptor = new AtomicReference<>();
		final NSNode node = Namespace.current().getNode(nsName);
		// The order of the checks decides which wrapper a node gets when it matches more than one
		// type. A node matching none of them leads to the exception below.
		Optional.ofNullable(node).ifPresent(v -> {
			if(v instanceof NSProviderDescriptor) {
				descriptor.set(new OpenAPIProviderDescriptor(nsName, connection));
			} else if(v instanceof NSRESTDescriptor) {
				descriptor.set(new SwaggerDescriptor(nsName, connection));
			} else if(v instanceof NSRESTConsumerDescriptor) {
				descriptor.set(new SwaggerConsumerDescriptor(nsName, connection));
			} else if(v instanceof NSWSDescriptor) {
				descriptor.set(new WSDescriptor(nsName, connection));
			} else if(v instanceof NSConsumerDescriptor) {
				descriptor.set(new OpenAPIConsumerDescriptor(nsName, connection));
			}
		});
		// nsName is guarded here for the message only.
		return Optional.ofNullable(descriptor.get()).orElseThrow(() -> new InvalidNamespaceException(connection, "API_GATEWAY", nsName != null ? nsName.getFullName() : "NULL"));
	}

	public List<APIBean> getApiData(String[] descriptorNames) throws ServiceException {
		List<APIBean> apiBeans = new ArrayList<>();
		APIGatewayRestClient client = new APIGatewayRestClient(connection);
		// One empty name aborts the whole call, even when earlier names were already processed.
		for (String descriptorName : descriptorNames) {
			if (ValidationsUtil.isNullOREmpty(descriptorName)) {
				throw new ServiceException("Illegal argument : descriptor name is a required field.");
			}
			APIBean bean = new APIBean();
			bean.setApiName("");
			bean.setApiVersion("");
			bean.setDescriptorName(descriptorName);
			final NSName nsName = NSName.create(descriptorName);
			if (null == nsName) {
				// An unparseable name still adds a bean, with empty name and version.
				APLog.error(APMessageBundle.API_GATEWAY_INVALID_NAMESPACE, nsName);
			} else {
				try {
					final IDescriptor descriptor = getDescriptorImpl(nsName);
					bean.setType(descriptor.getDescriptorType());
					final String apiID = readIdentifier(nsName, bean, connection);
					// The bean is replaced by the client's result, so the type and publisher host
					// set above are not carried over.
					bean = client.getApiNameAndVersion(descriptorName, apiID);
				} catch (Exception e) {
					// Failures are logged per descriptor, and the bean keeps its empty name and
					// version.
					APLog.error(APMessageBundle.API_GATEWAY_GET_API_DATA_INTERNAL_ERROR, nsName, e.getMessage());
				}
			}
			apiBeans.add(bean);
		}
		return apiBeans;
	}

}
