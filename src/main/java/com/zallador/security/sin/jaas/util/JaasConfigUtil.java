/*
 * Parses a JAAS login configuration text into login context entries in file order, using a
 * StreamTokenizer driven by hand. Each context is a name, a braced list of module lines and a
 * closing "};". Each module line is a class name, a control flag and name=value options, ended by
 * ';'. Any unexpected token raises an IOException that names the current line.
 */
package com.zallador.security.sin.jaas.util;

import java.io.File;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;

/**
 * Reads a JAAS login configuration file:
 * <pre>
 * Context {
 *     some.LoginModule required option="value" other=value;
 * };
 * </pre>
 */
public class JaasConfigUtil {

    private JaasConfigUtil() {
    }

    public static LinkedHashSet<SAGLoginContextEntry> getSAGLoginContextEntrys(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        StreamTokenizer st = new StreamTokenizer(new StringReader(text));
        // resetSyntax clears every default character class, so the calls below alone decide what a
        // word is; digits are word characters and numbers are never parsed, so x=10 gives the word
        // "10".
        st.resetSyntax();
        st.wordChars('a', 'z');
        st.wordChars('A', 'Z');
        st.wordChars('0', '9');
        // With '.', '_', '$' and '-' in words, a class name such as a.b.C$D reads as one token.
        st.wordChars('.', '.');
        st.wordChars('_', '_');
        st.wordChars('$', '$');
        st.wordChars('-', '-');
        st.wordChars(128, 0xffff);
        st.whitespaceChars(0, ' ');
        // A quoted value comes back with ttype '"' and sval holding the text without its quotes.
        st.quoteChar('"');
        st.slashStarComments(true);
        st.slashSlashComments(true);

        LinkedHashSet<SAGLoginContextEntry> out = new LinkedHashSet<SAGLoginContextEntry>();
        while (next(st) != StreamTokenizer.TT_EOF) {
            SAGLoginContextEntry ctx = new SAGLoginContextEntry(word(st, "a login context name"));
            expect(st, '{');
            // The token read here starts each module line, and '}' ends the list, so an empty
            // context "X { };" is accepted.
            while (next(st) != '}') {
                String module = word(st, "a login module class");
                next(st);
                // The flag is lower-cased before the check, so "REQUIRED" is accepted and stored
                // as "required".
                String flag = word(st, "a control flag").toLowerCase();
                if (!flag.equals("required") && !flag.equals("requisite") && !flag.equals("sufficient") && !flag.equals("optional")) {
                    throw new IOException("Line " + st.lineno() + ": bad control flag " + flag);
                }
                SAGLoginModuleEntry entry = new SAGLoginModuleEntry(module, flag);
                // ';' ends the module line, so a module with no options is accepted.
                while (next(st) != ';') {
                    String name = word(st, "an option name");
                    expect(st, '=');
                    next(st);
                    if (st.ttype != '"' && st.ttype != StreamTokenizer.TT_WORD) {
                        throw new IOException("Line " + st.lineno() + ": a value for " + name + " expected");
                    }
                    entry.addOption(new SAGLoginModuleOption(name, st.sval));
                }
                ctx.addModule(entry);
            }
            // After '}' only ';' may follow.
            expect(st, ';');
            // Entries are equal by name, so a later context with the same name is not added and
            // the first one is kept.
            out.add(ctx);
        }
        return out;
    }

    private static int next(StreamTokenizer st) throws IOException {
        return st.nextToken();
    }

    /**
     * Checks the current token without advancing.
     */
    private static String word(StreamTokenizer st, String what) throws IOException {
        if (st.ttype != StreamTokenizer.TT_WORD) {
            throw new IOException("Line " + st.lineno() + ": " + what + " expected");
        }
        return st.sval;
    }

    /**
     * Unlike word, advances one token before checking.
     */
    private static void expect(StreamTokenizer st, char c) throws IOException {
        if (next(st) != c) {
            throw new IOException("Line " + st.lineno() + ": '" + c + "' expected");
        }
    }
}
