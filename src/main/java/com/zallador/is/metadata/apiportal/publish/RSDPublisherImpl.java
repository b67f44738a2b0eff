package com.zallador.is.metadata.apiportal.publish;

import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.beans.APIBean;
import com.zallador.is.metadata.api.exception.InvalidNamespaceException;
import com.zallador.is.metadata.api.exception.StreamCreationException;
import com.zallador.is.metadata.api.publish.APIPublisher;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;
import com.zallador.is.rest.SwaggerRESTDescriptorGenerator;
import com.zallador.is.rest.openapi.OpenAPIDescriptorGenerator;
import com.wm.app.b2b.server.PackageFS;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.openapi.APIDescriptor;
import com.wm.util.ValidationsUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Optional;

/**
 * RSD Publisher implementation class which supports swagger and OpenAPI specifications.
 *
 */
public class RSDPublisherImpl implements APIPublisher {
	
	private APIConnection connection;
	
	public RSDPublisherImpl(APIConnection connection){
		this.connection = connection;
	}
	
	@Override
	public boolean publish(String rsdName, String type) {
		try {
			String swagger = getSwaggerString(rsdName);
			boolean bStatus =  false;
			// A null or empty specification is reported as false without any network call.
			if(!ValidationsUtil.isNullOREmpty(swagger)){
				String apiPortalIdentifier = readIdentifier(rsdName, connection);
				APIPortalRestClient client = new APIPortalRestClient(connection, new ByteArrayInputStream(swagger.getBytes()),
						apiPortalIdentifier, type, rsdName);
				String identifier = client.invoke();
				if (identifier == null) {
					return false;
				}
				// The file is written only when the identifier is new or changed. A null
				// identifier from an unsuccessful response is reported as false and not written.
				if ((apiPortalIdentifier != null && !apiPortalIdentifier.equals(identifier)) || apiPortalIdentifier == null) {
					writeIdentifier(rsdName, connection, identifier);
				}
				bStatus = true;
			}
			return bStatus;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Method to read the API Portal identifier for the RSD in apiportal.cnf file.
	 * @throws Exception 
	 */
	private String readIdentifier(String rsdName, APIConnection connection) throws Exception {
		try {
			IData data = readFile(getConfigFile(rsdName, connection));
			// Identifiers are stored per connection key, so one descriptor can hold a separate
			// identifier for each portal connection.
			return IDataUtil.getString(data.getCursor(), connection.getKey());
		} catch (Exception e) {
			APLog.error(APMessageBundle.API_PORTAL_CNF_READ_ERROR,rsdName);
			throw e;
		}
	}
	
	/**
	 * writeIdentifier method to write the reponse API Portal identifier to apiportal.cnf file.
	 * @throws Exception 
	 */
	private void writeIdentifier(String rsdName, APIConnection connection, String identifier) throws Exception {
		// The file is read first and one key is overwritten, so identifiers stored for other
		// connections are kept.
		File temp = getConfigFile(rsdName, connection);
		try {	
			IData data = readFile(temp);
			IDataUtil.put(data.getCursor(), connection.getKey(), identifier);
			IDataXMLCoder coder = new IDataXMLCoder();
			coder.writeToFile(temp, data);
		} catch (Exception e) {
			APLog.error(APMessageBundle.API_PORTAL_CNF_WRITE_ERROR,rsdName);
			throw e;
		}
	}
	
	/**
	 * Method to return the cnf file that contains identifier information of the swagger(RSD). Null will be returned 
	 * if the node path of the descriptor cannot be determined.
	 */
	private File getConfigFile(String rsdName, APIConnection connection) throws InvalidNamespaceException {
		File temp = null;
		File apiPortalCnf = null;
		NSName nsName = NSName.create(rsdName);
		NSNode node = getNSRESTDescriptor(nsName);
		if(node != null){
			com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)node.getPackage();
			PackageFS pkgfs = (PackageFS)pkg.getStore();
			temp = pkgfs.getNodePath(node.getNSName());
		}
		if (null != temp) {
			// The file sits in the descriptor's own node directory of its package.
			apiPortalCnf = new File(temp.getAbsolutePath() + File.separator + "apiportal.cnf");
		}
		return apiPortalCnf;
	}

	/**
	 * Method to read an IData from a provided apiportal.cnf file.
	 * 
	 * @param file
	 * @return IData
	 * @throws IOException
	 */
	private IData readFile(File file) throws IOException {
		// A missing file, or a null path, is treated as an empty store rather than as an error.
		if (null != file && file.exists()) {
			IDataXMLCoder coder = new IDataXMLCoder();
			return coder.readFromFile(file);
		}
		return IDataFactory.create();
	}

	/**
	 * Retrieves the NSNode based on the input NSName passed.
	 * 
	 * @param nsName
	 * @return
	 * @throws InvalidNamespaceException
	 */
	private NSNode getNSRESTDescriptor(NSName nsName) throws InvalidNamespaceException {
		NSNode node = Namespace.current().getNode(nsName);
		// Nodes that are missing or of another type raise InvalidNamespaceException, so this never
		// returns null. That makes the null check in getSwaggerString never apply.
		return Optional.ofNullable(node).map(v -> {
			if (v instanceof NSRESTDescriptor || v instanceof APIDescriptor || v instanceof NSRESTConsumerDescriptor) {
				return v;
			}
			return null;
		}).orElseThrow(() -> new InvalidNamespaceException(connection, "API_PORTAL", nsName.getFullName()));
	}

	/**
	 * Generates the swagger specification of the given descriptor.
	 * @param rsdName
	 * @return
	 * @throws StreamCreationException
	 */
	private String getSwaggerString(String rsdName) throws Exception {
		NSName nsName = NSName.create(rsdName);
		try {
			NSNode rsdNode = getNSRESTDescriptor(nsName);
			
			if (rsdNode == null) {
				return null;
			}
		/** 
		 * Rest Code
		 */
			else if (rsdNode instanceof NSRESTDescriptor) {
				return new SwaggerRESTDescriptorGenerator((NSRESTDescriptor) rsdNode).getRESTDescriptor();
			} 
		/** 
		 * OpenAPI Code
		 */
			else if(rsdNode instanceof APIDescriptor){
				return new OpenAPIDescriptorGenerator((APIDescriptor) rsdNode).getRESTDescriptor();
			}
		/** 
		 * Run Time Code
		 */
			else if (rsdNode instanceof NSRESTConsumerDescriptor) {
				NSRESTConsumerDescriptor consumerRSD = (NSRESTConsumerDescriptor) rsdNode;
				// The consumer descriptor's source is loaded on first use from its node path in
				// the package store.
				if (consumerRSD.getSwaggerSource() == null || consumerRSD.getSwaggerSource().getSource() == null) {
					// load the swagger source from the package store when it is not loaded yet
					com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) Namespace.current().getPackage(consumerRSD.getPackage().getName());
					String filePath = pkg.getStore().getNodePath(consumerRSD.getNSName()).getPath();
					consumerRSD.loadSwaggerSource(filePath);
				}
				return consumerRSD.getSwaggerSource().getSource();
			}
			else{
				return null;
			}
		} catch (Exception e) {
			throw new StreamCreationException(e, "API_PORTAL", rsdName);
		}
		
	}

	@Override
	public boolean publish(APIBean apiBean) {
		return false;
	}

}
