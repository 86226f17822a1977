/*
 * Stand-in for outside code: g.o, the (name-shortened) factory class of an I/O library that is not part of this
 * project (Okio's Okio.source). It replaces o.a(InputStream), which makes a byte source g.w over the stream.
 */
package g;

import java.io.InputStream;

public class o {
    public static w a(InputStream in) {
        return new w(in);
    }
}
