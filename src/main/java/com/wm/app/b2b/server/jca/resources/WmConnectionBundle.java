package com.wm.app.b2b.server.jca.resources;

import java.util.ListResourceBundle;

/**
 * ListResourceBundle that maps the message keys of the connection pool and connection manager to
 * English log text. Locale variants use this class name as their base name, following the
 * ResourceBundle naming convention, and are looked up by the same keys. The int constants are
 * message numbers, not keys. A key string is always built from PREFIX plus the number, as shown in
 * the contents table. Numbers 100 to 120 cover failures, and 200 to 209 cover pool and connection
 * lifecycle events.
 */
public class WmConnectionBundle extends ListResourceBundle {

    /**
     * Leading part of every numeric message key, including the trailing dot. For example, "126." +
     * 205 gives "126.205" for CONN_FREE. Keys built from these constants and this prefix must
     * match the rows in the contents table exactly, or the bundle lookup throws
     * MissingResourceException.
     */
    public static final String PREFIX = "126.";
    /**
     * Key used as it stands, without PREFIX, unlike the numeric message keys. It resolves to the
     * display name "<Default>". That name can fill the partition placeholder in the
     * REQUEST_BLOCKED, CONN_BUSY and CONN_CREATED texts.
     */
    public static final String DEFAULT_PARTITION_NAME = "defaultPartitionNameKey";
 
    /**
     * {@value #TRAN_CLEANUP_ERROR}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * An error occurred while attempting to clean up transaction resources
     * on connection <b>#0</b>
     *<p>
     * <b>#0</b> Connection whose transaction resources could not be cleaned up
     *<p>
     * 
     */
    public static final int TRAN_CLEANUP_ERROR = 100;

    /**
     * {@value #CONN_RELEASE_ERROR}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * An error occurred while attempting to release connection <b>#0</b>
     *<p>
     * <b>#0</b> Connection which could not be released
     *<p>
     * 
     */
    public static final int CONN_RELEASE_ERROR = 101;

    /**
     * {@value #POOL_CLOSE_ERROR}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * An error occurred while attempting to close connection pool <b>#0</b>
     *<p>
     * <b>#0</b> Connection pool which could not be closed
     *<p>
     * 
     */
    public static final int POOL_CLOSE_ERROR = 102;

    /**
     * {@value #POOL_OPEN_ASSERT_ERROR}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Assertion error during creation of connection pool <b>#0</b>
     *<p>
     * <b>#0</b> Connection pool
     *<p>
     * 
     */
    public static final int POOL_OPEN_ASSERT_ERROR = 103;

    /**
     * {@value #POOL_RESET_ASSERT_ERROR}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Assertion error during reset of connection pool <b>#0</b>
     *<p>
     * <b>#0</b> Connection pool
     *<p>
     * 
     */
    public static final int POOL_RESET_ASSERT_ERROR = 104;

    /**
     * {@value #CONN_REQ_ASSERT_ERROR}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Assertion error during connection request from pool <b>#0</b>
     *<p>
     * <b>#0</b> Connection pool
     *<p>
     * 
     */
    public static final int CONN_REQ_ASSERT_ERROR = 105;

    /**
     * {@value #CONN_REQ_ERROR}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * An error occurred while attempting to retrieve a connection from <b>#0</b>
     *<p>
     * <b>#0</b> Connection pool
     *<p>
     * 
     */
    public static final int CONN_REQ_ERROR = 106;

    /**
     * {@value #NO_CONN_AVAILABLE}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * A connection was not available for request in pool <b>#0</b>
     *<p>
     * <b>#0</b> Connection pool
     *<p>
     * 
     */
    public static final int NO_CONN_AVAILABLE = 107;

    /**
     * {@value #TRAN_NOT_SUPPORTED}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Both XAResource and LocalTransaction not supported by connection <b>#0</b>
     *<p>
     * <b>#0</b> Connection
     *<p>
     * 
     */
    public static final int TRAN_NOT_SUPPORTED = 108;

