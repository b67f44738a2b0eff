package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.parsing.ParsingManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;

/**
 * Services of the server's system package WmRoot (interface wm.server.parsing) that the deployer
 * calls: the settings of the XML parsing manager, saved in config/parsing.cnf.
 */
public final class parsing {

    /**
     * Inputs: any of the parsing manager's settings (defaultPartitionBytes, useCache,
     * maximumHeapBytes, maximumDocBytes, useBigMemory, maximumBigMemoryBytes); those given are set
     * and saved; the store is built with them at the next start.
     */
    public static void saveSettings(IData pipeline) throws ServiceException {
        ParsingManager pm = ParsingManager.getInstance();
        IDataCursor c = pipeline.getCursor();
        String v;
        if ((v = IDataUtil.getString(c, ParsingManager.DEFAULT_PARTITION_BYTES)) != null) {
            pm.setDefaulPartitionBytes(v);
        }
        if ((v = IDataUtil.getString(c, ParsingManager.USE_CACHE)) != null) {
            pm.setUseCache(Boolean.parseBoolean(v));
        }
        if ((v = IDataUtil.getString(c, ParsingManager.MAX_HEAP_BYTES)) != null) {
            pm.setMaximumHeapBytes(v);
        }
        if ((v = IDataUtil.getString(c, ParsingManager.MAX_DOC_BYTES)) != null) {
            pm.setMaximumDocBytes(v);
        }
        if ((v = IDataUtil.getString(c, ParsingManager.USE_BIG_MEM)) != null) {
            pm.setBigMemory(Boolean.parseBoolean(v));
        }
        if ((v = IDataUtil.getString(c, ParsingManager.MAX_BIG_MEM)) != null) {
            pm.setMaximumBigMemory(v);
        }
        c.destroy();
        try {
            pm.saveSettings();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }
}
