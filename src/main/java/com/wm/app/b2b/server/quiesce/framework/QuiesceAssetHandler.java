package com.wm.app.b2b.server.quiesce.framework;

import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;

/**
 * QuiesceAssetHandler is a interface that needs to be implemented by any
 * component in Integration Server. When a component registers with the server
 * with a quiesce handler, server would start calling the component to quiesce
 * and resume when the server goes to QUIESCE and ACTIVE mode, respectively.
 */
public interface QuiesceAssetHandler {
	/**
	 * Interface fields are implicitly static and final, so this constant is shared by every
	 * handler and cannot be changed per instance.
	 */
	boolean requiredHandler=true;

	/**
	 * The customization required for a particular component to quiesce the assets
	 * should be implemented in this method. This method will be called when
	 * Server transition to QUIESCE mode from ACTIVE mode.
	 *
	 * @param ISStatus
	 * 
	 * @return - QuiesceAssetHandlerReport - returns the status of quiesce
	 *         operation.
	 */
	QuiesceAssetHandlerReport quiesceAssets(IS_STATUS ISStatus);

	/**
	 * The customization required for a particular component to resume the assets to
	 * active mode should be implemented in this method. This method will be
	 * called when Server transition to ACTIVE mode from QUIESCE mode.
	 * 
	 * @return - QuiesceAssetHandlerReport - returns the status of resume
	 *         operation.
	 */
	QuiesceAssetHandlerReport resumeAssets();

	/**
	 * interestedAssetType - The expectation is when a component get registered with
	 * server, it will include a type. Handlers are grouped by this type.
	 * <p>
	 * 
	 * @return - AssetType - the asset type for which the quiesce handler is
	 *         interested.
	 */
	AssetType interestedAssetType();
	
	/**
	 * Set the optionality of this Handler. Does nothing by default.
	 * 
	 * @param required whether the handler is required.
	 */
	
	default void setRequiredHandler(boolean required) {
	}
	
	/**
	 * Tells whether the handler is used.
	 * @return Default is always required.
	 */
	default boolean isRequiredHandler() {
		// Unless an implementation overrides this method, every handler reports as required and is
		// always called by goQuiet and goActive.
		return requiredHandler;
	}

}
