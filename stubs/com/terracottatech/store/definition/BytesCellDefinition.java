// Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
package com.terracottatech.store.definition;

import com.terracottatech.store.Type;

/**
 * Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
 * No store server can be had here: DatasetManager.using fails its connect with a
 * StoreException, which the callers handle; the types below carry the members they use.
 * <p>
 * Definition of a cell of type BYTES.
 */
public class BytesCellDefinition extends CellDefinition<byte[]> {

    BytesCellDefinition(String name) {
        super(name, Type.BYTES);
    }
}
