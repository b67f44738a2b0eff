package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.data.IData;

import java.io.IOException;

/**
 * Services of the server's system package WmRoot (interface wm.server.dispatcher) that the deployer
 * calls: the dispatcher's Broker settings, saved in config/dispatch.cnf.
 */
public final class dispatcher {

    /** Inputs: the Broker transport settings that Configurator.setBrokerSettings reads. */
    public static void setBrokerSettings(IData pipeline) throws ServiceException {
        try {
            Configurator.setBrokerSettings(pipeline);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }
}
