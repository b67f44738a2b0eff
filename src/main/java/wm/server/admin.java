package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Config;

import java.io.IOException;

/**
 * Services of the server's system package WmRoot (interface wm.server.admin) that the deployer
 * calls to apply server settings.
 */
public final class admin {

    /** Sets each setting of the input (name: value) and saves config/server.cnf. */
    public static void setSettings(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        while (c.next()) {
            if (c.getValue() instanceof String) {
                Config.setProperty(c.getKey(), (String) c.getValue());
            }
        }
        c.destroy();
        save();
    }

    /**
     * Makes the settings whose input value is "on" the visible extended settings
     * (watt.server.extendedSettingsList, names separated by ";") and saves config/server.cnf.
     */
    public static void setExtendedSettingsVisible(IData pipeline) throws ServiceException {
        StringBuilder list = new StringBuilder();
        IDataCursor c = pipeline.getCursor();
        while (c.next()) {
            if ("on".equals(c.getValue())) {
                list.append(list.length() == 0 ? "" : ";").append(c.getKey());
            }
        }
        c.destroy();
        Config.setProperty("watt.server.extendedSettingsList", list.toString());
        save();
    }

    private static void save() throws ServiceException {
        try {
            Config.save();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }
}
