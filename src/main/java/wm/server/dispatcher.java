package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;

/**
 * Services of the server's system package WmRoot (interface wm.server.dispatcher) that the deployer
 * calls: the dispatcher's Broker settings, saved in config/dispatch.cnf. The node of
 * wm.server.dispatcher.adminui:setBrokerSettings, which a changed Broker messaging alias calls, names
 * setBrokerSettings here.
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

    /**
     * Outputs: the Broker settings as setBrokerSettings saved them in dispatch.cnf, under the keys
     * it takes (the passwords as the mask that it reads as "the one saved").
     */
    public static void getBrokerSettings(IData pipeline) {
        IData factory = child(Configurator.getTransportProps(), Configurator.KEY_BROKERTRANSPORTFACTORY);
        IDataCursor f = factory.getCursor();
        IDataCursor e = child(child(factory, Configurator.KEY_ENDPOINTS), Configurator.KEY_DEFAULT_ENDPOINT).getCursor();
        IDataCursor c = pipeline.getCursor();
        for (String key : new String[] {Configurator.KEY_BROKER_HOST, Configurator.KEY_BROKER_NAME, Configurator.KEY_CLIENT_GROUP,
                Configurator.KEY_IS_CLIENT_PREFIX_SHARED, Configurator.KEY_CLIENT_AUTH, Configurator.KEY_BROKER_USER,
                Configurator.KEY_CERT_FILE, Configurator.KEY_CERT_FILE_TYPE, Configurator.KEY_TRUSTSTORE,
                Configurator.KEY_TRUSTSTORE_TYPE, Configurator.KEY_DNAME, Configurator.KEY_ISENCRYPTED}) {
            IDataUtil.put(c, key, IDataUtil.getString(e, key));
        }
        IDataUtil.put(c, Configurator.KEY_BROKER_PASSWORD, Configurator.PASSWORD_STRING);
        IDataUtil.put(c, Configurator.KEY_PASSWORD, Configurator.PASSWORD_STRING);
        IDataUtil.put(c, Configurator.KEY_BROKERCONFIGURATION, IDataUtil.getString(f, Configurator.KEY_BROKERCONFIGURATION));
        IDataUtil.put(c, Configurator.KEY_CLIENT_PREFIX, IDataUtil.getString(f, Configurator.KEY_CLIENT_PREFIX));
        c.destroy();
        e.destroy();
        f.destroy();
    }

    /** The record under key, an empty one where there is none. */
    private static IData child(IData parent, String key) {
        IData d = parent == null ? null : IDataUtil.getIData(parent.getCursor(), key);
        return d != null ? d : IDataFactory.create();
    }
}
