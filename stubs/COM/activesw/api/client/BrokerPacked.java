/*
 * Stand-in for the Broker client library's BrokerPacked (COM.activesw.api.client), which no
 * public registry serves: the checks of names that the library makes without a Broker.
 */
package COM.activesw.api.client;

public class BrokerPacked {

    private BrokerPacked() {
    }

    /**
     * An event type name is one or more scope parts joined by "::"; each part starts with a
     * letter and holds letters, digits and underscores only.
     */
    public static void validateEventTypeName(String name) throws BrokerException {
        if (name == null || name.length() == 0) {
            throw new BrokerException(BrokerException.BAD_ARGUMENT, 0, "Empty event type name");
        }
        for (String part : name.split("::", -1)) {
            boolean ok = part.length() > 0 && Character.isLetter(part.charAt(0));
            for (int i = 1; ok && i < part.length(); i++) {
                char c = part.charAt(i);
                ok = Character.isLetterOrDigit(c) || c == '_';
            }
            if (!ok) {
                throw new BrokerException(BrokerException.BAD_ARGUMENT, 0, "Invalid event type name: " + name);
            }
        }
    }
}
