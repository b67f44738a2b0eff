/*
 * Builds the server's built-in configuration defaults and decides which settings need a restart
 * before a new value applies. getDefaults copies the DEFAULTS table into a key-sorted map. It then
 * adds the DEFAULTS_MSC rows only when LicUtil reports a Valid micro-service license, applies
 * encoding overrides when running on OS/390, and finally derives a SAML resolver URL from an XML
 * port file beside the server root. saveDefault writes that map to server.cnf. The static set
 * paramsRequiringRestart is filled once at class initialisation and can grow through
 * addParameterRequiringRestart; isRestartRequired and checkUpdatedParameters read it.
 */
package com.wm.app.b2b.server;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.emailNotification.EmailNotificationConstants;
import com.wm.app.b2b.server.lic.LicUtil;
import com.wm.app.b2b.server.packageLoader.PackageLoaderFactory;
import com.wm.app.b2b.server.util.metering.MeteringAgentDiagnosticCheck;
import com.wm.app.b2b.server.wss.WSConstants;
import com.wm.app.store.impl.TSMessageStore;
import com.wm.util.Config;
import com.wm.util.SortedPropertiesWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;


/**
 * Holds only static tables and static methods. The private constructor stops instantiation and
 * final stops subclassing, so every caller shares the one copy of the tables and of the restart
 * set.
 */
public final class ServerConfiguration {
    
    /**
     * Name handed to Resources.getConfigFile by saveDefault. The file it resolves to is truncated
     * and rewritten in full on each saveDefault call, not merged with what was there.
     */
    private static final String SERVER_CONFIG_FILENAME   = "server.cnf";
    
    /**
     * An empty default still puts the key into the getDefaults map, with value "", so a lookup
     * finds the key present rather than absent. The same constant is also the first argument to
     * Config.getProperty in checkUpdatedParameters.
     */
    private static final String DEFAULT_VALUE_EMPTY      = "";
    /**
     * Package-private, unlike the other DEFAULT_VALUE_* constants, so other classes in this
     * package can read it. Here it is the default for watt.server.smtpTransportSecurity,
     * watt.server.mime.decodeHeaders and four of the HTTP security-header keys.
     */
    static final String DEFAULT_VALUE_NONE               = "none";
    /**
     * Booleans are stored as their string spellings because every default is a String, matching
     * the Properties-based file that saveDefault writes.
     */
    private static final String DEFAULT_VALUE_FALSE      = "false";
    private static final String DEFAULT_VALUE_TRUE       = "true";
    /**
     * Zero as text. It is shared by counters and limits such as watt.net.retries, watt.tx.vm.id
     * and the watt.security.max.* length limits.
     */
    private static final String DEFAULT_VALUE_ZERO       = "0";
    private static final String DEFAULT_VALUE_TWENTY     = "20";
    private static final String DEFAULT_VALUE_FIFTY      = "50";
    /**
     * The literal word "default". It is the value for both JSSE cipher-suite lists and for
     * watt.server.math.floatOperation.mode.
     */
    private static final String DEFAULT_VALUE_DEFAULT    = "default";
    private static final String DEFAULT_VALUE_LOCALHOST  = "localhost";
    /**
     * Charset name used for the log, network and audit-database encodings. On OS/390, getDefaults
     * replaces the log and network values and leaves watt.server.audit.dbEncoding at UTF-8.
     */
    private static final String DEFAULT_VALUE_UTF8       = "UTF-8";
    /**
     * Default for watt.server.package.maxSizeMB. It is kept as text like every other value in the
     * table.
     */
    private static final String DEFAULT_VALUE_10K        = "10000";
    private static final String DEFAULT_VALUE_30K        = "30000";
    /**
     * Default user name for both watt.server.cache.prefetchUser and
     * watt.server.event.routing.runAsUser.
     */
    private static final String DEFAULT_VALUE_ADMINISTRATOR = "Administrator";
    
    /**
     * Public so other code can name the key by constant. The DEFAULTS row refers to this constant,
     * so changing the string here also changes the key that getDefaults emits.
     */
    public static final String ADMINAPI_LOG_CLIENT_ERRORS = "watt.adminapi.log.clientErrors";
    /**
     * Referenced by its DEFAULTS row in the same way as ADMINAPI_LOG_CLIENT_ERRORS; the default is
     * "false".
     */
    public static final String ADMINAPI_RETURN_EXCEPTION = "watt.adminapi.returnExceptions";
    /**
     * The same text is written out literally both in DEFAULTS and in the restart set. Changing
     * this constant alone therefore changes neither the default key nor the restart check.
     */
    public static final String SELECT_EXECUTE_SERVICE_USER_ADAPTER_LIST = "watt.art.synchronousNotification.selectExecuteUser";
    /**
     * Its text also appears literally in DEFAULTS, with default "-1", and in the restart set. Keep
     * all three spellings in step when renaming.
     */
    public static final String TRANSACTION_MANAGER_TIMEOUT_PROPERTY_KEY = "watt.art.tmgr.timeout";
    public static final String WM_PACKAGES_DELETION_ALLOW = "watt.server.package.allowSystemPackageDeletion";
    