    /**
     * {@value #TRAN_ENLIST_FAIL}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Failed to enlist transaction resources from connection <b>#2</b>. Transaction will be aborted.
     *<p>
     * <b>#2</b> Connection which failed to enlist
     *<p>
     * This message appears when internal error occurs while participating the transaction.
     *
     */
    public static final int TRAN_ENLIST_FAIL = 109;

    /**
     * {@value #CONN_HANDLE_FAIL}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Failed to retrieve handle for connection <b>#0</b>
     *<p>
     * <b>#0</b> Connection which failed to retrieve handle for
     *<p>
     * This message appears when an error occurs during handle creation for a connection instance.
     *
     */
    public static final int CONN_HANDLE_FAIL = 110;

    /**
     * {@value #DUPLICATE_CONNECTION}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * A duplicate connection returned from managed connection factory <b>#0</b>
     *<p>
     * <b>#0</b> Managed connection factory
     *<p>
     * 
     */
    public static final int DUPLICATE_CONNECTION = 111;

    /**
     * {@value #DATA_ASSERT_ERROR}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * A data level assertion occurred while managing connections for pool <b>#0</b>
     *<p>
     * <b>#0</b> Connection pool
     *<p>
     * 
     */
    public static final int DATA_ASSERT_ERROR = 112;

    /**
     * {@value #NEG_POOL_SIZE_ERROR}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Pool <b>#0</b> cannot be initialized. The pool sizes (min, max, increment) must not be negative.
     *<p>
     * <b>#0</b> Pool id
     *<p>
     * This message appears when the pool size values are negative values.
     *
     */
    public static final int NEG_POOL_SIZE_ERROR = 113;

    /**
     * {@value #NEG_TIMEOUT_ERROR}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Pool <b>#0</b> cannot be initialized. The pool timeouts must not be negative.
     *<p>
     * <b>#0</b> Pool id
     *<p>
     * This message appears when the timeout values are negative values.
     *
     */
    public static final int NEG_TIMEOUT_ERROR = 114;

    /**
     * {@value #MIN_POOL_SIZE_ERROR}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Pool <b>#0</b> cannot be initialized. The minimum pool size must be &lt;= the maximum pool size.
     *<p>
     * <b>#0</b> Pool id
     *<p>
     * This message appears when the pool min size is more than max size.
     *
     */
    public static final int MIN_POOL_SIZE_ERROR = 115;

    /**
     * {@value #INVALID_FACTORY_ERROR}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Pool <b>#0</b> cannot be initialized. A valid ManagedConnectionFactory was not provided.
     *<p>
     * <b>#0</b> Pool id
     *<p>
     * This message appears when MCF is found to be an invalid instance of JCA connection factory.
     *
     */
    public static final int INVALID_FACTORY_ERROR = 116;

    /**
     * {@value #CONN_DESTROY_ERROR}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * An error occurred while attempting to destroy connection <b>#0</b>
     *<p>
     * <b>#0</b> Connection which received error during destroy
     *<p>
     * There was problem during destroying the managed Connection instance.
     *
     */
    public static final int CONN_DESTROY_ERROR = 117;

    /**
     * {@value #POOL_STATE_ERROR}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Pool state error in <b>#0</b>.  Cannot process request.
     *<p>
     * <b>#0</b> Pool in which error occurred
     *<p>
     * 
     */
    public static final int POOL_STATE_ERROR = 118;

    /**
     * {@value #CONN_CREATE_ERROR}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * An error occurred while attempting to create connections for <b>#0</b>
     *<p>
     * <b>#0</b> Manager for which error occurred during create connection
     *<p>
     * 
     */
    public static final int CONN_CREATE_ERROR = 119;

    /**
     * {@value #POOL_FlOODED_ALLOC_CONN_ERR}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * <b>#0</b> Threads are already waiting to get connection. <b>#1</b> Thread [Th : <b>#2</b>].The pool <b>#3</b> doesn't have a connection available for the request.
     *<p>
     * <b>#0</b> NoOfThreads
     *<p>
     * <b>#1</b> threadName
     *<p>
     * <b>#2</b> threadID
     *<p>
     * <b>#3</b> poolName
     *<p>
     *
     */
    public static final int POOL_FlOODED_ALLOC_CONN_ERR = 120;
    
