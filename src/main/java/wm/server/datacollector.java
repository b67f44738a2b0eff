package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.zallador.is.monitor.api.API;

/**
 * Services of the server's system package WmRoot (interface wm.server.datacollector) that the
 * deployer calls: the settings of the statistics data collector.
 */
public final class datacollector {

    /** Inputs the settings of monitor.cnf (maxResults, enabled and the rest): saved there; outputs message. */
    public static void configure(IData pipeline) throws ServiceException {
        try {
            API.getAdmin().configure(IDataUtil.clone(pipeline));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "message", "Statistics data collector settings saved");
        c.destroy();
    }
}
