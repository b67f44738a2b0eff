package com.zallador.is.scaffolding.resources;

/**
 * 
 * English resource bundle for manifest processing log messages;
 * the messages are inherited from the base bundle.
 * 
 */
public class ManifestProcessingMsgBundle_en extends ManifestProcessingMsgBundle {
}