    /**
     * Each row is {key, default}, both Strings. getDefaults drops any row whose key or value is
     * null. For a repeated key, the later row wins, because TreeMap.put replaces the earlier
     * value. Row order has no effect on the output, since the map sorts its keys. Some values are
     * computed once at class initialisation: watt.server.tspace.max is 50*1024*1024 = 52428800,
     * watt.server.cache.maxEntriesInCache is String.valueOf(-1) = "-1", and the SMTP OAuth refresh
     * interval is the toString of EmailNotificationConstants.CRON_JOB_INTERVAL. Keys taken from
     * other classes' constants follow whatever text those constants hold.
     */
    private static final String[][] DEFAULTS = {
        { ADMINAPI_LOG_CLIENT_ERRORS,                                   DEFAULT_VALUE_FALSE       },
        { ADMINAPI_RETURN_EXCEPTION,                                    DEFAULT_VALUE_FALSE       },
        { "watt.config.systemProperties",                               "mail.imap.partialfetch=true"},
        { TSMessageStore.LOG_EXCPTN_PROP,                               DEFAULT_VALUE_FALSE       },
        { "watt.core.template.enableSecureUrlRedirection",              DEFAULT_VALUE_TRUE        },
        { "watt.core.validation.maxErrors",                             "1"                       },
        { "watt.core.validation.ignoreContent",                         DEFAULT_VALUE_FALSE       },
        { "watt.core.validation.validationEnabled",                     DEFAULT_VALUE_TRUE        },

        { "watt.core.datatype.patternMatcherPool.minSize",              "10"                      },
        { "watt.core.datatype.patternMatcherPool.maxSize",              "50"                      },
        { "watt.core.datatype.patternMatcherPool.delayFill",            DEFAULT_VALUE_FALSE       },
        { "watt.core.xml.GeneralEntitiesExpansionLimit",                "100"                     },

        { "watt.core.schema.validateIncomingXSD",                       DEFAULT_VALUE_TRUE        },
        { "watt.core.template.enableFilterHtml",                        DEFAULT_VALUE_TRUE },
        
        { "watt.core.brokerCoder.wireFormat",                           "3"                       },
        { "watt.core.brokerTypeCoder.verbose",                          DEFAULT_VALUE_FALSE       },
       
        { "watt.core.generatedTypeName.localName.prefix",               "__"                      },
        { "watt.core.generatedTypeName.namespaceName.authority",        "localhost"               },
        
        
        { "watt.core.schema.generateSubstitutionGroups",                DEFAULT_VALUE_FALSE       },
        { "watt.core.schema.generateAllTypeDocuments",                  DEFAULT_VALUE_FALSE       },
        { "watt.core.schema.createSchema.omitXSDAny",                   DEFAULT_VALUE_TRUE        },
        { "watt.core.schema.anonymousCyclicExtensionDepth",             "3"                       },
        
        { "watt.core.template.compatibleScope",                 DEFAULT_VALUE_FALSE  },
        { "watt.core.validation.multipleRoot",                          DEFAULT_VALUE_TRUE},
        { "watt.core.xsd.useGeneratedURIForCreateXSD",                  DEFAULT_VALUE_FALSE},
        { "watt.core.xsd.useGeneratedURIForNonRPC",                     DEFAULT_VALUE_TRUE},
        { "watt.core.xsd.useKnownSchemaLocation",                       DEFAULT_VALUE_TRUE},
        { "watt.core.xml.allowedExternalEntities",                       DEFAULT_VALUE_EMPTY},
        { "watt.core.xml.expandGeneralEntities",                        DEFAULT_VALUE_TRUE},
        { "watt.core.validation.w3cConformant",                         DEFAULT_VALUE_FALSE},
        { "watt.core.validation.skipMandatoryFields",                   DEFAULT_VALUE_FALSE},
        { "watt.core.nodeIterator.retainFailures",                      DEFAULT_VALUE_FALSE},
        { "watt.core.validation.skipAbsentStarBody",                    DEFAULT_VALUE_FALSE },
        
        { "watt.debug.layout",                                          "legacy"                  },
        { "watt.debug.logfile",                                         "logs/server.log"         },
        { "watt.debug.level",                                           "Info"                    },
        { "watt.debug2.logstringfile",                                  "lib\\logstr.txt"         },

        { "watt.server.control.controlledDeliverToTriggers.pctMaxThreshold", Integer.toString(90)},
        
        { "watt.server.createPackage.ignorePattern",                    DEFAULT_VALUE_EMPTY       },
        { "watt.server.date.suppressPatternError", DEFAULT_VALUE_FALSE },
        { "watt.server.email.from",                                     DEFAULT_VALUE_EMPTY       },
        { "watt.server.fileEncoding",                                   DEFAULT_VALUE_EMPTY       },
        { "watt.server.xml.encoding",                                   DEFAULT_VALUE_EMPTY       },
        { "watt.server.logEncoding",                                    DEFAULT_VALUE_UTF8        },
        { "watt.server.netEncoding",                                    DEFAULT_VALUE_UTF8        },
        { "watt.server.ftp.usecommandip",                               DEFAULT_VALUE_FALSE       },
        { "watt.server.logs.dateStampTimeZone",                         DEFAULT_VALUE_EMPTY       },
        { "watt.server.audit.file.fieldDelimiter",                      DEFAULT_VALUE_EMPTY       },
        { "watt.server.audit.file.recordDelimiter",                     DEFAULT_VALUE_EMPTY       },
        { "watt.server.audit.stdout.fieldDelimiter",                    "||"                      },
        { "watt.server.audit.stdout.recordDelimiter",                   "&&"                      },
        { "watt.server.audit.journal.truncated",                        "Info"                    },
        { "watt.server.noAccessURL", DEFAULT_VALUE_EMPTY },
        { "watt.server.noObjectURL", DEFAULT_VALUE_EMPTY },
        { "watt.server.SoapRPC.useSecondaryType", DEFAULT_VALUE_FALSE },
        { "watt.server.storage.addKeyToStoreIfNotPresent", DEFAULT_VALUE_FALSE },
        { "watt.server.ns.synchronized", DEFAULT_VALUE_FALSE },
        { "watt.server.audit.disableInternalServerConnectionSuccessLogging", DEFAULT_VALUE_FALSE},
        { "watt.server.key", DEFAULT_VALUE_EMPTY },
        { "watt.server.response.displayISErrorCode", DEFAULT_VALUE_TRUE },

        { "watt.server.port",                                           "5555"                    },
        { "watt.server.securePort",                                     "5543"                    },
        { "watt.server.licenses",                                       "1"                       },
        { "watt.server.ns.dependencyManager",                           DEFAULT_VALUE_TRUE        },
        
        { "watt.server.stats.packages.exclude",                         "Wm*"                     },
        { "watt.server.stats.pollTime",                                 "60"                      },
        { "watt.server.stats.logfile",                                  "logs/stats.csv"          },
        { "watt.server.stats.logfile.csv",                              DEFAULT_VALUE_TRUE        },
        
        { "watt.server.smtpServer",                                     DEFAULT_VALUE_EMPTY       },
        { "watt.server.statsLogRotateInterval", "1440"   },
        { "watt.server.stats.clearStatsOnLogRotate", "false"   },
        { "watt.server.stats.logFilesToKeep", "0"   },
        { "watt.server.stats.logRotateSize", DEFAULT_VALUE_EMPTY   },
        { "watt.server.smtpServerPort",                                 DEFAULT_VALUE_EMPTY       },
        { "watt.server.smtp.userName",                                  DEFAULT_VALUE_EMPTY       },        
        { "watt.server.smtpTransportSecurity",                          DEFAULT_VALUE_NONE        },
        { "watt.server.smtpTrustStoreAlias",                            DEFAULT_VALUE_EMPTY       },
        { "watt.server.ssl.trustStoreAlias",                            DEFAULT_VALUE_EMPTY       },
        { "watt.server.ssl.keyStoreAlias",                              DEFAULT_VALUE_EMPTY       },
        
        { "watt.server.errorMail",                                      DEFAULT_VALUE_EMPTY       },
        { "watt.server.serviceMail",                                    DEFAULT_VALUE_EMPTY       },
        { "watt.server.txMail",                                         DEFAULT_VALUE_EMPTY       },
        
        { "watt.server.tx.heuristicFailRetry",                          DEFAULT_VALUE_TRUE        },
        { "watt.server.tx.sweepTime",                                   "60"                      },
        { "watt.server.tx.cluster.lockTimeoutMillis",                   "100"                     },
        { "watt.server.tx.cluster.lockBreakSecs",                       "120"                     },
        
        { "watt.server.clientTimeout",                                  "10"                      },
        { "watt.server.clientTimeoutRedirect",                          "false"                   },
        { "watt.server.cache.flushMins",                                "10"                      },
        { "watt.server.cache.gcMins",                                   "60"                      },
        { "watt.server.cache.maxEntriesInCache",                        String.valueOf(-1)        },
        { "watt.server.cache.TCDB.enabled",                             DEFAULT_VALUE_FALSE       },
        { "watt.server.serviceResults.cacheManager",                    DEFAULT_VALUE_EMPTY       },
        { "watt.server.serviceResults.cache",                           DEFAULT_VALUE_EMPTY       },
        { "watt.server.serviceResults.cache.encode",                    DEFAULT_VALUE_FALSE       },
        { "watt.server.serviceResults.cache.strict",                    DEFAULT_VALUE_FALSE       },
        { "watt.server.defaultContentHandler",                          DEFAULT_VALUE_TRUE        },
        
        { "watt.server.requestCerts",                                   DEFAULT_VALUE_FALSE       },
        { "watt.server.ftpConnect.message",                             DEFAULT_VALUE_TRUE        },
        { "watt.server.ftpLogin.message",                               DEFAULT_VALUE_TRUE        },
        { "watt.server.ftpSystem.message",                              DEFAULT_VALUE_TRUE        },
        { "watt.server.userFtpRootDir",                                 "userFtpRoot"             },
        { "watt.server.login.userFtpDir",                               "false"                   },

        { "watt.server.serverlogQueueSize",                             "8192"                    },
        { "watt.server.email.waitForServiceCompletion",                 "false"                   },
        { "watt.server.illegalNSChars",                                 "?'- #&@^!%*:$./\\`;,~+=)(|}{][><\""        },
        { "watt.server.illegalUserChars",                               "\"\\<&"                  },
        
        { "watt.server.enablePasswordChange",                           "true"                    },
        { "watt.server.password.minLength",                             "8"                       },
        { "watt.server.password.minUpperChars",                         "0"                       },
        { "watt.server.password.minLowerChars",                         "0"                       },
        { "watt.server.password.minDigits",                             "0"                       },
        { "watt.server.password.minSpecialChars",                       "0"                       },        
        
        { "watt.server.threadPool",                                     "75"                      },
        { "watt.server.threadPoolMin",                                  "10"                      },
        { "watt.server.thread.aging.limit",                             "60"                      },
        { "watt.server.thread.usage.limit",                             "1000"                    },
        { "watt.server.compile",                                        "javac -classpath {0} -d {1} {2}"  },
        { "watt.server.compile.unicode",                                "javac -encoding Unicode -classpath {0} -d {1} {2}"  },
        { "watt.server.compile.readFromStdErr",                         DEFAULT_VALUE_TRUE        },
        { "watt.server.email.charset",                                  "utf-8"                   },
        { "watt.server.SOAP.directive",                                 "soap"                    },
        { "watt.server.SOAP.validateSOAPMessage",                       "true"                    },
        { "watt.server.SOAP.useMultiReference",                         "true"                    },
        { "watt.server.SOAP.hideEPRHostInFault", "false" },
        { "watt.server.SOAP.identifyISGeneratedWSDL", "true" },
        { "watt.server.SOAP.pre82WSD.ignoreVersionMismatch",            DEFAULT_VALUE_FALSE       },
        { "watt.server.SOAP.default.endpointHTTP",                        DEFAULT_VALUE_EMPTY                     },
        { "watt.server.SOAP.default.endpointHTTPS",                        DEFAULT_VALUE_EMPTY                     },
        { "watt.server.dateStampFmt",                                   "yyyy-MM-dd HH:mm:ss z"   },
        
        { "watt.server.control.maxPersist",                             "500000"                  },
        { "watt.server.control.maxPublishOnSuccess",                    "50000"                   },
        { "watt.server.diagnostic.logperiod",                           Integer.toString(6)       },
        { "watt.server.diagnostic.logFiles.maxMB",                      Integer.toString(250)     },
        { "watt.server.diagnostic.tabular",                             DEFAULT_VALUE_TRUE        },
        
        { "watt.server.broker.producer.multiclient",                    "1"                       },
        { "watt.server.broker.replyConsumer.fetchSize",                 "5"                       },
        { "watt.server.broker.replyConsumer.multiclient",               "1"                       },
        { "watt.server.broker.replyConsumer.sweeperInterval",           "30000"                   },
        { "watt.server.brokerTransport.dur",                            "60"                      },
        { "watt.server.brokerTransport.max",                            "60"                      },
        { "watt.server.brokerTransport.ret",                            "3"                       },
        { "watt.server.idr.reaperInterval",                             "10"                      },
        { "watt.server.invoke.maxRetryPeriod",                          String.valueOf(15000)     },
            
        { "watt.server.tspace.location",                                DEFAULT_VALUE_EMPTY       },
        { "watt.server.tspace.max",                                     String.valueOf(50*1024*1024)        },
        
        { "watt.server.ldap.doNotBind",                                 DEFAULT_VALUE_FALSE       },
        { "watt.server.ldap.extendedMessages",                          DEFAULT_VALUE_FALSE       },
        { "watt.server.ldap.extendedProps",                             DEFAULT_VALUE_EMPTY       },
        { "watt.server.allowDirective",                                 DEFAULT_VALUE_EMPTY       },
        { "watt.server.BrokerDocSync.LockRetries",                      "5"                       },

        { "watt.server.cache.prefetchUser",                             DEFAULT_VALUE_ADMINISTRATOR },
        { "watt.server.cgi.cache",                                      DEFAULT_VALUE_FALSE       },
        { "watt.server.cgi.unicode",                                    DEFAULT_VALUE_FALSE       },
        { "watt.server.checkAclsInternally",                            DEFAULT_VALUE_FALSE       },
        { "watt.server.removeDefaultMWSRolesInISACL",                   DEFAULT_VALUE_FALSE       },
        { "watt.server.cluster.aware",                                  DEFAULT_VALUE_FALSE       },
        { "watt.server.cluster.SessTimeout",                            "60"                      },
        { "watt.server.cluster.action.errorOnStartup",                  "standalone"              },
        { "watt.server.cluster.aliasList",                              DEFAULT_VALUE_EMPTY       },
        { "watt.server.commonmessaging.connection.retryPeriod",         "20"                      },
        { "watt.server.commonmessaging.trigger.reuseSession",           DEFAULT_VALUE_FALSE       },
        { "watt.server.commonmessaging.trigger.stopRequestTimeout",     "3"                       },
        { "watt.server.commonmessaging.trigger.restartTaskRetryCount",  "6"                       },
        { "watt.server.commonmessaging.trigger.restartTaskRetryInterval", "30"},
        { "watt.server.compile.exitOnError",                            DEFAULT_VALUE_TRUE        },
        { "watt.server.content.type.default",                           "application/octet-stream"},
        { "watt.server.content.type.mappings",                          "text/* text/xml"         },
        { "watt.server.control.controlledDeliverToTriggers.delayIncrementInterval","2000"         },
        { "watt.server.control.controlledDeliverToTriggers.delays",      "500,2000,3000,3500,4000,4500,5000"},
        { "watt.server.control.freeMemoryThreshold",                    "5"                       },
        { "watt.server.control.memorySensorInterval",                   "30000"                   },
        { "watt.server.control.serverThreadThreshold",                  "15"                      },
        { "watt.server.control.threadSensorInterval",                   "2000"                    },
        { "watt.server.control.triggerInputControl.delayIncrementInterval","10000"                 },
        { "watt.server.control.triggerInputControl.delays",             "500,1000,1500,5000"      },
        { "watt.server.cronMaxThreads",                                 "5"                       },
        { "watt.server.cronMinThreads",                                 "2"                       },
        { "watt.server.dashboard.api.responseTime.threshold",           "50"                      },
        { "watt.server.dashboard.diskspace.threshold",                  "20"                      },
        { "watt.server.dashboard.memory.threshold",                     "20"                      },
        { "watt.server.dashboard.service.responseTime.threshold",       "50"                      },
        { "watt.server.db.blocktimeout",                                "-1"                      },
        { "watt.server.db.connectionCache",                             "session"                 },
        { "watt.server.db.maintainminimum",                             DEFAULT_VALUE_FALSE       },
        { "watt.server.db.provider",                                    DEFAULT_VALUE_EMPTY       },
        { "watt.server.db.share.ISInternal",                            DEFAULT_VALUE_FALSE       },
        { "watt.server.db.testSQL",                                     DEFAULT_VALUE_EMPTY       },
        { "watt.server.debugFIPS",                                      DEFAULT_VALUE_FALSE       },
        { "watt.server.defaultCountry",                                 "US"                      },
        { "watt.server.defaultLanguage",                                "en"                      },
        { "watt.server.defaultPackage",                                 "WmAdmin"                 },
        { "watt.server.dispatcher.comms.brokerPing",                    "1800000"                 },
        { "watt.server.dispatcher.comms.connectionShareLimit",          "5"                       },
        { "watt.server.dispatcher.join.reaperDelay",                    "1800000"                 },
        { "watt.server.displayDirectories",                             DEFAULT_VALUE_TRUE        },
        { "watt.server.email.processReplyEmails",                       DEFAULT_VALUE_FALSE       },
        { "watt.server.email.processReturnedEmails",                    DEFAULT_VALUE_FALSE       },
        { "watt.server.emailPortQueue",                                 DEFAULT_VALUE_EMPTY       },
        { "watt.server.event.audit.async",                              DEFAULT_VALUE_TRUE        },
        { "watt.server.event.exception.async",                          DEFAULT_VALUE_TRUE        },
        { "watt.server.event.gd.async",                                 DEFAULT_VALUE_TRUE        },
        { "watt.server.event.replication.async",                        DEFAULT_VALUE_TRUE        },
        { "watt.server.event.session.async",                            DEFAULT_VALUE_TRUE        },
        { "watt.server.event.stat.async",                               DEFAULT_VALUE_TRUE        },
        { "watt.server.event.tx.async",                                 DEFAULT_VALUE_TRUE        },
        { "watt.server.event.jmsDeliveryError.async",                   DEFAULT_VALUE_TRUE        },
        { "watt.server.event.jmsRetrievalError.async",                  DEFAULT_VALUE_TRUE        },
        { "watt.server.eventMgr.maxThreads",                            "5"                       },
        { "watt.server.eventMgr.minThreads",                            "2"                       },
        { "watt.server.ftp.listingFileAge",                             "60"                      },
        { "watt.server.ftpPort",                                        DEFAULT_VALUE_EMPTY       },
        { "watt.server.getLastError.removeLastError",                   DEFAULT_VALUE_EMPTY       },
        { "watt.server.grpc.clientCertRequired",                        DEFAULT_VALUE_FALSE       },
        { "watt.server.grpc.enable.TLS",                                DEFAULT_VALUE_TRUE        },
        { "watt.server.grpc.maxConcurrentCalls",                        "100"                     },
        { "watt.server.grpc.maxMessageSize",                            "4194304"     },
        { "watt.server.hideRuntimeEnvironment",                         DEFAULT_VALUE_EMPTY       },
        { "watt.server.hostMap",                                        DEFAULT_VALUE_EMPTY       },

        { "watt.server.http.listRequestVars",                               "asNeeded"                   },
        { "watt.server.http.securityRealm",                                 "Integration Server"      },
        { "watt.server.http.authorizationEncoding",                         "UTF-8"                   },
        { "watt.server.http.returnException",                            DEFAULT_VALUE_TRUE        },
        { "watt.server.http.allowOptions",                                 DEFAULT_VALUE_TRUE        },
        { "watt.server.http.uriPath.decodePlus", DEFAULT_VALUE_TRUE },
        { "watt.server.http.useAcceptHeader", DEFAULT_VALUE_TRUE },
        { "watt.server.http.jsonFormat",                                  "parsed"                      },
        { "watt.server.http.xmlFormat",                                   "node"                      },
        { "watt.server.http.x-frame-options", "SAMEORIGIN" },
        { "watt.server.http.X-Content-Type-Options",            DEFAULT_VALUE_NONE      },
        { "watt.server.http.X-XSS-Protection",                  DEFAULT_VALUE_NONE      },
        { "watt.server.http.Strict-Transport-Security",         DEFAULT_VALUE_NONE      },
        { "watt.server.http.Content-Security-Policy",           DEFAULT_VALUE_NONE      },
        { "watt.server.http.X-Permitted-Cross-Domain-Policies", DEFAULT_VALUE_EMPTY     },
        { "watt.server.http.preserveUriReservedChars", DEFAULT_VALUE_TRUE       },
        { "watt.server.http.forwardHeaders", DEFAULT_VALUE_TRUE},
        { "watt.server.http.forwardableHeaders", 
            "x-request-id,x-b3-traceid,x-b3-spanid,x-b3-parentspanid,x-b3-sampled,x-b3-flags,x-ot-span-context" },
        { "watt.server.http.interceptor.enabled",                       DEFAULT_VALUE_FALSE       },
        { "watt.server.http.interceptor.impl",                          DEFAULT_VALUE_EMPTY       },
        { "watt.server.http.interceptor.preprocess.sizeLimit",          "-1"                      },
        { "watt.server.http.interceptor.outbound.enabled",              DEFAULT_VALUE_FALSE},
        { "watt.server.http.interceptor.outbound.impl",                 DEFAULT_VALUE_EMPTY},
        
        { "watt.server.http.header.sameSite",                           DEFAULT_VALUE_EMPTY       },
        
        { "watt.server.httplog",                                        DEFAULT_VALUE_FALSE       },
        { "watt.server.I18NLogging",                                    DEFAULT_VALUE_TRUE        },
        { "watt.server.indoubtresolver.triggerColumnSize",              "36"                      },
        { "watt.server.indoubtresolver.uuidColumnSize",                 "96"                      },
        { "watt.server.invokeDirective",                                "invoke"                  },
        { "watt.server.json.allowUnquotedFieldNames",                   DEFAULT_VALUE_FALSE       },
        { "watt.server.json.decodeIntegerAsLong",                       DEFAULT_VALUE_TRUE        },
        { "watt.server.json.decodeRealAsDouble",                        DEFAULT_VALUE_TRUE        },
        { "watt.server.json.decodeNullRootAsEmpty",                     DEFAULT_VALUE_FALSE       },
        { "watt.server.json.decode.unescapeSpecialChars",               DEFAULT_VALUE_TRUE        },
        { "watt.server.json.optimizeForUniqueKeys",                     DEFAULT_VALUE_TRUE        },
        { "watt.server.json.prettyPrint",                               DEFAULT_VALUE_FALSE       },
        { "watt.server.json.quoteFieldNames",                           DEFAULT_VALUE_TRUE        },
        { "watt.server.json.decodeRealAsString",                        DEFAULT_VALUE_FALSE       },
        {"watt.server.json.encodeDateAs",                               DEFAULT_VALUE_EMPTY              },

        { "watt.server.java.unicode",                                   DEFAULT_VALUE_FALSE       },
        { "watt.server.jca.connectionPool.thresholdWaitingRequest",     DEFAULT_VALUE_ZERO        },
        { "watt.server.jca.transaction.writeRecoveryRecord",            DEFAULT_VALUE_TRUE        },
        { "watt.server.jca.transaction.rollbackOnWriteFailure",         DEFAULT_VALUE_TRUE        },
        
        { "watt.server.jdbc.derby.commitTolerance",                     "150"                     },
        { "watt.server.jdbc.defaultDriver",                             DEFAULT_VALUE_EMPTY       },
        { "watt.server.jdbc.driverList",                                DEFAULT_VALUE_EMPTY       },
        { "watt.server.jdbc.loginTimeout",                              "60"                      },
        { "watt.server.jdbc.moreResults",                               DEFAULT_VALUE_FALSE       },
        { "watt.server.jdbc.statementCache",                            DEFAULT_VALUE_FALSE       },
        { "watt.server.jdbcLogFile",                                    "logs/jdbc.log"           },
        { "watt.server.jdbcLogging",                                    "off"                     },
        { "watt.server.jdbc.datadirect.spy.default", "SpyAttributes=(log=(file)logs/spy/${pool_alias_name}.log;logTName=yes;timestamp=yes)" },
        { "watt.server.jdbc.datadirect.snoop.default", "ddtdbg.ProtocolTraceEnable=true;ddtdbg.ProtocolTraceMaxline=16;"
                                                                        + "ddtdbg.ProtocolTraceLocation=logs/snoop/${pool_alias_name}.log;ddtdbg.ProtocolTraceShowTime=true" },           
        { "watt.server.jms.connection.retryPeriod",                     "20"                      },
        { "watt.server.jms.connection.monitorPeriod",                   "45"                      },
        { "watt.server.jms.connection.pingPeriod",                      "300"                     },
        { "watt.server.jms.connection.pingDestination",                 DEFAULT_VALUE_EMPTY       },
        { "watt.server.jms.connection.update.blockingTime",             "1000"                    },
        { "watt.server.jms.connection.update.restartDelay",             "500"                     },        
        { "watt.server.jms.csq.batchProcessingSize",                    "25"                      },
        { "watt.server.jms.trigger.caching.pollingInterval",            "3000"                    },
        { "watt.server.jms.trigger.concurrent.consecutiveMessageThreshold", DEFAULT_VALUE_ZERO    },
        { "watt.server.jms.trigger.extendedDelay.delays",                "0, 1000, 2000, 3000"    },
        { "watt.server.jms.trigger.extendedDelay.delayIncrementInterval", "0"},
        { "watt.server.jms.trigger.groupTag",                           "WMTG"                    },
        { "watt.server.jms.trigger.maxDeliveryCount",                   "100"                     },
        { "watt.server.jms.trigger.reuseSession",                       DEFAULT_VALUE_FALSE       },
        { "watt.server.jms.trigger.raiseEventOnException",              DEFAULT_VALUE_TRUE        },
        { "watt.server.jms.trigger.raiseEventOnRetryFailure",           DEFAULT_VALUE_TRUE        },        
        { "watt.server.jms.trigger.stopRequestTimeout",                 "3"                       },
        { "watt.server.jms.trigger.monitoringInterval",                 "60"                      },        
        { "watt.server.jms.trigger.pooledConsumer.timeout",             "20000"                   },
        { "watt.server.jms.trigger.maxPrefetchSize",                    "10"                      },
        { "watt.server.jms.trigger.wmjms.clientIDSharing",              DEFAULT_VALUE_TRUE        },
        { "watt.server.jms.wmjms.lms.readTimeout",                      "30000"                   },
        { "watt.server.jms.producer.pooledSession.timeout",             String.valueOf(60000)     },
        { "watt.server.soapjms.defaultMessageType",                     "BytesMessage"            },
        { "watt.server.jndi.searchresult.maxlimit",                     DEFAULT_VALUE_ZERO        },
        { "watt.server.jndi.searchresult.pageSize", "1000" },
        { "watt.server.ldap.groupSearchFilter",                         DEFAULT_VALUE_EMPTY       },
        { "watt.server.ldap.retryCount",                                "5"                       },
        { "watt.server.ldap.retryWait",                                 "2000"                    },
        { "watt.server.ldap.DNescapeChars",                             "\\/"                     },
        { "watt.server.ldap.DNescapePairs",                             DEFAULT_VALUE_EMPTY       },
        { "watt.server.ldap.DNescapeURL",                               DEFAULT_VALUE_FALSE       },
        { "watt.server.ldap.DNstripQuotes",                             DEFAULT_VALUE_TRUE        },
        { "watt.server.ldap.cleanContext",                              DEFAULT_VALUE_FALSE       },
        { "watt.server.loginFailureLimit",                              "5"                       },
        { "watt.server.ldap.memberInfoInGroups",                        DEFAULT_VALUE_TRUE        },
        { "watt.server.ldap.includeOnlyActiveGroups",                   DEFAULT_VALUE_TRUE        },
        { "watt.server.ldap.checkLocalUserInLDAP",						DEFAULT_VALUE_TRUE        },
        { "watt.server.metadata.registry.timeout",                      "10"                      },
        { "watt.server.mbean.auditPerCall",                             DEFAULT_VALUE_FALSE       },
        { "watt.server.mon.auth",                                       DEFAULT_VALUE_FALSE       },
        { "watt.server.new.http.session.context",                       DEFAULT_VALUE_FALSE       },
        { "watt.server.ns.backupNodes",                                 DEFAULT_VALUE_FALSE       },
        { "watt.server.ns.generateServiceManifest",                     DEFAULT_VALUE_FALSE       },
        { "watt.server.ns.hideWmRoot",                                  DEFAULT_VALUE_TRUE        },
        { "watt.server.ns.lockingMode",                                 "full"                    },
        { "watt.server.ns.useServiceManifest",                          DEFAULT_VALUE_FALSE       },
        { "watt.server.ns.decodeJavaService",               DEFAULT_VALUE_FALSE},

        { "watt.server.ping.interval",                                  "1000"                    },
        { "watt.server.threadPool.cloudRequests",                       "5"                       },
        { "watt.server.service.blacklist",                              DEFAULT_VALUE_EMPTY       },
        { "watt.server.oauth.requireHTTPS",                             DEFAULT_VALUE_TRUE       },
        { "watt.server.oauth.requirePKCE",                              DEFAULT_VALUE_FALSE       },
        { "watt.server.oauth.requirePost",				DEFAULT_VALUE_TRUE       },
        { "watt.server.oauth.authCode.expirySeconds",                   String.valueOf(600)       },
        { "watt.server.oauth.token.defaultExpirySeconds",               String.valueOf(3600)      },
        { "watt.server.oauth.token.endpoint.auth",					"session"				  },
        { "watt.server.oauth.authServer.alias",                         "local"       },
        { "watt.server.oauth.disableClient.disableTokens",              "true"        },
        { "watt.server.oauth.token.endpoint.local.requireSecret",       DEFAULT_VALUE_FALSE        },  
        { "watt.server.oauth.token.short", DEFAULT_VALUE_FALSE},       
        { "watt.server.oauth.log.authErrors", DEFAULT_VALUE_FALSE},       
            
        { "watt.server.oauth.approvalpage.footer",                      DEFAULT_VALUE_EMPTY       },
        { "watt.server.oauth.approvalpage.header",                      "Resource access approval"},
        { "watt.server.oauth.approvalpage.logo",                        "/WmPublic/images/fw_logo_sag.gif"},
        { "watt.server.oauth.approvalpage.title",                       "Access Approval"         },
        { "watt.server.oauth.custom.responseHeader",                    DEFAULT_VALUE_FALSE          },
        { "watt.server.partner",                                        DEFAULT_VALUE_EMPTY       },
        { "watt.server.portQueue",                                      "65534"                   },

        { "watt.server.pubDateTimeFormat.javaSlidingWindow", DEFAULT_VALUE_FALSE },        
        { "watt.server.publish.local.rejectOOS",                        DEFAULT_VALUE_FALSE       },
        { "watt.server.publish.maxCSQRedeliveryCount",                  "5"                       },
        { "watt.server.publish.useCSQ",                                 "always"                  },
        { "watt.server.publish.usePipelineBrokerEvent",                 DEFAULT_VALUE_FALSE       },
        { "watt.server.publish.validateOnIS",                           "perDoc"                  },
        { "watt.server.recordToDocument.bufferSize",                    "4096"                    },
        { "watt.server.deprecatedExceptionLogging",                     DEFAULT_VALUE_FALSE       },
        { "watt.server.RESTDirective",                                  "rest"                    },
        { "watt.server.RESTDirective.V2",                               "restv2"                  },
        { "watt.server.requireV3Manifests",                             DEFAULT_VALUE_TRUE        },
        { "watt.server.revInvoke.proxyMapUserCerts",                    DEFAULT_VALUE_FALSE       },
        { "watt.server.serverLogFmt",                                   "{4}  [{6}{7}.{1}.{0,number,0000}] {3}"},

        { "watt.server.securityLog.ignoreXForwardedForHeader",  DEFAULT_VALUE_FALSE},
        { "watt.server.ports.ipaccess.ignoreXForwardedForHeader",  DEFAULT_VALUE_TRUE},
        { "watt.server.securityLog.logAnonymousRequests",  DEFAULT_VALUE_FALSE},
        
        
        { "watt.server.SOAP.completeLoad",                              DEFAULT_VALUE_TRUE        },
        { "watt.server.SOAP.encodeXSIType",                             DEFAULT_VALUE_TRUE        },
        { "watt.server.SOAP.encodeXSITypeValue",                        DEFAULT_VALUE_TRUE        },
        { "watt.server.SOAP.inbound.CDATA.removeTags",                  DEFAULT_VALUE_TRUE        },
        { "watt.server.SOAP.retainUndeclaredNamespace",                 DEFAULT_VALUE_TRUE        },
        { "watt.server.SOAP.preserveCDATA",                             DEFAULT_VALUE_TRUE        },
        { "watt.server.SOAP.streamHandlers",                            DEFAULT_VALUE_EMPTY       },
        { "watt.server.SOAP.defaultProtocol",                           "SOAP 1.1 Protocol"       },
        { "watt.server.SOAP.MTOMThreshold",                             DEFAULT_VALUE_ZERO        },
		    { WSConstants.MTOM_STREAMING_ENABLE_KEY,                           WSConstants.MTOM_STREAMING_ENABLE_DEFAULT_VALUE },
        { WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_KEY,             WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_DEFAULT_VALUE },
        { WSConstants.MTOM_STREAMING_THRESHOLD_KEY,                        WSConstants.MTOM_STREAMING_THRESHOLD_DEFAULT_VALUE },
        { "watt.server.SOAP.request.timeout",                           "-1"                      },
        { "watt.server.soapjms.request.timeout",                        "10"                      },
        { "watt.server.SOAP.addEmptyHeader",                            "true"                    },
        { "watt.server.SoapRPC.checkHeaders",                           DEFAULT_VALUE_TRUE        },          
        { "watt.server.storage.lock.maxWait",                           "240000"                  },
        { "watt.server.storage.lock.maxDuration",                       "180000"                  },
        { "watt.server.storage.lock.sweepInterval",                     "5"                       },
        { "watt.server.storage.skipStoreExistCheck",                    DEFAULT_VALUE_TRUE        },
        { "watt.server.storage.optimizeForStandalone",                  DEFAULT_VALUE_FALSE       },
        { "watt.server.strictAccessExceptionLogging",                   DEFAULT_VALUE_FALSE       },
        { "watt.server.portStateless",                                  DEFAULT_VALUE_EMPTY       },
        { "watt.server.transaction.recovery.abandonTimeout",            "5"                       },
        { "watt.server.transaction.recovery.sleepInterval",             "30"                      },
        { "watt.server.trigger.shutdown.timeout",                       "3"                       },
        { "watt.server.trigger.keepAsBrokerEvent",                      DEFAULT_VALUE_FALSE       },
        { "watt.server.trigger.interruptRetryOnShutdown",               String.valueOf(false)     },
        { "watt.server.trigger.suspendOnAuditErrorWhen",                "ErrorPipelineEnabled"},
        { "watt.server.trigger.local.checkTTL",                         DEFAULT_VALUE_FALSE       },
        { "watt.server.trigger.managementUI.excludeList",      DEFAULT_VALUE_EMPTY       },
        { "watt.server.trigger.monitoringInterval",                     "60"                      },        
        { "watt.server.trigger.preprocess.suspendAndRetryOnError",      DEFAULT_VALUE_FALSE},
        { "watt.server.trigger.removeSubscriptionOnReloadOrReinstall",  DEFAULT_VALUE_TRUE},
        { "watt.server.trigger.reuseSession",                           DEFAULT_VALUE_FALSE},
        { "watt.server.tx.cluster.jobPendingWait",                      "60"},
        {"watt.server.typeSynchronizer.verbose",DEFAULT_VALUE_FALSE},
        { "watt.server.ws.71xHandlerChainBehavior", DEFAULT_VALUE_FALSE },
        { "watt.server.ws.defaultNamespace",                            "http://www.vendor.example/noNamespace/"  },
        { "watt.server.ws.defaultPrefix",                               "webM"                    },
        { "watt.server.ws.responseTNS.from.request",                       DEFAULT_VALUE_FALSE },
        { "watt.server.ws.security.timestampPrecisionInMilliseconds", String.valueOf(true)},
        { "watt.server.ws.security.timestampTimeToLive", String.valueOf(300)},
        { "watt.server.ws.security.timestampMaximumSkew", String.valueOf(300)},
        { "watt.server.ws.security.usernameTokenTTL", String.valueOf(300)},
        { "watt.server.ws.security.usernameTokenFutureTTL", String.valueOf(60)},

        { "watt.server.WSDL.debug",                                     DEFAULT_VALUE_FALSE       },
        { "watt.server.SOAP.generateNilTags",                           DEFAULT_VALUE_TRUE        },
        { "watt.server.SOAP.generateRequiredTags",                      DEFAULT_VALUE_TRUE        },
        { "watt.server.xml.enforceEntityRef",                           DEFAULT_VALUE_TRUE        },
        { "watt.server.scheduler.deleteCompletedTasks",                 DEFAULT_VALUE_TRUE        },
        { "watt.server.scheduler.ignoreReferenceValidationErrors",      DEFAULT_VALUE_FALSE},
        { "watt.server.scheduler.maxWait",                              "60"                      },
        { "watt.server.scheduler.threadThrottle",                       "75"                      },
        { "watt.server.scheduler.logical.hostname",                     DEFAULT_VALUE_EMPTY       },
        { "watt.server.logical.hostname",                               DEFAULT_VALUE_EMPTY       },
        { "watt.server.event.security.async",                           DEFAULT_VALUE_TRUE        },
        { "watt.server.optimize.monitoring",                            DEFAULT_VALUE_FALSE},
        { "watt.server.optimize.jms.server.url",                        DEFAULT_VALUE_EMPTY},
        { "watt.server.serverlogRotateSize",                            DEFAULT_VALUE_EMPTY       },
        { "watt.server.serverlogFilesToKeep",                           "-1"                      },
        { "watt.server.serverlogMaskBearerToken", DEFAULT_VALUE_TRUE},
        { "watt.server.log.maxEntries",                                 "35"                      },
        { "watt.server.log.queued",                                     DEFAULT_VALUE_TRUE        },
        { "watt.server.idatacoder.legacy",                              DEFAULT_VALUE_FALSE        },
        { "watt.server.log.refreshInterval",                            "90"                      },
        {"watt.server.log.alertMaxEntries",DEFAULT_VALUE_EMPTY},
        { "watt.server.sync.timeout",                                   "60"                      },
        { "watt.server.publish.drainCSQInOrder",                        DEFAULT_VALUE_TRUE        },
        {"watt.server.threadKill.enabled",                               DEFAULT_VALUE_TRUE},
        {"watt.server.threadKill.timeout.enabled", DEFAULT_VALUE_TRUE  },
        {"watt.server.threadKill.interruptThread.enabled", DEFAULT_VALUE_FALSE },
        {"watt.server.pipeline.processor", DEFAULT_VALUE_TRUE},
        { "watt.server.service.lazyEval",                               DEFAULT_VALUE_TRUE },
        {"watt.server.http.reauth.user-agent.list", "Firefox;MSIE" },
        {"watt.server.suppresscwarn", DEFAULT_VALUE_TRUE},
      
        
        { "watt.server.audit.displayLogs.convertTime", DEFAULT_VALUE_TRUE },
        { "watt.server.audit.logDir", "logs" },
        { "watt.server.audit.logFilesToKeep", DEFAULT_VALUE_ZERO},
        { "watt.server.audit.logRotateSize", DEFAULT_VALUE_EMPTY  },
        { "watt.server.audit.dbEncoding", DEFAULT_VALUE_UTF8  },
        { "watt.server.audit.failFastLoggers", DEFAULT_VALUE_EMPTY },
        { "watt.server.audit.schemaName", DEFAULT_VALUE_EMPTY },
        
		{ "watt.server.jms.guaranteedMultisend.alwaysUseTxLogging",		DEFAULT_VALUE_FALSE },
		{ "watt.server.rg.internalregistration.timeout",				DEFAULT_VALUE_ZERO },		
		
        { "watt.server.soap.validateResponse",                          DEFAULT_VALUE_TRUE },         
        { "watt.server.classloader.pkgpriority",                        DEFAULT_VALUE_EMPTY },
        { "watt.server.coder.bincoder.trycontextloaderfirst",           DEFAULT_VALUE_FALSE },
        { "watt.server.math.floatOperation.mode",DEFAULT_VALUE_DEFAULT }, 
        { "watt.server.session.locale.ignore" ,DEFAULT_VALUE_FALSE},
        {"watt.server.session.stateful.max", DEFAULT_VALUE_EMPTY },
        {"watt.server.session.stateful.warning", "25" },
        {"watt.server.session.stateful.enableLimit", DEFAULT_VALUE_TRUE },      
        { "watt.server.http.header.useHttpOnly",                        DEFAULT_VALUE_TRUE        },
        { "watt.server.http.header.useSecure",                          DEFAULT_VALUE_TRUE        },
        
        { "watt.server.dispatcher.messageStore.redeliverOriginalMessage",DEFAULT_VALUE_FALSE},
        { "watt.server.jms.trigger.pollingSession.timeout","30"},
        { "watt.server.jms.trigger.reuseJmsTxSession",DEFAULT_VALUE_TRUE},
        {"watt.server.jms.nirvana.durableSubscriber.includeClientId", DEFAULT_VALUE_TRUE},
        { "watt.server.xml.xmlNodeToDocument.keepDuplicates", DEFAULT_VALUE_TRUE },
        { "watt.server.soap.convertPlainTextHTTPResponseIntoSOAPFault", DEFAULT_VALUE_TRUE },
        {"watt.server.jms.csq.maxRedeliveryCount", "5"}, 
        {"watt.server.mime.decodeHeaders", DEFAULT_VALUE_NONE},
        {"watt.server.serviceUsageDSP.RefreshInterval", "90"},
        {PackageLoaderFactory.KEY_PACKAGE_PARALLEL_THREADS, PackageLoaderFactory.DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS},
        {"watt.server.package.pre82WSD.loadExternalResources", DEFAULT_VALUE_TRUE},
        {"watt.server.cachemanager.parallelThreads", Integer.toString(5)},
        {"watt.server.cachemanager.connectTimeout", "60000" },
        {"watt.server.cachemanager.logsDirectory", "logs/tc-client-logs" },
        {"watt.server.jms.trigger.serial.primaryThread.pollingInterval",   "500"},
        {"watt.server.jms.trigger.concurrent.secondaryThread.pollingInterval",		"1"},
        {"watt.server.jms.trigger.concurrent.primaryThread.pollingInterval",		"500"},
        {"watt.server.auth.cache.enabled",DEFAULT_VALUE_TRUE},
        {"watt.server.auth.cache.capacity","250"},
        {"watt.server.auth.cache.timeout","300000"},
        { "watt.server.auth.checkWithSession", DEFAULT_VALUE_FALSE },
        { "watt.server.cors.allowedOrigins",DEFAULT_VALUE_EMPTY},
        {"watt.server.cors.enabled",DEFAULT_VALUE_FALSE},
        {"watt.server.cors.supportedMethods","GET,POST,PUT,DELETE,OPTIONS,HEAD,PATCH"},
        {"watt.server.cors.supportedHeaders",DEFAULT_VALUE_EMPTY},
        {"watt.server.cors.supportsCredentials",DEFAULT_VALUE_FALSE},
        {"watt.server.cors.maxAge","-1"},
        {"watt.server.cors.host",DEFAULT_VALUE_EMPTY},
        {"watt.server.cors.exposedHeaders",DEFAULT_VALUE_EMPTY},
        {"watt.server.SOAP.useStringforAnyTypewithSimpleValue", DEFAULT_VALUE_FALSE},
        {"watt.server.SOAP.warnOnPartValidation", DEFAULT_VALUE_FALSE},
        {"watt.server.acl.groupScanInterval", "10000"},
        {"watt.server.inetaddress", DEFAULT_VALUE_EMPTY},
        {"watt.server.tspace.timeToLive", DEFAULT_VALUE_ZERO },
        {"watt.server.serviceErrorsAsLogged",DEFAULT_VALUE_FALSE},
        { "watt.server.security.createDefaultServicesOnPorts",DEFAULT_VALUE_TRUE},
        {"watt.password.encrypt", "1"},
        { "watt.security.session.forceReauthOnExpiration",DEFAULT_VALUE_TRUE },
        { "watt.security.ssl.keyStoreAlias", DEFAULT_VALUE_EMPTY },
        { "watt.security.ssl.keyAlias", DEFAULT_VALUE_EMPTY },
        { "watt.security.sign.keyStoreAlias", DEFAULT_VALUE_EMPTY },
        { "watt.security.sign.keyAlias", DEFAULT_VALUE_EMPTY },
        { "watt.security.decrypt.keyStoreAlias", DEFAULT_VALUE_EMPTY },
        { "watt.security.decrypt.keyAlias", DEFAULT_VALUE_EMPTY },
        { "watt.security.trustStoreAlias", DEFAULT_VALUE_EMPTY },
        {"watt.security.keyStore.supportedTypes", "JKS, PKCS12"}, 
        {"watt.security.trustStore.supportedTypes", "JKS"},
        {"watt.security.fips.mode", DEFAULT_VALUE_FALSE },
        
        {"watt.security.cert.wmChainVerifier.trustByDefault",DEFAULT_VALUE_TRUE},
        {"watt.security.cert.wmChainVerifier.enforceExtensionsChecks",DEFAULT_VALUE_FALSE},
        {"watt.security.pub.getFile.checkReadAllowed",DEFAULT_VALUE_FALSE},
        {"watt.security.ope.AllowInternalPasswordAccess",DEFAULT_VALUE_FALSE},
        {"watt.security.openid.logExceptions",DEFAULT_VALUE_TRUE},
        {"watt.security.hw.ncipher.standardPort",DEFAULT_VALUE_EMPTY},
        { "watt.security.ssl.cacheClientSessions", DEFAULT_VALUE_FALSE},
        { "watt.security.ssl.client.ignoreEmptyAuthoritiesList", DEFAULT_VALUE_FALSE },
        { "watt.security.ssl.ignoreExpiredChains", DEFAULT_VALUE_FALSE},
        { "watt.security.ssl.keypurposeverification", DEFAULT_VALUE_FALSE}, 
        {"watt.security.KeystoreAndTruststore.defaultAliasCreated", DEFAULT_VALUE_FALSE},
        {"watt.security.max.contentLength", DEFAULT_VALUE_ZERO},
        {"watt.security.max.headerLength", DEFAULT_VALUE_ZERO},
        {"watt.security.max.urlLength", DEFAULT_VALUE_ZERO},
        {"watt.security.min.bytesPerSecond", DEFAULT_VALUE_ZERO},
        {"watt.ssl.accelerator.provider", DEFAULT_VALUE_EMPTY},
        {"watt.ssl.iaik.debug", DEFAULT_VALUE_FALSE},
        {"watt.ssl.entrust.toolkit.ssl.fragmentblockcipher", DEFAULT_VALUE_TRUE},
        {"watt.net.ftpSweepInterval", "600"},
        {"watt.net.sftpSweepInterval", "600"},
        {"watt.net.maxClientKeepaliveConns", DEFAULT_VALUE_ZERO},
        {"watt.net.clientKeepaliveTimeout", "180"},
        {"watt.net.clientKeepaliveAgingLimit", "180"},
        {"watt.net.clientKeepaliveUsageLimit", "100"},
        {"watt.net.socketpool.sweeperInterval", "60"},
        {"watt.net.overrideSystemProxyselector", DEFAULT_VALUE_FALSE},
        {"watt.net.proxy.useNonDefaultProxies", DEFAULT_VALUE_TRUE},
        {"watt.net.default.accept", DEFAULT_VALUE_EMPTY},
        {"watt.net.proxySkipList", "localhost"},
        {"watt.net.ftpConnTimeout", "900000"},
        {"watt.net.ftpDataConnTimeout", "60000"},
        {"watt.net.ftpDataConn", DEFAULT_VALUE_FALSE},
        {"watt.net.ftpUseCertMap", DEFAULT_VALUE_FALSE},
        {"watt.net.ftpPassivePort.min", DEFAULT_VALUE_EMPTY},
        {"watt.net.ftpPassivePort.max", DEFAULT_VALUE_EMPTY},
        {"watt.net.http.followRedirect", DEFAULT_VALUE_TRUE},
        {"watt.net.http401.throwException", DEFAULT_VALUE_TRUE},
        {"watt.net.http501-599.throwException", DEFAULT_VALUE_TRUE},
        {"watt.net.retries", DEFAULT_VALUE_ZERO},
        {"watt.net.timeout", "300"},
        {"watt.net.useCookies", DEFAULT_VALUE_TRUE},
        {"watt.net.maxRedirects", "5"},
        {"watt.net.maxRetries", "1"},
        {"watt.net.userAgent", "Mozilla/4.0 [en] (WinNT; I)"},
        {"watt.net.proxy.fallbackToDirectConnection", DEFAULT_VALUE_TRUE},
        {"watt.net.email.validateHost", DEFAULT_VALUE_FALSE},
        {"watt.net.encodeToUpperCase", DEFAULT_VALUE_TRUE},
        {"watt.net.ftp.noExtensionKey", "ftp_no_extension"},
        {"watt.net.ftp.securitychecks", DEFAULT_VALUE_TRUE},
        {"watt.net.ftp.ignoreErrors", DEFAULT_VALUE_FALSE},
        {"watt.net.ftpClientDataConnTimeout", "30000"},
        {"watt.net.ftpClientTimeout", "600"},
        {"watt.net.ftpPassiveLocalAddr", DEFAULT_VALUE_EMPTY},
        {"watt.net.ftpUseDefaultContentHdlr", DEFAULT_VALUE_TRUE},
        {"watt.net.httpChunkSize", "8192"},
        {"watt.net.httpUser", DEFAULT_VALUE_EMPTY},
        {"watt.net.httpPass", DEFAULT_VALUE_EMPTY},
        {"watt.net.jsse.client.enabledCipherSuiteList", DEFAULT_VALUE_DEFAULT},
        {"watt.net.jsse.server.enabledCipherSuiteList", DEFAULT_VALUE_DEFAULT},
        {"watt.net.jsse.client.disabledProtocols", "SSLv2Hello,SSLv3,TLSv1,TLSv1.1"},
        {"watt.net.jsse.server.disabledProtocols", "SSLv2Hello,SSLv3,TLSv1,TLSv1.1"},
        {"watt.net.localhost", DEFAULT_VALUE_EMPTY},
        {"watt.net.socketProvider", "com.wm.ext.jsse.JSSESecureSocketFactory"},
        {"watt.net.ssl.client.hostnameverification", DEFAULT_VALUE_TRUE},
        {"watt.net.ssl.server.clientHandshakeTimeout", "20000"},
        {"watt.tx.disabled", DEFAULT_VALUE_FALSE},
        {"watt.tx.sweepTime", "60"},
        {"watt.tx.defaultTTLMins", "30"},
        {"watt.tx.retryBackoffTime", "60"},
        {"watt.tx.jobThreads", "5"},
        {"watt.tx.heuristicFailRetry", DEFAULT_VALUE_FALSE},
        {"watt.tx.vm.id", DEFAULT_VALUE_ZERO},
        {"watt.broker.sync.enableBrokerSync", DEFAULT_VALUE_TRUE},
        {"watt.broker.sync.forceDispatcherInit", DEFAULT_VALUE_FALSE},
        {"watt.brokerCoder.verbose", DEFAULT_VALUE_FALSE},
        {"watt.um.clientLog.level", "Error"},
        {"watt.um.clientLog.fileDepth", "2"},
        {"watt.um.clientLog.size", "10"},
        {"watt.um.clientTraceLog.level", "Off"},
        {"watt.um.clientTraceLog.stores", "*"},
        {"watt.um.clientTraceLog.folderLogSize", String.valueOf(1024)},
        {"watt.um.clientTraceLog.storeLogSize", String.valueOf(10)},
        {"watt.art.tmgr.timeout", "-1"},
        {"watt.art.page.size", "10"},
        {"watt.art.synchronousNotification.selectExecuteUser", DEFAULT_VALUE_EMPTY},
        {"watt.pkg.art.resourcebundlemanager.verbose", DEFAULT_VALUE_FALSE},
        {"watt.updateManager.versionInfo", DEFAULT_VALUE_EMPTY},
        {"watt.xmlrpc.compressSize", "2147483647"},
        {"watt.xmlrpc.version", "7"},
        {"watt.server.password.mode", "lax"},
        {"watt.ssh.jsch.logging", DEFAULT_VALUE_FALSE},
        {"watt.ssh.jsch.ciphers", "aes256-ctr,aes192-ctr,arcfour,arcfour128,arcfour256"},
        {"watt.cachedirective.exclude.packages", DEFAULT_VALUE_EMPTY},
        
        { "watt.server.enableHotDeployment",  		    DEFAULT_VALUE_FALSE },
        { "watt.server.url.alias.partialMatching",            DEFAULT_VALUE_FALSE },
        { "watt.server.hotDeploymentTimeout",      		    Integer.toString(60)},
        { "watt.server.hotDeploymentAutoRecover",      		    DEFAULT_VALUE_FALSE},
        { "watt.server.event.routing.runAsUser", DEFAULT_VALUE_ADMINISTRATOR },
        { "watt.server.event.routing.bodyAsString", DEFAULT_VALUE_FALSE },
        { "watt.server.sftp.dateStampFmt", "yyyy-MM-dd HH:mm:ss z" },
        { "watt.server.apiportal.url", "{0}/abs/apirepository/v1/apis{1}?src={2}&tenant={3}"},
        { "watt.server.um.producer.transaction.commitRetryCount", DEFAULT_VALUE_ZERO },
        { "watt.server.messaging.debugTrace", DEFAULT_VALUE_FALSE },
        { "watt.server.messaging.deliverNotificationErrors", DEFAULT_VALUE_TRUE },
        { "watt.server.messaging.trigger.startup.useServerThread", DEFAULT_VALUE_TRUE },
        { "watt.server.remoteInvoke.queryCSRFToken", DEFAULT_VALUE_TRUE },
        { "watt.server.service.list.treatEmptyAsNull", DEFAULT_VALUE_TRUE },
        { "watt.security.ssl.resumeClientSessions", DEFAULT_VALUE_FALSE },
        { "watt.ssh.jsch.mac_c2s", DEFAULT_VALUE_EMPTY },
        { "watt.ssh.jsch.mac_s2c", DEFAULT_VALUE_EMPTY },
        { "watt.ssh.jsch.kex", DEFAULT_VALUE_EMPTY },
        { "watt.server.password.maxIdenticalCharsInARow", "3" },
        { "watt.server.password.maxLength", "64" },
        {"watt.server.password.historyLength","0"},
        {"watt.server.checkWhitelist", DEFAULT_VALUE_TRUE},
        
        {"watt.server.messaging.csq.publishDelayWhileDraining", "0"},
        {"watt.server.messaging.csq.maxRedeliveryCount", "5"},

        {"watt.server.jms.csq.publishDelayWhileDraining", "0"},

        {"watt.server.checkPath.savePipelineToFile", DEFAULT_VALUE_TRUE},
        {"watt.server.checkPath.restorePipelineFromFile", DEFAULT_VALUE_TRUE},
        {"watt.net.jsse.server.SSLSessionTimeout", DEFAULT_VALUE_EMPTY},
        {"watt.net.jsse.server.useCipherSuitesOrder", DEFAULT_VALUE_FALSE},
        {"watt.server.coder.responseAsXML", DEFAULT_VALUE_TRUE},
        {"watt.server.rest.removeInputVariablesFromResponse", DEFAULT_VALUE_TRUE},
        {"watt.server.rest.includeNullFieldsInResponse", DEFAULT_VALUE_FALSE},
        {"watt.server.serviceMonitor.queryOnServerId", DEFAULT_VALUE_FALSE},
        {"watt.frag.keep.original.servicename", DEFAULT_VALUE_FALSE},
        {"watt.server.search.fast", DEFAULT_VALUE_FALSE},
        {"watt.server.enterprisegateway.ignoreXForwardedForHeader", DEFAULT_VALUE_TRUE},
        {"watt.net.client.SSLSessionTimeout", DEFAULT_VALUE_ZERO},
        {"watt.server.package.maxSizeMB", DEFAULT_VALUE_10K},
        
        {"watt.net.ssl.server.sessionlog",DEFAULT_VALUE_FALSE},
        {"watt.net.ssl.server.sessionlog.maxFileSize","10"},
        {"watt.net.ssl.server.sessionlog.cacheLogEntries",DEFAULT_VALUE_FALSE},
        {"watt.net.ssl.server.sessionlog.cachedLogEntries.expiryTime","300"},
        {"watt.net.ssl.server.sessionlog.prettyPrint",DEFAULT_VALUE_FALSE},
        {"watt.net.ssl.server.sessionlog.includeTimestamp",DEFAULT_VALUE_FALSE},
        {"watt.net.ssl.server.sessionlog.file","logs/inboundSSLSessions.log"},
        
        {"watt.server.systemtasks.debug", DEFAULT_VALUE_FALSE},
        {"watt.server.http.request.supportCompression", DEFAULT_VALUE_FALSE},
        {"watt.server.http.response.supportCompression", DEFAULT_VALUE_FALSE},
        {"watt.server.portAccess.axis2", DEFAULT_VALUE_TRUE},
        {"watt.server.xmlcoder.getUndefinedDataTypeClassName", DEFAULT_VALUE_FALSE},
        {"watt.server.rest.addHTTPMethodToInputPipeline", DEFAULT_VALUE_FALSE},
        {"watt.server.json.iterator.maxConcurrentRequests", DEFAULT_VALUE_ZERO},
        {"watt.server.json.iterator.minBatchSize", DEFAULT_VALUE_ZERO},
        {"watt.server.json.iterator.maxBatchSize", DEFAULT_VALUE_ZERO},
        {"watt.server.securityLog.eg.enableExternalClientIP", DEFAULT_VALUE_FALSE},
        {"watt.server.transaction.ignore.exception", DEFAULT_VALUE_FALSE},
        {"watt.client.data.blockSize", "32768"},
        {"watt.client.data.classLoader.legacy", DEFAULT_VALUE_FALSE},
        {"watt.client.hashcode.legacy", DEFAULT_VALUE_FALSE},
        {"watt.client.data.maxToStringLength ", "65536"},
        {"watt.client.ftp.session.logoutOnServiceCompletion", DEFAULT_VALUE_FALSE},
        {"watt.client.sftp.session.logoutOnServiceCompletion", DEFAULT_VALUE_FALSE},
        {"watt.server.meteringAgent.logInterval", "60"},
        {"watt.server.json.encodeToNonExponential", DEFAULT_VALUE_FALSE},
        {MeteringAgentDiagnosticCheck.WATT_METERING_LOG_INTERVAL, "60"},
        {"watt.server.idr.createScheduledTask", DEFAULT_VALUE_TRUE},
        {"watt.net.proxy.proxyAlias", DEFAULT_VALUE_EMPTY},
        {"watt.server.http.url.forbidCRLF", DEFAULT_VALUE_TRUE},
        {"watt.server.log.forbidCRLF", DEFAULT_VALUE_FALSE},
        {"watt.server.documentor.restrictAccess", DEFAULT_VALUE_TRUE},
        {"watt.migrate.hidePassword", DEFAULT_VALUE_FALSE},
        {"watt.security.saml.assertion.skew", "30"},
        {"watt.security.saml.truststore.location", "../common/conf/platform_truststore.jks"},
        {"watt.security.saml.truststore.keyalias", "ssos"},
        {"watt.security.saml.truststore.password", "manage"},
        {"watt.security.saml.truststore.type", "JKS"},
        {"watt.server.smtp.authentication.type", "Basic"},
        {"watt.server.smtp.oauth.authURL", DEFAULT_VALUE_EMPTY},
        {"watt.server.smtp.oauth.scope", DEFAULT_VALUE_EMPTY},
        {"watt.server.smtp.oauth.authorizationCode", DEFAULT_VALUE_EMPTY},
        {"watt.server.smtp.oauth.accessTokenURL", DEFAULT_VALUE_EMPTY},
        {"watt.server.smtp.oauth.clientID", DEFAULT_VALUE_EMPTY},
        {"watt.server.smtp.oauth.clientSecret", DEFAULT_VALUE_EMPTY},
        {"watt.server.smtp.oauth.redirectURL", DEFAULT_VALUE_EMPTY},
        {"watt.server.smtp.oauth.token.refreshInterval", EmailNotificationConstants.CRON_JOB_INTERVAL.toString()},
        {"watt.server.smtp.oauth.accessToken.expiryTime", "Token not initialized"}
};

