package wm.server;

import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.app.b2b.server.stats.prometheus.PrometheusStatsProviderImpl;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.stats.prometheus.PrometheusStats;
import com.wm.util.Config;
import com.wm.util.SecurityUtil;
import com.wm.util.Values;
import com.zallador.is.health.SagHealthIndicatorManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Services of the server's system package WmRoot (interface wm.server.query) that the metrics and
 * health URL aliases, the Prometheus statistics provider and the management classes (mon/) call.
 */
public final class query {

    /** The server's figures (Statistics.getStatValues): uptime, threads, memory, sessions, requests, errors. */
    public static void getStats(IData pipeline) {
        IDataUtil.merge(Statistics.getStatValues(), pipeline);
    }

    /** Output SvcStats: each service's figures; input prometheus "Y" gives the counts as plain numbers. */
    public static void getServiceStats(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        boolean prometheus = "Y".equals(IDataUtil.getString(c, "prometheus"));
        c.destroy();
        IDataUtil.merge(Statistics.getSvcStatValues(false, prometheus), pipeline);
    }

    /** Output SvcStats: each circuit breaker's figures (serviceName, circuitOpenCount, requestCount). */
    public static void getCircuitBreakerStats(IData pipeline) {
        IDataUtil.merge(Statistics.getCircuitBreakerValues(), pipeline);
    }

    /** Answers the Prometheus text of the server's metrics, a metric's samples under its HELP and TYPE lines. */
    public static void getPrometheusStats(IData pipeline) {
        Map<String, StringBuilder> metrics = new LinkedHashMap<String, StringBuilder>();
        for (PrometheusStats s : new PrometheusStatsProviderImpl().getPrometheusStats()) {
            metrics.computeIfAbsent(s.getName(), n -> new StringBuilder(s.getHeader())).append(s.getSample());
        }
        respond(String.join("", metrics.values()), "text/plain; version=0.0.4");
    }

    /** Answers the JSON of the enabled health indicators' checks. */
    public static void getServerHealth(IData pipeline) throws ServiceException {
        try {
            respond(SagHealthIndicatorManager.current().executeHealthIndicators(), "application/json");
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Outputs version and build of the server, and ssl: whether the JVM allows strong (unlimited) encryption. */
    public static void getSystemAttributes(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "version", Build.getVersion());
        IDataUtil.put(c, "build", Build.getBuild());
        IDataUtil.put(c, "ssl", Boolean.toString(SecurityUtil.isJCEUnlimitedPolicyFound()));
        c.destroy();
    }

    /** Outputs each of the server's settings (watt.* properties) under its name. */
    public static void getSettings(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        for (String key : Config.getProperties().stringPropertyNames()) {
            IDataUtil.put(c, key, Config.getProperty(key));
        }
        c.destroy();
    }

    /** Output sessions: for each session its ssnid, name, user, start and last access (ms) and calls. */
    public static void getSessionList(IData pipeline) throws ServiceException {
        List<IData> list = new ArrayList<IData>();
        try {
            SessionManager sm = SessionManager.create();
            for (Enumeration<String> e = sm.getSessionIDs(); e.hasMoreElements();) {
                Session s = sm.getSession(e.nextElement());
                if (s != null) {
                    list.add(IDataFactory.create(new Object[][] {{"ssnid", s.getSessionID()}, {"name", s.getName()},
                            {"user", s.getUser() == null ? null : s.getUser().getName()},
                            {"start", s.getStart() == null ? null : Long.toString(s.getStart().getTime())},
                            {"last", Long.toString(s.getLast())}, {"calls", Integer.toString(s.getCalls())}}));
                }
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "sessions", list.toArray(new IData[0]));
        c.destroy();
    }

    /** Outputs LicenseInfo (the licensed features) and LicenseDetails (the key's components) as the licence key gives them. */
    public static void getKeyInfo(IData pipeline) {
        IDataUtil.merge(KeyInfo.getLicenseInfo(), pipeline);
        IDataUtil.merge(KeyInfo.getLicenseDetails(), pipeline);
    }

    /** Outputs watt.server.cluster.aware, watt.server.cluster.name and, while the server is in a cluster, hosts. */
    public static void getClusterSettings(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "watt.server.cluster.aware", ClusterManager.getClusterEnabled());
        IDataUtil.put(c, "watt.server.cluster.name", ClusterManager.getName());
        c.destroy();
        Values hosts = ClusterManager.getClusterHosts();
        if (hosts != null) {
            IDataUtil.merge(hosts, pipeline);
        }
    }

    /** The body and content type of the current HTTP request's response. */
    private static void respond(String body, String contentType) {
        HTTPServerUtil.setResponse2(IDataFactory.create(new Object[][] {{"responseString", body}, {"contentType", contentType}}), false);
    }
}
