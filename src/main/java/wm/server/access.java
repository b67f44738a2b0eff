package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Services of the server's system package WmRoot (interface wm.server.access) that the server
 * calls by name: its local users.
 */
public final class access {

    /** Adds the local users of "users", one "name;password" a line, and saves users.cnf. */
    public static void addUsers(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String users = IDataUtil.getString(c, "users");
        c.destroy();
        try {
            for (String line : users.split("\\r?\\n")) {
                String[] nameAndPassword = line.split(";", 2);
                User u = UserManager.addUser(nameAndPassword[0].trim());
                if (u != null && nameAndPassword.length > 1) {
                    u.setPassword(nameAndPassword[1]);
                }
            }
            UserManager.save();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
