/*
 * Finds and rewrites the service calls written into dynamic server pages as "%invoke
 * folder:service" tags. getReferencedServices scans the page text with one shared pattern and
 * records each service name with a path of "dsp:" plus the name's character offset in the page.
 * changeSvcReferences runs the same pattern again, swaps matching names and writes the page back
 * only when something changed.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSReference;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The services a dynamic server page (.dsp) invokes with its %invoke folder:service% tags. The
 * path of a reference is "dsp:" and the offset of the service name in the file.
 */
public class DSPRef {

    /**
     * Group 1 is the full service name: the folder part may hold dots, '$' and '-', the part after
     * the colon may not hold dots. For "%invoke pub.flow:debugLog%", group 1 is
     * "pub.flow:debugLog".
     */
    private static final Pattern INVOKE = Pattern.compile("%invoke\\s+([\\w.$-]+:[\\w$-]+)");

    private DSPRef() {
    }

    public static boolean isDSP(String name) {
        return name != null && name.toLowerCase().endsWith(".dsp");
    }

    public static NSReference[] getReferencedServices(File dsp) {
        List<NSReference> refs = new ArrayList<>();
        String text;
        try {
            // The offsets in the paths count characters of this UTF-8 decoded text, not bytes of
            // the file.
            text = new String(Files.readAllBytes(dsp.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An unreadable page gives the same empty result as a page without invoke tags.
            return NSReference.REFERENCE_NONE;
        }
        Matcher m = INVOKE.matcher(text);
        while (m.find()) {
            refs.add(new NSReference(NSName.create(m.group(1)), "dsp:" + m.start(1)));
        }
        return refs.isEmpty() ? NSReference.REFERENCE_NONE : refs.toArray(new NSReference[0]);
    }

    /**
     * Rewrites the invoke tags of the page that name oldName to newName; the paths say which.
     */
    public static void changeSvcReferences(String dspFile, String[] paths, NSName oldName, NSName newName) {
        if (dspFile == null || oldName == null || newName == null) {
            return;
        }
        File f = new File(dspFile);
        try {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            StringBuffer sb = new StringBuffer();
            Matcher m = INVOKE.matcher(text);
            boolean changed = false;
            while (m.find()) {
                if (oldName.getFullName().equals(m.group(1))) {
                    // Keeps the tag's own prefix, including its exact whitespace, and puts the new
                    // name after it. In "a %invoke x.y:z% b", start() is 2 and start(1) is 10, so
                    // the first 8 characters "%invoke " stay; quoteReplacement stops a '$' in the
                    // name from being read as a group reference.
                    m.appendReplacement(sb, Matcher.quoteReplacement(
                            m.group(0).substring(0, m.start(1) - m.start()) + newName.getFullName()));
                    changed = true;
                    if (paths != null) {
                        for (int i = 0; i < paths.length; i++) {
                            // The offset is that of the old name in the unchanged text, so it
                            // matches the path recorded by getReferencedServices; a handled path
                            // is set to null in the caller's array.
                            if (("dsp:" + m.start(1)).equals(paths[i])) {
                                paths[i] = null;
                            }
                        }
                    }
                }
            }
            // Copies the text after the last match, without which the end of the page would be
            // lost.
            m.appendTail(sb);
            if (changed) {
                Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the page keeps its references
        }
    }
}
