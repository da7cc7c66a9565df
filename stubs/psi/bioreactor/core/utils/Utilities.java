// Stand-in for the host's psi.bioreactor.core.utils.Utilities: small string and resource helpers.
package psi.bioreactor.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Utilities {

    private Utilities() {
    }

    /** A connection id or device key without its transport prefix: "sim://sim-1" and "/127.0.0.1:10001" lose it. */
    public static String shortConnId(String connIdOrKey) {
        String s = connIdOrKey.substring(connIdOrKey.indexOf("://") + 1);
        while (s.startsWith("/"))
            s = s.substring(1);
        return s;
    }

    public static String readResourceFile(String classpathPath) throws IOException {
        try (InputStream in = Utilities.class.getResourceAsStream(classpathPath)) {
            if (in == null)
                throw new IOException("No resource " + classpathPath);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
