package com.wm.app.b2b.server.auth;

import com.wm.security.auth.Token;

/**
 * A BasicToken object encapsulates a pair of basic secrets (username and
 * password) that can be used to perform user authentication.
 * <p>
 * <b><i>This is a server API class</i></b>. As such, there are no supported
 * client-side interfaces to this class.
 * <p>
 */
public class BasicToken implements Token {

    /**
     * Either value may be null; callers check the name before authenticating.
     */
    protected String name, password;

    /**
     * BasicToken object constructor.
     *
     * @param name the user's name or {@code null}.
     * @param password the user's password or {@code null}.
     */
    public BasicToken(String name, String password) {
        this.name = name;
        this.password = password;
    }

    /**
     * Get the name associated with this username token.
     *
     * @return the user's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the password portion of this token.
     *
     * @return the password associated with the user.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Returns the token type.
     *
     * @return "basic".
     */
    public String getType() {
        return BasicModule.MECHANISM_NAME;
    }

    /**
     * Return string representation of this token; the password is masked.
     * <P>
     *
     * @return String representation of this object "<BasicToken [ name:
     * <i>name</i>, password: ******** ]>".
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("<BasicToken [ ");
        buf.append("name: ");
        buf.append(name);
        buf.append(", password: ");
        // Only the presence of a password is shown; a null password prints as "null" rather than
        // asterisks.
        buf.append(password == null ? null : "********");
        buf.append(" ] >");
        return buf.toString();
    }
}
