/*
 * Stand-in for outside code: g.e_2, the (name-shortened) byte buffer of an I/O library that is not part of this
 * project (Okio's Buffer). It replaces a(source) (read the whole source into the buffer) and l() (take the buffer's
 * bytes as UTF-8 text), handing the work on to java.io.ByteArrayOutputStream and java.lang.String.
 */
package g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class e_2 {
    public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    /** Reads the source to its end into this buffer; returns the number of bytes read. */
    public long a(w source) throws IOException {
        byte[] chunk = new byte[8192];
        long total = 0;
        int n;
        while ((n = source.in.read(chunk)) != -1) {
            bytes.write(chunk, 0, n);
            total += n;
        }
        return total;
    }

    /** Removes all bytes from this buffer and returns them decoded as UTF-8. */
    public String l() {
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        bytes.reset();
        return text;
    }
}
