/*
 * Holds an auditing configuration in memory as three name-keyed maps (loggers, queues,
 * destinations) plus a server id and a default queue size, and converts it to and from XML. read
 * parses a file with DOCTYPE declarations disallowed and builds the nested part classes from it.
 * toXml walks the maps in insertion order and writes the same element and attribute names back, so
 * reading and then writing keeps the parts and their order. equals and hashCode both work on that
 * XML text. Loggers refer to queues and destinations by name, and destinationOf resolves a
 * logger's destination through those names.
 */
package com.talrero.sc.auditing;

import com.talrero.sc.auditing.api.config.IWmAltOutputConfig;
import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.config.IWmQueueProvider;
import com.talrero.sc.auditing.api.config.IWmRolloverConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An auditing configuration and the parts it is made of, read from and written to the XML of
 * AuditConfig.xml: an auditingConfig element with a server-id, logDestinations, queues (with a
 * default-max-size) and loggers.
 */
public class WmAuditConfig implements IWmAuditingConfig {

    /**
     * Used for defaultMaxSize when the file has no queues element or its default-max-size is
     * missing or not a number.
     */
    static final int DEFAULT_MAX_SIZE = 100000;

    private String serverId;
    private int defaultMaxSize = DEFAULT_MAX_SIZE;
    /**
     * LinkedHashMap keeps insertion order, which fixes element order in toXml and so affects
     * equality. Adding a part under an existing name replaces it in the old position.
     */
    private final Map<String, IWmLoggerConfig> loggers = new LinkedHashMap<>();
    private final Map<String, IWmQueueConfig> queues = new LinkedHashMap<>();
    private final Map<String, IWmDestinationConfig> destinations = new LinkedHashMap<>();

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String id) {
        this.serverId = id;
    }

    public int getDefaultMaxSize() {
        return defaultMaxSize;
    }

    public synchronized IWmLoggerConfig[] getLoggers() {
        return loggers.values().toArray(new IWmLoggerConfig[0]);
    }

    public synchronized void addLogger(IWmLoggerConfig logger) {
        // Keyed by the name at the time of adding; a logger renamed later stays under its old key.
        loggers.put(logger.getName(), logger);
    }

    public synchronized void deleteLogger(IWmLoggerConfig logger) {
        // Removal goes by name, so whatever logger is stored under that name is removed.
        loggers.remove(logger.getName());
    }

    public synchronized IWmQueueConfig[] getQueues() {
        return queues.values().toArray(new IWmQueueConfig[0]);
    }

    public synchronized void addQueue(IWmQueueConfig queue) {
        queues.put(queue.getName(), queue);
    }

    public synchronized IWmDestinationConfig[] getDestinations() {
        return destinations.values().toArray(new IWmDestinationConfig[0]);
    }

    public synchronized void addDestination(IWmDestinationConfig destination) {
        destinations.put(destination.getName(), destination);
    }

    synchronized IWmLoggerConfig getLogger(String name) {
        return loggers.get(name);
    }

    synchronized IWmQueueConfig getQueue(String name) {
        // A null name returns null directly; a logger without a queue passes null here through
        // destinationOf.
        return name == null ? null : queues.get(name);
    }

    synchronized IWmDestinationConfig getDestination(String name) {
        return name == null ? null : destinations.get(name);
    }

    /**
     * The destination a logger writes to: its own, or that of its queue.
     */
    String destinationOf(IWmLoggerConfig logger) {
        // A logger's own destination wins. For example, a logger with queue q1 and no destination
        // gets q1's destination, or null if q1 is not configured.
        if (logger.getDestination() != null) {
            return logger.getDestination();
        }
        IWmQueueConfig q = getQueue(logger.getQueue());
        return q == null ? null : q.getDestination();
    }

    public boolean equals(Object o) {
        // Compares full serialized XML, so server id and default size count too, and each call
        // builds two documents.
        return o instanceof WmAuditConfig && toXml().equals(((WmAuditConfig) o).toXml());
    }

    public int hashCode() {
        return toXml().hashCode();
    }

    // ---- XML

    static String text(Element parent, String name) {
        // getElementsByTagName searches all descendants, so this returns the first match at any
        // depth in document order, not only a direct child.
        NodeList nl = parent.getElementsByTagName(name);
        return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
    }

    static List<Element> children(Element parent, String name) {
        List<Element> l = new ArrayList<>();
        // Only direct children are walked, unlike text().
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                l.add((Element) n);
            }
        }
        return l;
    }

    static Element child(Element parent, String name) {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? null : l.get(0);
    }

    static int toInt(String s, int dflt) {
        try {
            // Null or unparsable text gives the default; e.g. " 12 " gives 12, while "12k" gives
            // dflt.
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static long toLong(String s, long dflt) {
        try {
            return s == null ? dflt : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static String attr(Element e, String name) {
        // A missing element or attribute gives null, whereas getAttribute alone would return an
        // empty string.
        return e != null && e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /**
     * Reads a configuration file; a missing or empty file gives an empty configuration.
     */
    static WmAuditConfig read(File file) throws Exception {
        WmAuditConfig cfg = new WmAuditConfig();
        // Beyond the empty parts, the result has a null server id and DEFAULT_MAX_SIZE.
        if (!file.exists() || file.length() == 0) {
            return cfg;
        }
        Document doc = parse(Files.readAllBytes(file.toPath()));
        Element root = doc.getDocumentElement();
        // Because text() searches at any depth, this is the first server-id element anywhere in
        // the document.
        cfg.serverId = text(root, "server-id");
        Element dests = child(root, "logDestinations");
        if (dests != null) {
            for (Element d : children(dests, "logDestination")) {
                Destination dc = new Destination();
                dc.setName(text(d, "name"));
                dc.setUri(text(d, "uri"));
                Element delim = child(d, "delimiter");
                // Without a delimiter element attr returns null for both, leaving the delimiters
                // unset.
                dc.setFieldDelimiterString(attr(delim, "fieldDelimStr"));
                dc.setRecordDelimiterString(attr(delim, "recordDelimStr"));
                dc.setTSTimeZone(text(d, "tstimezone"));
                List<IWmRolloverConfig> ro = new ArrayList<>();
                for (Element r : children(d, "rollover")) {
                    Rollover rc = new Rollover();
                    String f = attr(r, "frequency");
                    // A missing frequency means DAILY. Other values are upper-cased and must name
                    // a RolloverFreq constant; otherwise valueOf throws IllegalArgumentException
                    // and the whole read fails.
                    rc.setFrequency(f == null ? IWmRolloverConfig.RolloverFreq.DAILY : IWmRolloverConfig.RolloverFreq.valueOf(f.toUpperCase(Locale.ENGLISH)));
                    // A missing threshold reads as 0 and missing maxFiles as -1, the same values a
                    // new Rollover starts with.
                    rc.setThreshold(toLong(attr(r, "threshold"), 0));
                    rc.setMaxFiles(toInt(attr(r, "maxFiles"), -1));
                    ro.add(rc);
                }
                dc.setRolloverConfig(ro.toArray(new IWmRolloverConfig[0]));
                cfg.addDestination(dc);
            }
        }
        Element qs = child(root, "queues");
        if (qs != null) {
            // default-max-size is read only when a queues element exists.
            cfg.defaultMaxSize = toInt(text(qs, "default-max-size"), DEFAULT_MAX_SIZE);
            for (Element q : children(qs, "queue")) {
                Queue qc = new Queue();
                qc.setName(text(q, "name"));
                // Only "guaranteed", in any case, selects GUARANTEED; any other text or no type
                // element gives VOLATILE.
                qc.setType("guaranteed".equalsIgnoreCase(text(q, "type")) ? IWmQueueConfig.QueueType.GUARANTEED : IWmQueueConfig.QueueType.VOLATILE);
                qc.setDestination(text(q, "destination"));
                // A missing max-size is 0, which toXml leaves out again.
                qc.setMaxSize(toInt(text(q, "max-size"), 0));
                qc.setRetries(toInt(text(q, "num-retries"), 0));
                qc.setBackoff(toLong(text(q, "backoff-millisecs"), 0));
                Element p = child(q, "provider");
                if (p != null) {
                    // The type attribute must match a QueueProviderType constant exactly, so a
                    // missing or unknown type makes valueOf throw. Readers default to 1 when
                    // absent or unparsable.
                    qc.setProvider(new Provider(IWmQueueProvider.QueueProviderType.valueOf(attr(p, "type")), attr(p, "uri"), toInt(attr(p, "readers"), 1)));
                }
                cfg.addQueue(qc);
            }
        }
        Element ls = child(root, "loggers");
        if (ls != null) {
            for (Element l : children(ls, "logger")) {
                Logger lc = new Logger();
                lc.setName(text(l, "name"));
                lc.setQueue(text(l, "queue"));
                lc.setDestination(text(l, "destination"));
                // Boolean.parseBoolean is true only for "true" in any case; a missing element
                // gives false.
                lc.setValidate(Boolean.parseBoolean(text(l, "validate")));
                Element a = child(l, "altOutput");
                if (a != null) {
                    // The destination attribute must match an AltDestination constant or valueOf
                    // throws. The remaining attributes pass through, with absent ones as null and
                    // json false unless "true".
                    lc.setAltOutputConfig(new AltOutput(IWmAltOutputConfig.AltDestination.valueOf(attr(a, "destination")),
                            Boolean.parseBoolean(attr(a, "json")), attr(a, "id"), attr(a, "format"), attr(a, "fieldDelimStr"), attr(a, "recordDelimStr")));
                }
                cfg.addLogger(lc);
            }
        }
        return cfg;
    }

    static Document parse(byte[] bytes) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // With this feature set the parser rejects any document that has a DOCTYPE, so no DTD or
        // external entity is processed. A parser without the feature makes setFeature throw
        // ParserConfigurationException.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    static String serialize(Document doc) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // Indented UTF-8 output with the same settings on every call, which keeps the text stable
        // for equals and hashCode.
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
    }

    private static void add(Document doc, Element parent, String name, Object value) {
        // Null values produce no element, so unset fields vanish from the XML and read back as
        // null.
        if (value != null) {
            Element e = doc.createElement(name);
            e.setTextContent(value.toString());
            parent.appendChild(e);
        }
    }

    private static void set(Element e, String name, Object value) {
        // Null values produce no attribute, matching attr() returning null on read.
        if (value != null) {
            e.setAttribute(name, value.toString());
        }
    }

    /**
     * This configuration as the XML of AuditConfig.xml.
     */
    synchronized String toXml() {
        try {
            // Builds a new document on each call; any failure is rethrown unchecked, so equals and
            // hashCode need no throws clause.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("auditingConfig");
            doc.appendChild(root);
            add(doc, root, "server-id", serverId);
            // logDestinations, queues and loggers are always written, even when empty, while
            // server-id is skipped when null.
            Element dests = doc.createElement("logDestinations");
            root.appendChild(dests);
            for (IWmDestinationConfig d : destinations.values()) {
                Element e = doc.createElement("logDestination");
                dests.appendChild(e);
                add(doc, e, "name", d.getName());
                add(doc, e, "uri", d.getUri());
                // A delimiter element is written only if at least one of the two strings is set;
                // read treats a missing element the same as missing attributes.
                if (d.getFieldDelimiterString() != null || d.getRecordDelimiterString() != null) {
                    Element de = doc.createElement("delimiter");
                    set(de, "fieldDelimStr", d.getFieldDelimiterString());
                    set(de, "recordDelimStr", d.getRecordDelimiterString());
                    e.appendChild(de);
                }
                add(doc, e, "tstimezone", d.getTSTimeZone());
                // Destination never returns null here because its setter substitutes an empty
                // array; the test covers other IWmDestinationConfig implementations.
                if (d.getRolloverConfig() != null) {
                    for (IWmRolloverConfig r : d.getRolloverConfig()) {
                        // Frequency is written in lower case, which read upper-cases again; e.g.
                        // DAILY becomes daily and back.
                        Element re = doc.createElement("rollover");
                        set(re, "frequency", r.getFrequency().name().toLowerCase(Locale.ENGLISH));
                        set(re, "threshold", r.getThreshold());
                        // Only a positive maxFiles is written. -1 and 0 are left out and both read
                        // back as -1.
                        if (r.getMaxFiles() > 0) {
                            set(re, "maxFiles", r.getMaxFiles());
                        }
                        e.appendChild(re);
                    }
                }
            }
            Element qs = doc.createElement("queues");
            root.appendChild(qs);
            // Always written, so a file read without it gains the value 100000 on the next write.
            add(doc, qs, "default-max-size", defaultMaxSize);
            for (IWmQueueConfig q : queues.values()) {
                Element e = doc.createElement("queue");
                qs.appendChild(e);
                add(doc, e, "name", q.getName());
                // The type is always written, as volatile unless the queue is guaranteed.
                add(doc, e, "type", q.isGuaranteed() ? "guaranteed" : "volatile");
                add(doc, e, "destination", q.getDestination());
                // A max-size of 0 is left out; read maps the missing element back to 0.
                if (q.getMaxSize() > 0) {
                    add(doc, e, "max-size", q.getMaxSize());
                }
                // Retries and backoff are always written, even when 0.
                add(doc, e, "num-retries", q.getRetries());
                add(doc, e, "backoff-millisecs", q.getBackoff());
                IWmQueueProvider p = q.getProvider();
                if (p != null) {
                    // The provider type is written through the enum constant's toString, which
                    // read parses back with valueOf; a null URI leaves its attribute out.
                    Element pe = doc.createElement("provider");
                    set(pe, "type", p.getProviderType());
                    set(pe, "uri", p.getURI());
                    set(pe, "readers", p.getNumReaderThreads());
                    e.appendChild(pe);
                }
            }
            Element ls = doc.createElement("loggers");
            root.appendChild(ls);
            for (IWmLoggerConfig l : loggers.values()) {
                Element e = doc.createElement("logger");
                ls.appendChild(e);
                add(doc, e, "name", l.getName());
                add(doc, e, "queue", l.getQueue());
                add(doc, e, "destination", l.getDestination());
                // validate is a primitive boolean, so it is always written, as true or false.
                add(doc, e, "validate", l.getValidate());
                IWmAltOutputConfig a = l.getAltOutputConfig();
                if (a != null) {
                    // json is always written; the other attributes only when they are set.
                    Element ae = doc.createElement("altOutput");
                    set(ae, "destination", a.getAltDestination());
                    set(ae, "json", a.isJSON());
                    set(ae, "id", a.getSourceId());
                    set(ae, "format", a.getFormat());
                    set(ae, "fieldDelimStr", a.getFieldDelimiter());
                    set(ae, "recordDelimStr", a.getRecordDelimiter());
                    e.appendChild(ae);
                }
            }
            return serialize(doc);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the parts

    static class Logger implements IWmLoggerConfig {
        String name;
        String destination;
        String queue;
        boolean validate;
        IWmAltOutputConfig altOutput;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getDestination() { return destination; }
        public void setDestination(String destination) { this.destination = destination; }
        public String getQueue() { return queue; }
        public void setQueue(String queue) { this.queue = queue; }
        /**
         * isComposite holds when a queue is named but no destination of its own, the case where
         * destinationOf falls back to the queue's destination.
         */
        public boolean isAsynchronous() { return queue != null; }
        public boolean isComposite() { return queue != null && destination == null; }
        public boolean getValidate() { return validate; }
        public void setValidate(boolean validate) { this.validate = validate; }
        public IWmAltOutputConfig getAltOutputConfig() { return altOutput; }
        public void setAltOutputConfig(IWmAltOutputConfig config) { this.altOutput = config; }
    }

    static class Queue implements IWmQueueConfig {
        String name;
        /**
         * These defaults match what read gives for missing elements: volatile type, and 0 for
         * size, retries and backoff.
         */
        QueueType type = QueueType.VOLATILE;
        String destination;
        int maxSize;
        int retries;
        long backoff;
        IWmQueueProvider provider;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public QueueType getType() { return type; }
        public void setType(QueueType type) { this.type = type; }
        public boolean isGuaranteed() { return type == QueueType.GUARANTEED; }
        public String getDestination() { return destination; }
        public void setDestination(String destination) { this.destination = destination; }
        public int getMaxSize() { return maxSize; }
        public void setMaxSize(int size) { this.maxSize = size; }
        public int getRetries() { return retries; }
        public void setRetries(int retries) { this.retries = retries; }
        public long getBackoff() { return backoff; }
        public void setBackoff(long millis) { this.backoff = millis; }
        public IWmQueueProvider getProvider() { return provider; }
        public void setProvider(IWmQueueProvider provider) { this.provider = provider; }
    }

    static class Destination implements IWmDestinationConfig {
        String name;
        String uri;
        String fieldDelimiter;
        String recordDelimiter;
        String timeZone;
        /**
         * Never null: the setter replaces null with an empty array.
         */
        IWmRolloverConfig[] rollovers = new IWmRolloverConfig[0];

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getUri() { return uri; }
        public void setUri(String uri) { this.uri = uri; }
        /**
         * The scheme prefix decides the kind, and any other non-null URI counts as a data source
         * name.
         */
        public boolean isFile() { return uri != null && uri.startsWith("file:"); }
        public boolean isDirectory() { return uri != null && uri.startsWith("dir:"); }
        public boolean isDataSource() { return uri != null && !isFile() && !isDirectory(); }

        /**
         * The path of a "file:" or "dir:" URI ("%20" read as a space; a relative path is under the
         * server's home), or the data source name.
         */
        public String getUriPath() {
            if (uri == null) {
                return null;
            }
            if (isFile()) {
                try {
                    // Only "file:/" forms go through URI parsing; File(URI) decodes percent
                    // escapes and rejects URIs with an authority, query or fragment. For example,
                    // file:/tmp/a%20b.log gives /tmp/a b.log on a Unix-like system.
                    if (uri.startsWith("file:/")) {
                        return new File(java.net.URI.create(uri)).getPath();
                    }
                } catch (IllegalArgumentException e) {
                    // not a hierarchical URI: take the text after the scheme
                }
                // For example, file:logs/audit.log becomes logs/audit.log resolved under the
                // server home; only %20 is decoded on this path.
                return underHome(uri.substring(5).replace("%20", " "));
            }
            if (isDirectory()) {
                // For example, dir:/var/audit stays /var/audit, while dir:audit is placed under
                // the server home.
                return underHome(uri.substring(4).replace("%20", " "));
            }
            return uri;
        }

        private static String underHome(String path) {
            File f = new File(path);
            // Absolute paths are kept as given; relative ones are resolved against the server's
            // home folder.
            return f.isAbsolute() ? path : new File(com.wm.app.b2b.server.Server.getHomeDir(), path).getPath();
        }

        public String getFieldDelimiterString() { return fieldDelimiter; }
        public void setFieldDelimiterString(String delimiter) { this.fieldDelimiter = delimiter; }
        public String getRecordDelimiterString() { return recordDelimiter; }
        public void setRecordDelimiterString(String delimiter) { this.recordDelimiter = delimiter; }
        public String getTSTimeZone() { return timeZone; }
        public void setTSTimeZone(String timeZone) { this.timeZone = timeZone; }
        public IWmRolloverConfig[] getRolloverConfig() { return rollovers; }
        public void setRolloverConfig(IWmRolloverConfig[] rollovers) { this.rollovers = rollovers == null ? new IWmRolloverConfig[0] : rollovers; }
    }

    static class Rollover implements IWmRolloverConfig {
        RolloverFreq frequency = RolloverFreq.DAILY;
        long threshold;
        /**
         * -1 marks maxFiles as unset; toXml writes only positive values.
         */
        int maxFiles = -1;

        public RolloverFreq getFrequency() { return frequency; }
        public void setFrequency(RolloverFreq frequency) { this.frequency = frequency; }
        public long getThreshold() { return threshold; }
        public void setThreshold(long bytes) { this.threshold = bytes; }
        public int getMaxFiles() { return maxFiles; }
        public void setMaxFiles(int maxFiles) { this.maxFiles = maxFiles; }
    }

    static class Provider implements IWmQueueProvider {
        final QueueProviderType type;
        final String uri;
        /**
         * Only the reader count can change after construction; type and URI are fixed.
         */
        int readers;

        Provider(QueueProviderType type, String uri, int readers) {
            this.type = type;
            this.uri = uri;
            this.readers = readers;
        }

        public QueueProviderType getProviderType() { return type; }
        public String getURI() { return uri; }
        public int getNumReaderThreads() { return readers; }
        public void setNumReaderThreads(int count) { this.readers = count; }
    }

    static class AltOutput implements IWmAltOutputConfig {
        final AltDestination destination;
        final boolean json;
        final String sourceId;
        final String format;
        final String fieldDelimiter;
        /**
         * All fields are fixed at construction, and read passes the attributes straight through,
         * so absent ones stay null.
         */
        final String recordDelimiter;

        AltOutput(AltDestination destination, boolean json, String sourceId, String format, String fieldDelimiter, String recordDelimiter) {
            this.destination = destination;
            this.json = json;
            this.sourceId = sourceId;
            this.format = format;
            this.fieldDelimiter = fieldDelimiter;
            this.recordDelimiter = recordDelimiter;
        }

        public AltDestination getAltDestination() { return destination; }
        public boolean isJSON() { return json; }
        public String getSourceId() { return sourceId; }
        public String getFormat() { return format; }
        public String getFieldDelimiter() { return fieldDelimiter; }
        public String getRecordDelimiter() { return recordDelimiter; }
    }
}