    /**
     * Three extra defaults that getDefaults adds only when LicUtil.validateMicroServiceLicense
     * returns Valid. None of these keys appears in DEFAULTS, so they add entries rather than
     * replace any. The trailing comma inside the first row is allowed by Java array initializers
     * and adds no third element.
     */
    private static final String[][] DEFAULTS_MSC = {  
        { "watt.server.autodeploy.enabled", DEFAULT_VALUE_FALSE,  },
        { "watt.server.autodeploy.interval", "5" },
        { "watt.server.autodeploy.alwaysUseHotDeployment", DEFAULT_VALUE_TRUE },
    };
    
    /**
     * Exact, case-sensitive key names whose changes are reported as needing a restart. The static
     * block fills it at class initialisation, and addParameterRequiringRestart can extend it at
     * run time. The field is private and nothing here removes entries, so the set only grows.
     * Being a HashSet, a name added twice is held once and the order of the add calls is
     * irrelevant.
     */
    private static final Collection<String> paramsRequiringRestart = new HashSet<String>();

    static {
        // Membership does not depend on DEFAULTS. Several names added here have no default row,
        // and many defaulted keys are not added, so each list has to be kept up to date on its
        // own. This key and the next are the texts of SELECT_EXECUTE_SERVICE_USER_ADAPTER_LIST and
        // TRANSACTION_MANAGER_TIMEOUT_PROPERTY_KEY, written out literally.
        paramsRequiringRestart.add("watt.art.synchronousNotification.selectExecuteUser");
        paramsRequiringRestart.add("watt.art.tmgr.timeout");
        paramsRequiringRestart.add("watt.broker.sync.enableBrokerSync");
        paramsRequiringRestart.add("watt.broker.sync.forceDispatcherInit");
        paramsRequiringRestart.add("watt.brokerCoder.verbose");
        paramsRequiringRestart.add("watt.cachedirective.exclude.packages");
        // The default for this key is a whole key=value string ("mail.imap.partialfetch=true").
        // checkUpdatedParameters compares it as one string, so adding a space or a second pair
        // counts as a change that needs a restart.
        paramsRequiringRestart.add("watt.config.systemProperties");
        // The default is "3". checkUpdatedParameters compares text, not numbers, so submitting
        // "03" is reported as a change even though it reads as the same number.
        paramsRequiringRestart.add("watt.core.brokerCoder.wireFormat");
        paramsRequiringRestart.add("watt.core.brokerTypeCoder.verbose");
        // The pool's minimum and maximum ("10" and "50" by default) and its delayFill flag are all
        // listed. Resizing the pool in either direction is therefore flagged as needing a restart.
        paramsRequiringRestart.add("watt.core.datatype.patternMatcherPool.delayFill");
        paramsRequiringRestart.add("watt.core.datatype.patternMatcherPool.maxSize");
        paramsRequiringRestart.add("watt.core.datatype.patternMatcherPool.minSize");
        // DEFAULTS has no row for this key, so getDefaults never supplies a value for it.
        // isRestartRequired still answers true for it.
        paramsRequiringRestart.add("watt.core.datatype.usejavaregex");
        paramsRequiringRestart.add("watt.core.generatedTypeName.localName.prefix");
        paramsRequiringRestart.add("watt.core.generatedTypeName.namespaceName.authority");
        // This is the only watt.core.validation.* key in the set. Siblings such as maxErrors,
        // w3cConformant or skipMandatoryFields make isRestartRequired return false.
        paramsRequiringRestart.add("watt.core.validation.multipleRoot");
        // All three debug logging keys are listed. The level default is "Info", and because
        // String.equals is case-sensitive, submitting "info" still counts as a change.
        paramsRequiringRestart.add("watt.debug.layout");
        paramsRequiringRestart.add("watt.debug.level");
        paramsRequiringRestart.add("watt.debug.logfile");
        // Has no DEFAULTS row. The only debug2 key that has a default is logstringfile, which is
        // listed next.
        paramsRequiringRestart.add("watt.debug2.facList");
        paramsRequiringRestart.add("watt.debug2.logstringfile");
        paramsRequiringRestart.add("watt.frag.keep.original.servicename");
        // The aging and usage limits (defaults "180" and "100") are listed. The sibling keys
        // watt.net.clientKeepaliveTimeout and watt.net.maxClientKeepaliveConns are not, so
        // changing them is not reported as needing a restart.
        paramsRequiringRestart.add("watt.net.clientKeepaliveAgingLimit");
        paramsRequiringRestart.add("watt.net.clientKeepaliveUsageLimit");
        paramsRequiringRestart.add("watt.net.encodeToUpperCase");
        paramsRequiringRestart.add("watt.net.ftp.ignoreErrors");
        paramsRequiringRestart.add("watt.net.ftpClientTimeout");
        paramsRequiringRestart.add("watt.net.ftpSweepInterval");
        paramsRequiringRestart.add("watt.net.ftpUseCertMap");
        paramsRequiringRestart.add("watt.net.httpChunkSize");
        // Has no DEFAULTS row. The disabledProtocols keys that do have defaults are not in this
        // set, while the server cipher-suite list on the next line is, with default "default".
        paramsRequiringRestart.add("watt.net.jsse.server.enabledProtocols");
        paramsRequiringRestart.add("watt.net.jsse.server.enabledCipherSuiteList");
        paramsRequiringRestart.add("watt.net.localhost");
        // Default "5". The neighbouring watt.net.maxRetries (default "1") is not listed, so
        // isRestartRequired returns false for it.
        paramsRequiringRestart.add("watt.net.maxRedirects");
        paramsRequiringRestart.add("watt.net.overrideSystemProxyselector");
        paramsRequiringRestart.add("watt.net.proxySkipList");
        // Default "0". Submitting "0" while the current value is "0" is not reported by
        // checkUpdatedParameters; any other text is.
        paramsRequiringRestart.add("watt.net.retries");
        paramsRequiringRestart.add("watt.net.sftpSweepInterval");
        paramsRequiringRestart.add("watt.net.socketpool.sweeperInterval");
        paramsRequiringRestart.add("watt.net.socketProvider");
        // Has no DEFAULTS row. It is listed only so that isRestartRequired recognises it.
        paramsRequiringRestart.add("watt.net.ssl.randomAlgorithm");
        paramsRequiringRestart.add("watt.net.ssl.server.sessionlog.cacheLogEntries");
        paramsRequiringRestart.add("watt.net.ssl.server.sessionlog.cacheLogEntries.expiryTime");
        paramsRequiringRestart.add("watt.net.ssl.server.sessionlog.file");
        paramsRequiringRestart.add("watt.net.ssl.server.sessionlog.includeTimestamp");
        paramsRequiringRestart.add("watt.net.ssl.server.sessionlog.maxFileSize");
        paramsRequiringRestart.add("watt.net.ssl.server.sessionlog.prettyPrint");
        paramsRequiringRestart.add("watt.net.ssl.server.clientHandshakeTimeout");
        // Default "300". Together with watt.server.port it gives the worked example in
        // checkUpdatedParameters: an unchanged "300" is filtered out there.
        paramsRequiringRestart.add("watt.net.timeout");
        paramsRequiringRestart.add("watt.net.userAgent");       
        // Default "1". Like every key here, only an exact text difference from the current value
        // causes checkUpdatedParameters to report it.
        paramsRequiringRestart.add("watt.password.encrypt");
        paramsRequiringRestart.add("watt.pkg.art.resourcebundlemanager.verbose");
        paramsRequiringRestart.add("watt.security.cert.wmChainVerifier.trustByDefault");
        paramsRequiringRestart.add("watt.security.fips.mode");
        paramsRequiringRestart.add("watt.security.ope.AllowInternalPasswordAccess");
        paramsRequiringRestart.add("watt.security.ssl.ignoreExpiredChains");
        
        // The watt.server.* names that follow are roughly alphabetical for readability only. A
        // HashSet keeps no order, so inserting a new name anywhere in this block has the same
        // effect.
        paramsRequiringRestart.add("watt.server.acl.groupScanInterval");
        paramsRequiringRestart.add("watt.server.allowDirective");
        paramsRequiringRestart.add("watt.server.apiportal.url");
        paramsRequiringRestart.add("watt.server.audit.dbEncoding");
        paramsRequiringRestart.add("watt.server.audit.file.fieldDelimiter");
        paramsRequiringRestart.add("watt.server.audit.file.recordDelimiter");
        // The audit log directory ("logs"), files-to-keep ("0") and rotate size ("") are listed.
        // watt.server.audit.failFastLoggers and watt.server.audit.displayLogs.convertTime are not.
        paramsRequiringRestart.add("watt.server.audit.logDir");
        paramsRequiringRestart.add("watt.server.audit.logFilesToKeep");
        paramsRequiringRestart.add("watt.server.audit.logRotateSize");
        paramsRequiringRestart.add("watt.server.audit.schemaName");
        paramsRequiringRestart.add("watt.server.audit.stdout.fieldDelimiter");
        paramsRequiringRestart.add("watt.server.audit.stdout.recordDelimiter");
        // These three session-pool keys have no DEFAULTS rows. They are listed only for the
        // restart check.
        paramsRequiringRestart.add("watt.server.audit.um.sessionPool.min");
        paramsRequiringRestart.add("watt.server.audit.um.sessionPool.max");
        paramsRequiringRestart.add("watt.server.audit.um.sessionPool.retryInterval");
        // All three auth cache settings are listed, with defaults capacity "250", enabled "true"
        // and timeout "300000".
        paramsRequiringRestart.add("watt.server.auth.cache.capacity");
        paramsRequiringRestart.add("watt.server.auth.cache.enabled");
        paramsRequiringRestart.add("watt.server.auth.cache.timeout");
        paramsRequiringRestart.add("watt.server.auth.checkWithSession");
        // This key and the three after it have no DEFAULTS rows. They are listed only for the
        // restart check.
        paramsRequiringRestart.add("watt.server.auth.useHeaderFields");
        paramsRequiringRestart.add("watt.server.auth.oauth.accessToken.useHeaderFields");
        paramsRequiringRestart.add("watt.server.auth.oauth.accessToken.useQueryParameters");
        paramsRequiringRestart.add("watt.server.auth.skipForMediator");
        // These three keys get defaults only through DEFAULTS_MSC, that is, only under a Valid
        // license. They are still listed unconditionally, so isRestartRequired answers true for
        // them whatever the license result.
        paramsRequiringRestart.add("watt.server.autodeploy.enabled");
        paramsRequiringRestart.add("watt.server.autodeploy.interval");
        paramsRequiringRestart.add("watt.server.autodeploy.alwaysUseHotDeployment");
        paramsRequiringRestart.add("watt.server.broker.producer.multiclient");
        paramsRequiringRestart.add("watt.server.broker.replyConsumer.fetchSize");
        paramsRequiringRestart.add("watt.server.broker.replyConsumer.multiclient");
        paramsRequiringRestart.add("watt.server.broker.replyConsumer.sweeperInterval");
        paramsRequiringRestart.add("watt.server.BrokerDocSync.LockRetries");
        // The flush and collection intervals ("10" and "60") and the entry cap ("-1") are listed
        // as a group.
        paramsRequiringRestart.add("watt.server.cache.flushMins");
        paramsRequiringRestart.add("watt.server.cache.gcMins");
        paramsRequiringRestart.add("watt.server.cache.maxEntriesInCache");
        paramsRequiringRestart.add("watt.server.cache.prefetchUser");
        paramsRequiringRestart.add("watt.server.cachemanager.connectTimeout");
        paramsRequiringRestart.add("watt.server.cachemanager.logsDirectory");
        paramsRequiringRestart.add("watt.server.cachemanager.parallelThreads");
        paramsRequiringRestart.add("watt.server.cgi.cache");
        paramsRequiringRestart.add("watt.server.checkAclsInternally");
        paramsRequiringRestart.add("watt.server.removeDefaultMWSRolesInISACL");
        paramsRequiringRestart.add("watt.server.checkWhitelist");
        paramsRequiringRestart.add("watt.server.classloader.pkgpriority");
        // Both circuit-breaker thread pool limits have no DEFAULTS rows.
        paramsRequiringRestart.add("watt.server.circuitBreaker.threadPoolMax");
        paramsRequiringRestart.add("watt.server.circuitBreaker.threadPoolMin");
        // Default "10". The related watt.server.clientTimeoutRedirect is not listed.
        paramsRequiringRestart.add("watt.server.clientTimeout");
        paramsRequiringRestart.add("watt.server.cluster.action.errorOnStartup");
        paramsRequiringRestart.add("watt.server.cluster.aware");
        // Has no DEFAULTS row, like watt.server.cluster.tsaURLs two lines below. The other cluster
        // keys listed here do have defaults.
        paramsRequiringRestart.add("watt.server.cluster.name");
        paramsRequiringRestart.add("watt.server.cluster.SessTimeout");
        paramsRequiringRestart.add("watt.server.cluster.tsaURLs");
        // Has no DEFAULTS row, like trigger.monitoringInterval two lines below. The remaining
        // commonmessaging keys listed here all have defaults.
        paramsRequiringRestart.add("watt.server.commonmessaging.connection.monitorPeriod");
        paramsRequiringRestart.add("watt.server.commonmessaging.connection.retryPeriod");
        paramsRequiringRestart.add("watt.server.commonmessaging.trigger.monitoringInterval");
        paramsRequiringRestart.add("watt.server.commonmessaging.trigger.restartTaskRetryCount");
        paramsRequiringRestart.add("watt.server.commonmessaging.trigger.restartTaskRetryInterval");
        paramsRequiringRestart.add("watt.server.commonmessaging.trigger.reuseSession");
        paramsRequiringRestart.add("watt.server.commonmessaging.trigger.stopRequestTimeout");
        paramsRequiringRestart.add("watt.server.content.type.mappings");
        paramsRequiringRestart.add("watt.server.control.controlledDeliverToTriggers.delayIncrementInterval");
        // The default is the comma list "500,2000,3000,3500,4000,4500,5000", compared as one
        // string. Submitting "500, 2000, 3000, 3500, 4000, 4500, 5000" with spaces is reported as
        // a change even if it would parse to the same delays.
        paramsRequiringRestart.add("watt.server.control.controlledDeliverToTriggers.delays");
        // The default comes from Integer.toString(90), which is "90", so submitting "90" matches
        // it exactly.
        paramsRequiringRestart.add("watt.server.control.controlledDeliverToTriggers.pctMaxThreshold");
        paramsRequiringRestart.add("watt.server.control.freeMemoryThreshold");
        // Default "50000". The neighbouring watt.server.control.maxPersist (default "500000") is
        // not listed.
        paramsRequiringRestart.add("watt.server.control.maxPublishOnSuccess");
        paramsRequiringRestart.add("watt.server.control.memorySensorInterval");
        paramsRequiringRestart.add("watt.server.control.serverThreadThreshold");
        paramsRequiringRestart.add("watt.server.control.threadSensorInterval");
        paramsRequiringRestart.add("watt.server.control.triggerInputControl.delayIncrementInterval");
        paramsRequiringRestart.add("watt.server.control.triggerInputControl.delays");
        // Every watt.server.cors.* key that DEFAULTS defines is listed here except
        // watt.server.cors.host. isRestartRequired returns false for that one.
        paramsRequiringRestart.add("watt.server.cors.allowedOrigins");
        paramsRequiringRestart.add("watt.server.cors.enabled");
        paramsRequiringRestart.add("watt.server.cors.exposedHeaders");
        paramsRequiringRestart.add("watt.server.cors.maxAge");
        paramsRequiringRestart.add("watt.server.cors.supportedHeaders");
        paramsRequiringRestart.add("watt.server.cors.supportedMethods");
        paramsRequiringRestart.add("watt.server.cors.supportsCredentials");
        // The cron thread bounds (max "5", min "2") are both listed, so changing either is
        // reported.
        paramsRequiringRestart.add("watt.server.cronMaxThreads");
        paramsRequiringRestart.add("watt.server.cronMinThreads");
        // Default "yyyy-MM-dd HH:mm:ss z". The separate watt.server.sftp.dateStampFmt with the
        // same default is not listed.
        paramsRequiringRestart.add("watt.server.dateStampFmt");
        paramsRequiringRestart.add("watt.server.db.blocktimeout");
        paramsRequiringRestart.add("watt.server.db.connectionCache");
        paramsRequiringRestart.add("watt.server.db.maintainminimum");
        paramsRequiringRestart.add("watt.server.db.provider");       
        paramsRequiringRestart.add("watt.server.db.share.ISInternal");
        paramsRequiringRestart.add("watt.server.db.testSQL");
        paramsRequiringRestart.add("watt.server.debugFIPS");
        paramsRequiringRestart.add("watt.server.defaultContentHandler");
        paramsRequiringRestart.add("watt.server.defaultCountry");
        paramsRequiringRestart.add("watt.server.defaultLanguage");
        paramsRequiringRestart.add("watt.server.defaultPackage");
        // Has no DEFAULTS row. The diagnostic keys that do have defaults (logperiod,
        // logFiles.maxMB, tabular) are not listed.
        paramsRequiringRestart.add("watt.server.diagnostic.port");
        paramsRequiringRestart.add("watt.server.dispatcher.comms.brokerPing");
        paramsRequiringRestart.add("watt.server.dispatcher.comms.connectionShareLimit");
        paramsRequiringRestart.add("watt.server.dispatcher.join.reaperDelay");
        paramsRequiringRestart.add("watt.server.dispatcher.messageStore.redeliverOriginalMessage");
        paramsRequiringRestart.add("watt.server.email.waitForServiceCompletion");
        paramsRequiringRestart.add("watt.server.errorMail");
        // Every watt.server.event.*.async key in DEFAULTS is listed, ten in all and each
        // defaulting to "true". Also listed is event.routing.runAsUser; event.routing.bodyAsString
        // is not.
        paramsRequiringRestart.add("watt.server.event.audit.async");
        paramsRequiringRestart.add("watt.server.event.exception.async");
        paramsRequiringRestart.add("watt.server.event.gd.async");
        paramsRequiringRestart.add("watt.server.event.jmsDeliveryError.async");
        paramsRequiringRestart.add("watt.server.event.jmsRetrievalError.async");
        paramsRequiringRestart.add("watt.server.event.replication.async");
        paramsRequiringRestart.add("watt.server.event.routing.runAsUser");
        paramsRequiringRestart.add("watt.server.event.security.async");
        paramsRequiringRestart.add("watt.server.event.session.async");
        paramsRequiringRestart.add("watt.server.event.stat.async");
        paramsRequiringRestart.add("watt.server.event.tx.async");
        // The event manager thread bounds (max "5", min "2") are listed together.
        paramsRequiringRestart.add("watt.server.eventMgr.maxThreads");
        paramsRequiringRestart.add("watt.server.eventMgr.minThreads");
        paramsRequiringRestart.add("watt.server.fileEncoding");
       
        // This key and the three host access keys after it have no DEFAULTS rows.
        // watt.server.hostMap, which follows them, does have one, with value "".
        paramsRequiringRestart.add("watt.server.homeDir");
        paramsRequiringRestart.add("watt.server.hostAccessMode");
        paramsRequiringRestart.add("watt.server.hostAllow");
        paramsRequiringRestart.add("watt.server.hostDeny");
        paramsRequiringRestart.add("watt.server.hostMap");
        // Both cookie header flags (default "true") are listed. watt.server.http.header.sameSite
        // is not.
        paramsRequiringRestart.add("watt.server.http.header.useHttpOnly");
        paramsRequiringRestart.add("watt.server.http.header.useSecure");
        // All five HTTP interceptor keys are listed, including the outbound pair. The preprocess
        // size limit defaults to "-1".
        paramsRequiringRestart.add("watt.server.http.interceptor.enabled");
        paramsRequiringRestart.add("watt.server.http.interceptor.impl");
        paramsRequiringRestart.add("watt.server.http.interceptor.outbound.enabled");
        paramsRequiringRestart.add("watt.server.http.interceptor.outbound.impl");        
        paramsRequiringRestart.add("watt.server.http.interceptor.preprocess.sizeLimit");        
        paramsRequiringRestart.add("watt.server.http.reauth.user-agent.list");
        // Only the namespace character list is listed. watt.server.illegalUserChars is not in the
        // set.
        paramsRequiringRestart.add("watt.server.illegalNSChars");
        paramsRequiringRestart.add("watt.server.indoubtresolver.triggerColumnSize");
        paramsRequiringRestart.add("watt.server.indoubtresolver.uuidColumnSize");
        paramsRequiringRestart.add("watt.server.inetaddress");

        paramsRequiringRestart.add("watt.server.invoke.maxRetryPeriod");
        paramsRequiringRestart.add("watt.server.invokeDirective");
        // This key and the next have no DEFAULTS rows. thresholdWaitingRequest on the line after
        // them defaults to "0".
        paramsRequiringRestart.add("watt.server.jca.connectionPool.threadInterrupt.waitTime");
        paramsRequiringRestart.add("watt.server.jca.connectionPool.threadInterrupter.sleepTime");
        paramsRequiringRestart.add("watt.server.jca.connectionPool.thresholdWaitingRequest");
        paramsRequiringRestart.add("watt.server.jdbc.defaultDriver");
        // The spy and snoop defaults contain the literal text ${pool_alias_name}. Comparison in
        // checkUpdatedParameters is on that raw text, not on any substituted value.
        paramsRequiringRestart.add("watt.server.jdbc.datadirect.snoop.default");
        paramsRequiringRestart.add("watt.server.jdbc.datadirect.spy.default");
        paramsRequiringRestart.add("watt.server.jdbc.loginTimeout");
        paramsRequiringRestart.add("watt.server.jdbcLogging");
        paramsRequiringRestart.add("watt.server.jdbc.moreResults");
        paramsRequiringRestart.add("watt.server.jms.connection.monitorPeriod");
        paramsRequiringRestart.add("watt.server.jms.connection.pingDestination");
        paramsRequiringRestart.add("watt.server.jms.connection.pingPeriod");
        paramsRequiringRestart.add("watt.server.jms.connection.retryPeriod");
        paramsRequiringRestart.add("watt.server.jms.connection.update.blockingTime");
        paramsRequiringRestart.add("watt.server.jms.connection.update.restartDelay");
        paramsRequiringRestart.add("watt.server.jms.csq.batchProcessingSize");
        // The default redelivery count is "5". The publishDelayWhileDraining entry on the next
        // line defaults to "0".
        paramsRequiringRestart.add("watt.server.jms.csq.maxRedeliveryCount");
	paramsRequiringRestart.add("watt.server.jms.csq.publishDelayWhileDraining");
        paramsRequiringRestart.add("watt.server.jms.guaranteedMultisend.alwaysUseTxLogging");
        paramsRequiringRestart.add("watt.server.jms.nirvana.durableSubscriber.includeClientId");
		paramsRequiringRestart.add("watt.server.jms.producer.pooledSession.timeout");
        // The jms.trigger block from here through wmjms.clientIDSharing lists both the keys that
        // have defaults and three startupFailure keys that do not.
        paramsRequiringRestart.add("watt.server.jms.trigger.concurrent.consecutiveMessageThreshold");
        paramsRequiringRestart.add("watt.server.jms.trigger.concurrent.primaryThread.pollingInterval");
        paramsRequiringRestart.add("watt.server.jms.trigger.concurrent.secondaryThread.pollingInterval");
        paramsRequiringRestart.add("watt.server.jms.trigger.extendedDelay.delayIncrementInterval");
        paramsRequiringRestart.add("watt.server.jms.trigger.extendedDelay.delays");
        paramsRequiringRestart.add("watt.server.jms.trigger.groupTag");
        paramsRequiringRestart.add("watt.server.jms.trigger.maxDeliveryCount");
        paramsRequiringRestart.add("watt.server.jms.trigger.maxPrefetchSize");
        paramsRequiringRestart.add("watt.server.jms.trigger.reuseJmsTxSession");
        paramsRequiringRestart.add("watt.server.jms.trigger.pollingSession.timeout");
        paramsRequiringRestart.add("watt.server.jms.trigger.pooledConsumer.timeout");
        paramsRequiringRestart.add("watt.server.jms.trigger.raiseEventOnException");
        paramsRequiringRestart.add("watt.server.jms.trigger.raiseEventOnRetryFailure");
        paramsRequiringRestart.add("watt.server.jms.trigger.reuseSession");
        paramsRequiringRestart.add("watt.server.jms.trigger.serial.primaryThread.pollingInterval");
        // This key and the two after it have no DEFAULTS rows.
        paramsRequiringRestart.add("watt.server.jms.trigger.startupFailure.restartTaskRetryCount");
        paramsRequiringRestart.add("watt.server.jms.trigger.startupFailure.restartTaskRetryInterval");
        paramsRequiringRestart.add("watt.server.jms.trigger.startupFailure.retryCount");
        paramsRequiringRestart.add("watt.server.jms.trigger.stopRequestTimeout");
        paramsRequiringRestart.add("watt.server.jms.trigger.wmjms.clientIDSharing");
        paramsRequiringRestart.add("watt.server.jms.wmjms.lms.readTimeout");
        
        // Only three of the watt.server.json.* keys are listed. Others such as prettyPrint and
        // decodeIntegerAsLong make isRestartRequired return false.
        paramsRequiringRestart.add("watt.server.json.allowUnquotedFieldNames");        
        paramsRequiringRestart.add("watt.server.json.optimizeForUniqueKeys");
        paramsRequiringRestart.add("watt.server.json.quoteFieldNames");
        // All four LDAP DN escaping keys are listed; DNescapeChars defaults to the two characters
        // backslash and slash.
        paramsRequiringRestart.add("watt.server.ldap.DNescapeChars");
        paramsRequiringRestart.add("watt.server.ldap.DNescapePairs"); 
        paramsRequiringRestart.add("watt.server.ldap.DNescapeURL"); 
        paramsRequiringRestart.add("watt.server.ldap.DNstripQuotes");
        paramsRequiringRestart.add("watt.server.log.queued");
        paramsRequiringRestart.add("watt.server.logEncoding");
        paramsRequiringRestart.add("watt.server.loginFailureLimit");
        paramsRequiringRestart.add("watt.server.logs.dateStampTimeZone");
        paramsRequiringRestart.add("watt.server.mbean.auditPerCall");
        paramsRequiringRestart.add("watt.server.messaging.debugTrace");
        paramsRequiringRestart.add("watt.server.messaging.csq.maxRedeliveryCount");
        paramsRequiringRestart.add("watt.server.messaging.csq.publishDelayWhileDraining");
        paramsRequiringRestart.add("watt.server.mon.auth");
        paramsRequiringRestart.add("watt.server.netEncoding");
        paramsRequiringRestart.add("watt.server.ns.backupNodes");
        paramsRequiringRestart.add("watt.server.ns.generateServiceManifest");
        paramsRequiringRestart.add("watt.server.ns.lockingMode");
        paramsRequiringRestart.add("watt.server.ns.synchronized");
        paramsRequiringRestart.add("watt.server.ns.useServiceManifest");
        // Has no DEFAULTS row.
        paramsRequiringRestart.add("watt.server.oauth.accessToken.useHeaderFields");
        paramsRequiringRestart.add("watt.server.optimize.jms.server.url");
        paramsRequiringRestart.add("watt.server.optimize.monitoring");        
        paramsRequiringRestart.add("watt.server.package.parallel.threads");
        paramsRequiringRestart.add("watt.server.pipeline.processor");
        // Default "5555" (securePort "5543"). If the current value is "5555", submitting "5555"
        // yields nothing from checkUpdatedParameters, while "5556" yields [watt.server.port].
        paramsRequiringRestart.add("watt.server.port");
        paramsRequiringRestart.add("watt.server.securePort");
        // All six watt.server.publish.* keys that DEFAULTS defines are listed, for example useCSQ
        // "always" and validateOnIS "perDoc".
        paramsRequiringRestart.add("watt.server.publish.drainCSQInOrder");
        paramsRequiringRestart.add("watt.server.publish.local.rejectOOS");
        paramsRequiringRestart.add("watt.server.publish.maxCSQRedeliveryCount");
        paramsRequiringRestart.add("watt.server.publish.useCSQ");
        paramsRequiringRestart.add("watt.server.publish.usePipelineBrokerEvent");
        paramsRequiringRestart.add("watt.server.publish.validateOnIS");
        paramsRequiringRestart.add("watt.server.recordToDocument.bufferSize");
        // Both REST directive names are listed, with defaults "rest" and "restv2".
        paramsRequiringRestart.add("watt.server.RESTDirective");
        paramsRequiringRestart.add("watt.server.RESTDirective.V2");
        // Has no DEFAULTS row, and neither do the jaas.jaasRealms and serverclassloadername
        // entries two and three lines below.
        paramsRequiringRestart.add("watt.server.scheduler.dbTimesUpdated");
        paramsRequiringRestart.add("watt.server.scheduler.logical.hostname");
        paramsRequiringRestart.add("watt.server.security.jaas.jaasRealms");
        paramsRequiringRestart.add("watt.server.serverclassloadername");
        // The server log files-to-keep ("-1"), format, queue size ("8192") and rotate size ("")
        // are all listed. The format default carries literal {n} placeholders, so any edit to it
        // is a text change.
        paramsRequiringRestart.add("watt.server.serverlogFilesToKeep");
        paramsRequiringRestart.add("watt.server.serverLogFmt");
        paramsRequiringRestart.add("watt.server.serverlogQueueSize");
        paramsRequiringRestart.add("watt.server.serverlogRotateSize");
        paramsRequiringRestart.add("watt.server.service.blacklist");
        paramsRequiringRestart.add("watt.server.service.lazyEval");
        paramsRequiringRestart.add("watt.server.serviceMail");
        // The two serviceResults cache keys are listed. serviceResults.cache.encode and
        // serviceResults.cache.strict are not.
        paramsRequiringRestart.add("watt.server.serviceResults.cache");
        paramsRequiringRestart.add("watt.server.serviceResults.cacheManager");
        paramsRequiringRestart.add("watt.server.smtpServer");
        paramsRequiringRestart.add("watt.server.smtpServerPort");
        paramsRequiringRestart.add("watt.server.SOAP.addEmptyHeader");
        paramsRequiringRestart.add("watt.server.soap.convertPlainTextHTTPResponseIntoSOAPFault");
        // Has no DEFAULTS row.
        paramsRequiringRestart.add("watt.server.soap.decodeElementWithPrefix");
        // Default "SOAP 1.1 Protocol", compared as exact text including the spaces.
        paramsRequiringRestart.add("watt.server.SOAP.defaultProtocol");
        paramsRequiringRestart.add("watt.server.SOAP.directive");
        paramsRequiringRestart.add("watt.server.SOAP.encodeXSITypeValue");
        paramsRequiringRestart.add("watt.server.SOAP.validateSOAPMessage");
        paramsRequiringRestart.add("watt.server.soapjms.defaultMessageType");
        paramsRequiringRestart.add("watt.server.soapjms.request.timeout");
        paramsRequiringRestart.add("watt.server.SoapRPC.checkHeaders");
        paramsRequiringRestart.add("watt.server.ssl.keyStoreAlias");
        paramsRequiringRestart.add("watt.server.ssl.trustStoreAlias");
        // Five stats keys are listed. stats.pollTime, stats.packages.exclude and
        // watt.server.statsLogRotateInterval are not.
        paramsRequiringRestart.add("watt.server.stats.logfile");
        paramsRequiringRestart.add("watt.server.stats.logfile.csv");
        paramsRequiringRestart.add("watt.server.stats.logFilesToKeep");
        paramsRequiringRestart.add("watt.server.stats.logRotateSize");
        paramsRequiringRestart.add("watt.server.stats.clearStatsOnLogRotate");
        paramsRequiringRestart.add("watt.server.sync.timeout");
        // Has no DEFAULTS row.
        paramsRequiringRestart.add("watt.server.terracotta.license.path");
        paramsRequiringRestart.add("watt.server.thread.aging.limit");
        paramsRequiringRestart.add("watt.server.thread.usage.limit");
        // All three threadKill flags are listed. The interruptThread flag defaults to "false"; the
        // other two default to "true".
        paramsRequiringRestart.add("watt.server.threadKill.enabled");
        paramsRequiringRestart.add("watt.server.threadKill.interruptThread.enabled");
        paramsRequiringRestart.add("watt.server.threadKill.timeout.enabled");
        // The main pool ("75"), cloud request pool ("5") and pool minimum ("10") are listed
        // together.
        paramsRequiringRestart.add("watt.server.threadPool");
        paramsRequiringRestart.add("watt.server.threadPool.cloudRequests");
        paramsRequiringRestart.add("watt.server.threadPoolMin");
        paramsRequiringRestart.add("watt.server.transaction.recovery.abandonTimeout");
        paramsRequiringRestart.add("watt.server.transaction.recovery.sleepInterval");
        // Has no DEFAULTS row, and neither does the
        // trigger.preprocess.monitorDatabaseOnConnectionException entry three lines below.
        paramsRequiringRestart.add("watt.server.transaction.xastore.performXALogging");
        paramsRequiringRestart.add("watt.server.trigger.keepAsBrokerEvent");
        paramsRequiringRestart.add("watt.server.trigger.local.checkTTL");
        paramsRequiringRestart.add("watt.server.trigger.preprocess.monitorDatabaseOnConnectionException");
        paramsRequiringRestart.add("watt.server.trigger.preprocess.suspendAndRetryOnError");
        paramsRequiringRestart.add("watt.server.trigger.suspendOnAuditErrorWhen");
        // All three tspace keys are listed: location "", max "52428800" and timeToLive "0".
        paramsRequiringRestart.add("watt.server.tspace.location");
        paramsRequiringRestart.add("watt.server.tspace.max");
        paramsRequiringRestart.add("watt.server.tspace.timeToLive");
        paramsRequiringRestart.add("watt.server.tx.cluster.jobPendingWait");
        paramsRequiringRestart.add("watt.server.tx.cluster.lockBreakSecs");
        paramsRequiringRestart.add("watt.server.tx.cluster.lockTimeoutMillis");
        // This is the watt.server.tx variant. The separate watt.tx.heuristicFailRetry key is not
        // in the set.
        paramsRequiringRestart.add("watt.server.tx.heuristicFailRetry");
        paramsRequiringRestart.add("watt.server.tx.sweepTime");
        paramsRequiringRestart.add("watt.server.txMail");
        paramsRequiringRestart.add("watt.server.typeSynchronizer.verbose");
        paramsRequiringRestart.add("watt.server.um.producer.transaction.commitRetryCount");
        paramsRequiringRestart.add("watt.server.url.alias.partialMatching");
        paramsRequiringRestart.add("watt.server.ws.defaultNamespace");
        paramsRequiringRestart.add("watt.server.ws.defaultPrefix");
        paramsRequiringRestart.add("watt.server.WSDL.debug");
        paramsRequiringRestart.add("watt.server.xml.encoding");
        // The cipher, key-exchange and both MAC lists for jsch are listed. watt.ssh.jsch.logging
        // is not.
        paramsRequiringRestart.add("watt.ssh.jsch.ciphers");
        paramsRequiringRestart.add("watt.ssh.jsch.kex");
        paramsRequiringRestart.add("watt.ssh.jsch.mac_c2s");
        paramsRequiringRestart.add("watt.ssh.jsch.mac_s2c");
        paramsRequiringRestart.add("watt.ssl.entrust.toolkit.ssl.fragmentblockcipher");
        // Has no DEFAULTS row, like the serverAllowUnboundRenegotiate entry two lines below.
        paramsRequiringRestart.add("watt.ssl.iaik.clientAllowUnboundRenegotiate");
        paramsRequiringRestart.add("watt.ssl.iaik.debug");
        paramsRequiringRestart.add("watt.ssl.iaik.serverAllowUnboundRenegotiate");
        // Six of the seven watt.tx.* keys that have defaults are listed. The one left out is
        // watt.tx.heuristicFailRetry.
        paramsRequiringRestart.add("watt.tx.defaultTTLMins");
        paramsRequiringRestart.add("watt.tx.disabled");
        paramsRequiringRestart.add("watt.tx.jobThreads");
        paramsRequiringRestart.add("watt.tx.retryBackoffTime");
        paramsRequiringRestart.add("watt.tx.sweepTime");
        paramsRequiringRestart.add("watt.tx.vm.id");
        // The three clientLog keys are listed. None of the watt.um.clientTraceLog.* keys is.
        paramsRequiringRestart.add("watt.um.clientLog.fileDepth");
        paramsRequiringRestart.add("watt.um.clientLog.level");
        paramsRequiringRestart.add("watt.um.clientLog.size");
        
       	// Default "0". The json iterator minBatchSize and maxBatchSize keys are not listed.
       	paramsRequiringRestart.add("watt.server.json.iterator.maxConcurrentRequests");
        // The key text comes from the constant, which also keys a DEFAULTS row with value "60".
        // The two stay in step whatever the constant holds.
        paramsRequiringRestart.add(MeteringAgentDiagnosticCheck.WATT_METERING_LOG_INTERVAL);

        // Default "false". The separate watt.server.http.url.forbidCRLF key is not listed.
        paramsRequiringRestart.add("watt.server.log.forbidCRLF");
    }

