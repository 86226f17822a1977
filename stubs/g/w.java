/*
 * Stand-in for outside code: g.w, the (name-shortened) byte source type of an I/O library that is not part of this
 * project (Okio's Source). It replaces that type with a plain wrapper over a java.io.InputStream.
 */
package g;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class w implements Closeable {
    public final InputStream in;

    public w(InputStream in) {
        this.in = in;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