    /**
     * {@value #CONN_POOL_STARTED}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * SCC ConnectionManager pool <b>#0</b> started
     *<p>
     * <b>#0</b> conn pool started
     *<p>
     * 
     */
    public static final int CONN_POOL_STARTED = 200;

    /**
     * {@value #CONN_POOL_STOPPED}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * SCC ConnectionManager pool <b>#0</b> stopped
     *<p>
     * <b>#0</b> conn pool stopped
     *<p>
     * 
     */
    public static final int CONN_POOL_STOPPED = 201;

    /**
     * {@value #CONN_POOL_RESET}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * SCC ConnectionManager pool <b>#0</b> reset
     *<p>
     * <b>#0</b> conn pool reset
     *<p>
     * 
     */
    public static final int CONN_POOL_RESET = 202;

    /**
     * {@value #REQUEST_BLOCKED}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Waiting for an available connection in the <b>#0</b> partition of <b>#1</b>
     *<p>
     * <b>#0</b> Partition name
     *<p>
     * <b>#1</b> Pool name
     *<p>
     * 
     */
    public static final int REQUEST_BLOCKED = 203;

    /**
     * {@value #CONN_BUSY}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Connection <b>#0</b> in the <b>#1</b> partition of <b>#2</b> is now busy
     *<p>
     * <b>#0</b> Connection name
     *<p>
     * <b>#1</b> Partition name
     *<p>
     * <b>#2</b> Pool id
     *<p>
     * 
     */
    public static final int CONN_BUSY = 204;

    /**
     * {@value #CONN_FREE}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Connection <b>#0</b>  of <b>#1</b> is now available
     *<p>
     * <b>#0</b> Connection name
     *<p>
     * <b>#1</b> Pool id
     *<p>
     * 
     */
    public static final int CONN_FREE = 205;

    /**
     * {@value #CONN_CREATED}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Created connection <b>#0</b> in the <b>#1</b> partition of <b>#2</b>
     *<p>
     * <b>#0</b> Connection name
     *<p>
     * <b>#1</b> Partition name
     *<p>
     * <b>#2</b> Pool id
     *<p>
     * 
     */
    public static final int CONN_CREATED = 206;

    /**
     * {@value #CONN_DESTROYED}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Destroyed connection <b>#0</b> from <b>#1</b>
     *<p>
     * <b>#0</b> Connection name
     *<p>
     * <b>#1</b> Pool id
     *<p>
     * 
     */
    public static final int CONN_DESTROYED = 207;

    /**
     * {@value #CONN_POOL_RESET_IGNORE}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Ignoring pool reset request from <b>#0</b>. Connection is no longer in the pool.
     *<p>
     * <b>#0</b> Connection name
     *<p>
     * 
     */
    public static final int CONN_POOL_RESET_IGNORE = 208;

    /**
     * {@value #CONN_INVALIDATED}
     *<p>
     * <code>Log Text : </code><br>
     *<p>
     * Invalidated connection <b>#0</b>
     *<p>
     * <b>#0</b> Connection name
     *<p>
     * 
     */
    public static final int CONN_INVALIDATED = 209;