    /**
     * Private and empty, because every member is static and no instance is ever needed.
     */
    private ServerConfiguration() {        
    }

    /**
     * Builds a new key-sorted map on every call, so a caller may change the returned map without
     * affecting the tables. The layers are applied in a fixed order: DEFAULTS, then the licensed
     * DEFAULTS_MSC rows, then the OS/390 overrides, then the SAML resolver. Each later step
     * replaces an earlier value for the same key. resources is needed by both the license check
     * and the SAML URL lookup.
     */
    public static Map<String,String> getDefaults(Resources resources) {
        // TreeMap orders keys by natural String order, which is case-sensitive. For example,
        // "watt.server.SOAP.directive" sorts before "watt.server.soap.validateResponse" because
        // 'S' (83) precedes 's' (115).
        Map<String, String> defVals = new TreeMap<String, String>();

        // Walks DEFAULTS in declaration order. For a repeated key, the last row read is the one
        // kept.
        for (int i = 0; i < DEFAULTS.length; i++) {
            String name = DEFAULTS[i][0];
            String value = DEFAULTS[i][1];
            // A row whose key or value is null is dropped rather than stored. This matters because
            // TreeMap with natural ordering throws on a null key.
            if ((name != null) && (value != null)) {
                defVals.put(name, value);
            }
        }
        // The license check runs on every call. Only the Valid result adds the extra rows; any
        // other result leaves them out.
        LicUtil.MicroServiceLicenseValidationResult result = LicUtil.validateMicroServiceLicense(resources);
        if (result == LicUtil.MicroServiceLicenseValidationResult.Valid) {
            // Same null-guarded copy as the DEFAULTS loop. Because it runs second, an MSC row
            // would replace a DEFAULTS row with the same key.
            for (int i = 0; i < DEFAULTS_MSC.length; i++) {
                String name = DEFAULTS_MSC[i][0];
                String value = DEFAULTS_MSC[i][1];
                if ((name != null) && (value != null)) {
                    defVals.put(name, value);
                }
            }
        }
        // Exact, case-sensitive match on the os.name system property, so no other platform name
        // triggers these overrides. If os.name is unset, getProperty returns null and equals
        // yields false.
        if ("OS/390".equals(System.getProperty("os.name"))) {
            // The JVM's own file.encoding is used only for the log encoding. File and network
            // encodings are set to the fixed value on the next line instead.
            String fileEncoding = System.getProperty("file.encoding");
            // "8859_1" is Java's historical alias for the ISO-8859-1 charset.
            String defEncoding = "8859_1";
            // These puts replace the table values: fileEncoding becomes 8859_1 instead of "",
            // netEncoding becomes 8859_1 instead of UTF-8, and logEncoding takes whatever
            // file.encoding reports instead of UTF-8.
            defVals.put("watt.server.fileEncoding", defEncoding);
            defVals.put("watt.server.netEncoding", defEncoding);
            defVals.put("watt.server.logEncoding", fileEncoding);
            // Adds an -encoding flag to the compile command and keeps its three placeholders,
            // giving "javac -encoding 8859_1 -classpath {0} -d {1} {2}".
            // watt.server.compile.unicode keeps its table value.
            defVals.put("watt.server.compile", "javac -encoding " + defEncoding + " -classpath {0} -d {1} {2}");
        }
        // No row in either table and no OS/390 override uses this key. The lookup therefore yields
        // null and the resolver URL is filled in on every call.
        String samlResolver=defVals.get("watt.server.auth.samlResolver");
        // trim().length()==0 treats whitespace-only text as unset; for example, "  " trims to ""
        // with length 0. The || short-circuit keeps trim from running on null.
        if( samlResolver == null || samlResolver.trim().length()==0 ) {
            // Runs last, after all table and OS/390 values are in place. Errors while reading the
            // port file fall back to fixed host and port inside getMwSSamlResolverURL rather than
            // failing getDefaults.
            defVals.put("watt.server.auth.samlResolver", getMwSSamlResolverURL(resources));        
        }
        return defVals;
    }

