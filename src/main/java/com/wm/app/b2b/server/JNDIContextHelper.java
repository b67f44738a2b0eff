package com.wm.app.b2b.server;

import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * The server's own naming context, in which the data sources of the JDBC function aliases
 * ("java:webmethods/jdbc/ALIAS") and of the messaging connection aliases ("java:webmethods/um/ALIAS")
 * are bound for the components that look them up. It lives in this JVM only; an InitialContext made
 * with getJNDIEnvironment() reaches the same bindings.
 */
public class JNDIContextHelper {

    public static final String ROOT = "java:webmethods";

    private static volatile ServerContext gContext;

    private JNDIContextHelper() {
    }

    /** Creates the context on the first call; later calls keep the bindings. */
    public static synchronized void init() throws NamingException {
        if (gContext == null) {
            gContext = new ServerContext(getJNDIEnvironment());
        }
    }

    /** The environment that gives this context to new InitialContext(env). */
    public static Hashtable<String, String> getJNDIEnvironment() {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, Factory.class.getName());
        env.put(Context.PROVIDER_URL, ROOT);
        return env;
    }

    /** The context, or null before init. */
    public static Context getJNDIContext() {
        return gContext;
    }

    /** Binds obj as ROOT/type/alias, replacing what was bound under that name. */
    public static void bindToJNDIContext(String alias, Object obj, String type) throws NamingException {
        if (gContext == null) {
            init();
        }
        gContext.rebind(ROOT + "/" + type + "/" + alias, obj);
    }

    /** Hands out the server's context to new InitialContext(getJNDIEnvironment()). */
    public static class Factory implements InitialContextFactory {
        public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
            init();
            return gContext;
        }
    }

    /**
     * Bindings by full name. Only the flat operations are served here; the others (sub-contexts,
     * listings, name parsing) go to InitialContext, which finds no default context and says so.
     */
    private static final class ServerContext extends InitialContext {
        private final ConcurrentHashMap<String, Object> bindings = new ConcurrentHashMap<String, Object>();

        ServerContext(Hashtable<String, String> env) throws NamingException {
            super(true);
            myProps = new Hashtable<Object, Object>(env);
        }

        public Object lookup(String name) throws NamingException {
            Object o = bindings.get(name);
            if (o == null) {
                throw new NameNotFoundException(name);
            }
            return o;
        }

        public Object lookup(Name name) throws NamingException {
            return lookup(name.toString());
        }

        public void bind(String name, Object obj) throws NamingException {
            if (bindings.putIfAbsent(name, obj) != null) {
                throw new NameAlreadyBoundException(name);
            }
        }

        public void bind(Name name, Object obj) throws NamingException {
            bind(name.toString(), obj);
        }

        public void rebind(String name, Object obj) {
            bindings.put(name, obj);
        }

        public void rebind(Name name, Object obj) {
            rebind(name.toString(), obj);
        }

        public void unbind(String name) {
            bindings.remove(name);
        }

        public void unbind(Name name) {
            unbind(name.toString());
        }

        public String getNameInNamespace() {
            return ROOT;
        }

        public Hashtable<?, ?> getEnvironment() {
            return new Hashtable<Object, Object>(myProps);
        }

        /** The context is the server's: closing a reference to it keeps the bindings. */
        public void close() {
        }
    }
}
