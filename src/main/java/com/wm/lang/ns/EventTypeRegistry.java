package com.wm.lang.ns;

import com.wm.util.Name;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The publishable document types by the event type name they are published under on the
 * messaging provider, and by their digital event name.
 */
public class EventTypeRegistry {

    private static final EventTypeRegistry current = new EventTypeRegistry();

    private final Map<Name, NSRecord> byEventType = new ConcurrentHashMap<>();
    private final Map<String, NSName> byDESName = new ConcurrentHashMap<>();

    public static EventTypeRegistry current() {
        return current;
    }

    /**
     * Registers a publishable record under its event type name; other records are ignored.
     */
    public void register(NSRecord record) {
        if (record == null || record.getNSName() == null) {
            return;
        }
        EventDescription ed = record.getEventDescription();
        if (ed != null && ed.getBrokerEventTypeName() != null) {
            byEventType.put(ed.getBrokerEventTypeName(), record);
        }
        if (record.isPublishable()) {
            byDESName.put(encodeDESEventName(record.getNSName().getFullName(), false), record.getNSName());
        }
    }

    public void unregister(NSRecord record) {
        if (record == null) {
            return;
        }
        byEventType.values().removeIf(r -> r == record
                || (r.getNSName() != null && r.getNSName().equals(record.getNSName())));
        if (record.getNSName() != null) {
            byDESName.values().remove(record.getNSName());
        }
    }

    /**
     * The document type published under the event type name, or null.
     */
    public NSName resolve(Name eventTypeName) {
        NSRecord r = eventTypeName == null ? null : byEventType.get(eventTypeName);
        return r == null ? null : r.getNSName();
    }

    /**
     * The document type whose digital event name is the given one, or null.
     */
    public NSName resolveDES(Name desEventName) {
        return desEventName == null ? null : byDESName.get(desEventName.toString());
    }

    public Enumeration<Name> getEventTypeNames() {
        return Collections.enumeration(new ArrayList<>(byEventType.keySet()));
    }

    /**
     * The names of the publishable document types, of one connection alias or of all for null.
     */
    public String[] getPublishableRecords(String aliasName) {
        List<String> names = new ArrayList<>();
        for (NSRecord r : byEventType.values()) {
            EventDescription ed = r.getEventDescription();
            if (aliasName == null || (ed != null && aliasName.equals(ed.getConnectionAliasName()))) {
                names.add(r.getNSName().getFullName());
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * A name as digital events allow it: letters, digits, '_' and '.' stay, the ':' before the
     * node becomes '.' (as a trigger's "wm::is::a::B" is read as "a.B"), every other character
     * becomes '_'; a name standing alone (not inLine) does not start with a digit.
     */
    public static String encodeDESEventName(String text, boolean inLine) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 1);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '.' ? c : c == ':' ? '.' : '_');
        }
        if (!inLine && sb.length() > 0 && Character.isDigit(sb.charAt(0))) {
            sb.insert(0, '_');
        }
        return sb.toString();
    }
}