    /**
     * Writes a full default server.cnf for dirName. The same Resources instance both computes the
     * defaults (license check, SAML URL) and locates the target file, so both are resolved from
     * one dirName.
     */
    public static void saveDefault(String dirName) throws IOException {
        // Properties is the type SortedPropertiesWriter is built from. putAll copies every entry
        // of the default map into it.
        Properties props = new Properties();
        Resources res = new Resources(dirName, true);
        props.putAll(getDefaults(res));
        // The target path comes from Resources, not from dirName directly, so its exact location
        // depends on how Resources lays out its config directory.
        File cfg = res.getConfigFile(SERVER_CONFIG_FILENAME);
        // FileOutputStream opens without append, so any existing content is truncated and fully
        // replaced by the defaults.
        FileOutputStream fos = new FileOutputStream(cfg);
        SortedPropertiesWriter spw = new SortedPropertiesWriter(props);
        spw.store(fos, "Vendor Integration Server Configuration");
        // An IOException from opening, storing or closing propagates to the caller, as the method
        // signature declares.
        fos.close();
    }
    
    /**
     * Builds the SAML resolver default from the MwSHost and MwSPort entries of an XML properties
     * file, falling back to "localhost" and "8585". Any exception while locating, opening or
     * parsing the file is caught, so a missing install directory still yields a URL.
     */
    private static String getMwSSamlResolverURL(Resources res) {
        String mwshost, mwsport;        
        try {
            // The path is rootDir/../install/portparams/portparams.xml, joined with
            // File.separator. For example, a root of /srv/app/server gives
            // /srv/app/server/../install/portparams/portparams.xml, with the ".." left for the
            // file system to resolve.
            String portParamsFile = res.getRootDir().getAbsolutePath() 
                                    + File.separator
                                    + ".." + File.separator
                                    + "install" + File.separator
                                    + "portparams" + File.separator
                                    + "portparams.xml";
            Properties props = new Properties();
            FileInputStream fis = new FileInputStream(portParamsFile);
            // loadFromXML expects the java.util.Properties XML format and throws on anything else,
            // which sends control to the catch with its fixed fallback.
            props.loadFromXML(fis);
            
            // Each entry falls back on its own when missing or whitespace-only. A file with
            // MwSHost "h1" and no MwSPort yields host "h1" with port "8585".
            mwshost = props.getProperty("MwSHost");
            if(mwshost == null || "".equals(mwshost.trim())) {
                mwshost = "localhost";
            }
            
            // The port is kept as text and never parsed here, so whatever non-blank string the
            // file holds goes straight into the URL.
            mwsport = props.getProperty("MwSPort");
            if(mwsport == null || "".equals(mwsport.trim())) {
                mwsport = "8585";
            }            
        }catch(Exception ex) {
            // Any failure resets both values, even one already read, so after an exception the
            // pair is always "localhost" and "8585".
            mwshost = "localhost";
            mwsport = "8585";
        }
        return "http://" + IPAddressUtil.concatHostAndPortString(mwshost, mwsport) + "/services/SAML";
    }

