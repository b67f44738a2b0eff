package com.wm.lang.ns;

import com.wm.util.Name;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The name of a node in the namespace. An interface (folder) is written as dot separated words,
 * "a.b.c"; any other node as its interface, a colon and its own name, "a.b.c:node".
 * Names are shared: create returns the same object for the same text.
 */
public class NSName implements Serializable, Comparable<NSName> {

    private static final long serialVersionUID = 1L;

    private static final ConcurrentHashMap<String, NSName> names = new ConcurrentHashMap<>();

    private final String fullName;
    private final String ifcName;
    private final String nodeName;
    private final boolean isInterface;

    private NSName(String fullName) {
        this.fullName = fullName;
        int colon = fullName.lastIndexOf(':');
        if (colon < 0) {
            isInterface = true;
            ifcName = fullName;
            int dot = fullName.lastIndexOf('.');
            nodeName = dot < 0 ? fullName : fullName.substring(dot + 1);
        } else {
            isInterface = false;
            ifcName = fullName.substring(0, colon);
            nodeName = fullName.substring(colon + 1);
        }
    }

    /**
     * Returns the name for the given text, or null when the text is null or empty.
     */
    public static NSName create(String name) {
        if (name == null) {
            return null;
        }
        name = name.trim();
        if (name.length() == 0) {
            return null;
        }
        NSName n = names.get(name);
        if (n == null) {
            n = new NSName(name);
            NSName old = names.putIfAbsent(name, n);
            if (old != null) {
                n = old;
            }
        }
        return n;
    }

    /**
     * Returns the name of the node called node in the interface ifc.
     */
    public static NSName create(String ifc, String node) {
        if (ifc == null || ifc.trim().length() == 0) {
            return create(node);
        }
        if (node == null || node.trim().length() == 0) {
            return create(ifc);
        }
        return create(ifc.trim() + ":" + node.trim());
    }

    /**
     * Checks a full node name; returns null when it is valid, otherwise the reason.
     */
    public static String validateName(String name) {
        if (name == null || name.trim().length() == 0) {
            return "name is empty";
        }
        int colon = name.indexOf(':');
        if (colon != name.lastIndexOf(':')) {
            return "name has more than one ':'";
        }
        String ifc = colon < 0 ? name : name.substring(0, colon);
        String[] words = ifc.split("\\.", -1);
        for (int i = 0; i < words.length; i++) {
            String err = validateWord(words[i]);
            if (err != null) {
                return err;
            }
        }
        if (colon >= 0) {
            return validateWord(name.substring(colon + 1));
        }
        return null;
    }

    /**
     * Checks one word of a name (a folder or node name); returns null when it is valid,
     * otherwise the reason.
     */
    public static String validateWord(String word) {
        if (word == null || word.length() == 0) {
            return "name contains an empty word";
        }
        if (!Character.isJavaIdentifierStart(word.charAt(0)) && !Character.isLetter(word.charAt(0))) {
            return "'" + word + "' must start with a letter or underscore";
        }
        for (int i = 1; i < word.length(); i++) {
            char c = word.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != '$') {
                return "'" + word + "' contains the illegal character '" + c + "'";
            }
        }
        return null;
    }

    public String getFullName() {
        return fullName;
    }

    public String getValue() {
        return fullName;
    }

    /**
     * The interface part: the whole name for an interface, the part before the colon otherwise.
     */
    public Name getInterfaceName() {
        return Name.create(ifcName);
    }

    public NSName getInterfaceNSName() {
        return isInterface ? this : create(ifcName);
    }

    /**
     * The last word of the name: the node after the colon, or the last folder of an interface.
     */
    public Name getNodeName() {
        return Name.create(nodeName);
    }

    public boolean isInterface() {
        return isInterface;
    }

    /**
     * The enclosing interface: the folder above an interface (null at the top), the interface of
     * any other node.
     */
    public NSName getParent() {
        if (!isInterface) {
            return create(ifcName);
        }
        int dot = ifcName.lastIndexOf('.');
        return dot < 0 ? null : create(ifcName.substring(0, dot));
    }

    /**
     * The words of the interface part, one Name a folder, from the top.
     */
    public Name[] getInterfacePath() {
        String[] words = ifcName.split("\\.");
        Name[] path = new Name[words.length];
        for (int i = 0; i < words.length; i++) {
            path[i] = Name.create(words[i]);
        }
        return path;
    }

    /**
     * The folder below root that holds the node's files.
     */
    public File getNodeDir(File root) {
        File dir = new File(root, ifcName.replace('.', File.separatorChar));
        return isInterface ? dir : new File(dir, nodeName);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof NSName && ((NSName) o).fullName.equals(fullName));
    }

    @Override
    public int hashCode() {
        return fullName.hashCode();
    }

    @Override
    public int compareTo(NSName o) {
        return fullName.compareTo(o.fullName);
    }

    @Override
    public String toString() {
        return fullName;
    }
}
