package wm.server;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Services of the server's system package WmRoot (interface wm.server.kerberossettings) that the
 * server calls by name: the Kerberos settings in config/kerberos.cnf.
 */
public final class kerberossettings {

    /** The inputs and the system properties that kerberos.cnf holds them as. */
    private static final String[][] KEYS = {{"kerberosRealm", "java.security.krb5.realm"}, {"kerberosKDC", "java.security.krb5.kdc"},
            {"kerberosConfig", "java.security.krb5.conf"}, {"useSubjectCreds", "javax.security.auth.useSubjectCredsOnly"}};

    /**
     * Writes the settings given (not empty) into config/kerberos.cnf under their system property
     * names; the file's other keys stay.
     */
    public static void writeKerberosSettings(IData pipeline) throws ServiceException {
        File file = Server.getResources().getConfigFile("kerberos.cnf");
        Properties props = new Properties();
        IDataCursor c = pipeline.getCursor();
        try {
            if (file.exists()) {
                try (Reader r = new FileReader(file)) {
                    props.load(r);
                }
            }
            for (String[] key : KEYS) {
                String value = IDataUtil.getString(c, key[0]);
                if (value != null && value.length() > 0) {
                    props.setProperty(key[1], value);
                }
            }
            try (Writer w = Files.newBufferedWriter(file.toPath())) {
                props.store(w, null);
            }
        } catch (IOException e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }
}