    /**
     * Exact, case-sensitive lookup: "watt.server.Port" does not match "watt.server.port". A null
     * argument returns false, because HashSet.contains accepts null.
     */
    public static boolean isRestartRequired(String param) {
        return paramsRequiringRestart.contains(param);
    }

    /**
     * Grows the shared set for as long as this class stays loaded. Later isRestartRequired and
     * checkUpdatedParameters calls see the new name, and adding a name already present changes
     * nothing.
     */
    public static void addParameterRequiringRestart(String parameter) {
        paramsRequiringRestart.add(parameter);
    }

    /**
     * Returns the keys of params that are in the restart set and whose value differs from what
     * Config reports. They come in params.keySet() iteration order. Example: given
     * {watt.server.port=5556, watt.net.timeout=300, watt.server.json.prettyPrint=true}, with
     * Config reporting "5555" and "300", the result is [watt.server.port]. The timeout is
     * unchanged, and prettyPrint is not in the set.
     */
    public static Collection<String> checkUpdatedParameters(Map<String, String> params) {
        
        // The restart filter runs first, so the value comparison only touches listed keys. The
        // comparison is exact String.equals, so "300" versus " 300" counts as changed. When
        // Config.getProperty returns null, equals is false and the key is included.
        // Collectors.toList builds a new list on each call.
        return params.keySet().stream()
                .filter(ServerConfiguration::isRestartRequired)
                .filter(param -> !params.get(param).equals(Config.getProperty(DEFAULT_VALUE_EMPTY, param)))
                .collect(Collectors.toList());
        
    }
}
