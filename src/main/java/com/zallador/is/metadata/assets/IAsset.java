package com.zallador.is.metadata.assets;

import java.net.URI;

/**
 * An asset as an extraction sees it: its name, displayable name, registry classification and URI.
 */
public interface IAsset {

    String getName();

    String getDisplayName();

    String getClassification();

    URI getURI();
}
