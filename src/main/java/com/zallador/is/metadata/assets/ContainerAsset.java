package com.zallador.is.metadata.assets;

import java.util.List;

/**
 * An asset that holds other assets (a folder or a REST resource).
 */
public interface ContainerAsset extends IAsset {

    void addMember(Asset member);

    List<Asset> getMembers();
}
