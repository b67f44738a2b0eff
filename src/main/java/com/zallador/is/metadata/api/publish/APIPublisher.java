package com.zallador.is.metadata.api.publish;

import com.zallador.is.metadata.api.beans.APIBean;

/**
 * Contract for pushing API descriptors to a gateway; each call reports success as a boolean
 * instead of throwing.
 */
public interface APIPublisher {
	
	/**
	 * publishes an individual APIBean
	 * @param APIBean
	 * @return true if the publish is successful; otherwise false
	 */
	public boolean publish(APIBean apiBean);
	
	/**
	 * publishes the descriptors returned by the given service
	 * @return true if the publish is successful; otherwise false
	 */
	public boolean publish(String getDescrListService, final String initialWebMethodsPath);

}