    /**
     * Each key is PREFIX joined to an int constant by string concatenation. For example, PREFIX +
     * TRAN_CLEANUP_ERROR gives "126.100". Changing a constant or PREFIX changes the key, so every
     * caller and every locale bundle for this base name must change with it. ListResourceBundle
     * rejects a null key or value when it builds its lookup map, and for a repeated key the later
     * row wins. The two "126.9999" rows map to the same "{0}" text, so their order does not
     * matter. The {n} markers are MessageFormat-style placeholders. They are filled from the
     * caller's argument array by position, so a template can only use indexes the caller supplies.
     */
    static final Object[][] contents = {
      { PREFIX+9999,     "{0}"                             },
      { PREFIX+TRAN_CLEANUP_ERROR,         "An error occurred while attempting to clean up transaction resources on connection {0}"     },
      { PREFIX+CONN_RELEASE_ERROR,         "An error occurred while attempting to release connection {0}"                               },
      { PREFIX+POOL_CLOSE_ERROR,           "An error occurred while attempting to close connection pool {0}"                            },
      { PREFIX+POOL_OPEN_ASSERT_ERROR,     "Assertion error during creation of connection pool {0}"                                     },
      { PREFIX+POOL_RESET_ASSERT_ERROR,    "Assertion error during reset of connection pool {0}"                                        },
      { PREFIX+CONN_REQ_ASSERT_ERROR,      "Assertion error during connection request from pool {0}"                                    },
      { PREFIX+CONN_REQ_ERROR,             "An error occurred while attempting to retrieve a connection from {0}"                       },
      { PREFIX+NO_CONN_AVAILABLE,          "A connection was not available for request in pool {0}"                                     },
      { PREFIX+TRAN_NOT_SUPPORTED,         "Both XAResource and LocalTransaction not supported by connection {0}"                       },
      { "SCC."+PREFIX+TRAN_ENLIST_FAIL,          "Failed to enlist transaction resources from connection {2}. Transaction will be aborted."  },
      { PREFIX+CONN_HANDLE_FAIL,           "Failed to retrieve handle for connection {0}"                                               },
      { PREFIX+DUPLICATE_CONNECTION,       "A duplicate connection returned from managed connection factory {0}"                        },
      { PREFIX+DATA_ASSERT_ERROR,          "A data level assertion occurred while managing connections for pool {0}"                    },

      { PREFIX+NEG_POOL_SIZE_ERROR,        "Pool {0} cannot be initialized. The pool sizes (min, max, increment) must not be negative." },
      { PREFIX+NEG_TIMEOUT_ERROR,          "Pool {0} cannot be initialized. The pool timeouts must not be negative."                    },
      { PREFIX+MIN_POOL_SIZE_ERROR,        "Pool {0} cannot be initialized. The minimum pool size must be <= the maximum pool size."   },
      { PREFIX+INVALID_FACTORY_ERROR,      "Pool {0} cannot be initialized. A valid ManagedConnectionFactory was not provided."        },



      { PREFIX+CONN_DESTROY_ERROR,         "An error occurred while attempting to destroy connection {0}"                              },

      { PREFIX+POOL_STATE_ERROR,           "Pool state error in {0}.  Cannot process request."                                          },
      { PREFIX+CONN_CREATE_ERROR,          "An error occurred while attempting to create connections for {0}"                           },
      { PREFIX+POOL_FlOODED_ALLOC_CONN_ERR,   "{0} Threads are already waiting to get connection. {1} Thread [Th : {2}].The pool {3} doesn't have a connection available for the request."                           },
      { PREFIX+CONN_POOL_STARTED,          "SCC ConnectionManager pool {0} started"                                                     },
      { PREFIX+CONN_POOL_STOPPED,          "SCC ConnectionManager pool {0} stopped"                                                     },
      { PREFIX+CONN_POOL_RESET,            "SCC ConnectionManager pool {0} reset"                                                       },
      { PREFIX+REQUEST_BLOCKED,            "Waiting for an available connection in the {0} partition of {1}"                             },
      { PREFIX+CONN_BUSY,                  "Connection {0} in the {1} partition of {2} is now busy"                                       },
      { PREFIX+CONN_FREE,                  "Connection {0}  of {1} is now available"                                                     },
      { PREFIX+CONN_CREATED,               "Created connection {0} in the {1} partition of {2}"                                           },
      { PREFIX+CONN_DESTROYED,             "Destroyed connection {0} from {1}"                                                           },
      { PREFIX+CONN_POOL_RESET_IGNORE,     "Ignoring pool reset request from {0}. Connection is no longer in the pool."               },
      { PREFIX+CONN_INVALIDATED,           "Invalidated connection {0}"                                                                 },
      { DEFAULT_PARTITION_NAME,                   "<Default>"                                             },
      { PREFIX+9999,     "{0}"                             }
    };

    /**
     * Called by ListResourceBundle when it first needs its lookup map. The rows it returns become
     * the bundle's full key set.
     */
    @Override
    protected Object[][] getContents()
    {
       // Returns the shared static table itself, not a copy. Any change to its rows also affects
       // bundles built after the change.
       return contents;
    }

}
