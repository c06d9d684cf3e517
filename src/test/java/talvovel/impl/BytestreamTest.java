/*
 * Tests a growable byte output stream that can also be dereferenced to a ByteBuffer view of its
 * bytes. Its writes feed Fressian, whose output is read back from that view. Its write methods
 * defer to Clojure vars in the talvovel.impl.bytestream namespace when those vars have bound
 * roots. A method with no bound var throws UnsupportedOperationException naming the var it looked
 * for.
 */
package talvovel.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import clojure.lang.AFn;
import clojure.lang.RT;
import clojure.lang.Var;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.fressian.FressianReader;
import org.fressian.FressianWriter;
import org.fressian.impl.ByteBufferInputStream;
import org.junit.jupiter.api.Test;

class BytestreamTest {

    @Test
    void collectsWhatIsWrittenPastItsInitialSize() throws IOException {
        // Capacity 2 is below the 7 bytes written, so the buffer must grow and keep earlier bytes
        // in order.
        bytestream out = new bytestream(2);
        out.write('a');
        out.write("bc".getBytes(UTF_8));
        // Offset 1 and length 2 of "xdex" take only "de".
        out.write("xdex".getBytes(UTF_8), 1, 2);
        out.writeBytes("fg".getBytes(UTF_8));

        assertEquals(7, out.size());
        assertArrayEquals("abcdefg".getBytes(UTF_8), out.toByteArray());
        assertEquals("abcdefg", out.toString(UTF_8));

        // After reset, size is 0 and toByteArray yields an empty array.
        out.reset();
        assertEquals(0, out.size());
        assertArrayEquals(new byte[0], out.toByteArray());
    }

    @Test
    void derefGivesBackTheBytesAFressianWriterWrote() throws IOException {
        bytestream out = new bytestream();
        try (FressianWriter writer = new FressianWriter(out)) {
            writer.writeObject("hello");
            writer.writeInt(42);
            writer.writeObject(List.of(1L, 2L));
        }

        // The view shares the internal array (assertSame), so position 0 and limit equal to size
        // mark the written bytes.
        ByteBuffer bytes = (ByteBuffer) out.deref();
        assertEquals(0, bytes.position());
        assertEquals(out.size(), bytes.limit());
        assertSame(out.internalBuffer(), bytes.array());
        assertEquals(ByteBuffer.wrap(out.toByteArray()), bytes);

        FressianReader reader = new FressianReader(new ByteBufferInputStream(bytes));
        assertEquals("hello", reader.readObject());
        // readInt returns a long, hence 42L.
        assertEquals(42L, reader.readInt());
        assertEquals(List.of(1L, 2L), reader.readObject());
    }

    @Test
    void boundFunctionsTakeThePlaceOfTheFallback() throws IOException {
        bytestream out = new bytestream();
        Var writeInt = RT.var("talvovel.impl.bytestream", "-write-int");
        Var write = RT.var("talvovel.impl.bytestream", "-write");
        List<String> calls = new ArrayList<>();
        // Root bindings are global, so the finally block unbinds them even if a write throws.
        try {
            writeInt.bindRoot(new AFn() {
                public Object invoke(Object self, Object value) {
                    return calls.add("-write-int " + value);
                }
            });
            write.bindRoot(new AFn() {
                public Object invoke(Object self, Object bytes) {
                    return calls.add("-write " + ((byte[]) bytes).length);
                }
            });
            // With both vars bound, these writes reach the bound functions instead of the buffer,
            // so size stays 0.
            out.write(7);
            out.write(new byte[3]);
        }
        finally {
            writeInt.unbindRoot();
            write.unbindRoot();
        }
        assertEquals(List.of("-write-int 7", "-write 3"), calls);
        assertEquals(0, out.size());

        // No var is bound for getAsInt, so the call fails and the message names the var it looked
        // up.
        UnsupportedOperationException missing = assertThrows(UnsupportedOperationException.class, out::getAsInt);
        assertTrue(missing.getMessage().contains("talvovel.impl.bytestream/-getAsInt"));
    }
}
