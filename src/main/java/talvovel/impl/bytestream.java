/*
 * Builds a byte output stream whose behaviour can be supplied at run time by functions in the
 * Clojure namespace talvovel.impl.bytestream. Every method reads a Var at call time, so binding or
 * rebinding the function changes behaviour on the next call without recreating the stream. The
 * overridden methods fall back to the BytesOutputStream implementation when their Var is unbound.
 * The overloads of write and toString first try an arity-specific Var, then the shared one, then
 * the superclass. The get, getAs and deref methods and main have no fallback and throw instead.
 */
package talvovel.impl;

import clojure.lang.IDeref;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.fressian.impl.BytesOutputStream;

/**
 * Delegates each method to the matching function in talvovel.impl.bytestream,
 * falling back to BytesOutputStream when that function is not bound.
 */
public class bytestream extends BytesOutputStream implements IDeref {

    /**
     * These fields are initialised in declaration order, before the static block below, so each
     * Var already exists, though unbound, when the namespace loads and binds it.
     */
    private static final Var mainVar = Var.internPrivate("talvovel.impl.bytestream", "-main");

    private static final Var getAsBooleanVar = Var.internPrivate("talvovel.impl.bytestream", "-getAsBoolean");

    private static final Var getAsDoubleVar = Var.internPrivate("talvovel.impl.bytestream", "-getAsDouble");

    /**
     * Used by writeBytes only; it is separate from the write Vars, so binding -write does not
     * change writeBytes.
     */
    private static final Var writeBytesVar = Var.internPrivate("talvovel.impl.bytestream", "-writeBytes");

    private static final Var flushVar = Var.internPrivate("talvovel.impl.bytestream", "-flush");

    private static final Var toStringVar = Var.internPrivate("talvovel.impl.bytestream", "-toString");

    private static final Var resetVar = Var.internPrivate("talvovel.impl.bytestream", "-reset");

    private static final Var getAsLongVar = Var.internPrivate("talvovel.impl.bytestream", "-getAsLong");

    private static final Var writeToVar = Var.internPrivate("talvovel.impl.bytestream", "-writeTo");

    private static final Var lengthVar = Var.internPrivate("talvovel.impl.bytestream", "-length");

    private static final Var closeVar = Var.internPrivate("talvovel.impl.bytestream", "-close");

    private static final Var derefVar = Var.internPrivate("talvovel.impl.bytestream", "-deref");

    private static final Var cloneVar = Var.internPrivate("talvovel.impl.bytestream", "-clone");

    private static final Var hashCodeVar = Var.internPrivate("talvovel.impl.bytestream", "-hashCode");

    private static final Var getAsIntVar = Var.internPrivate("talvovel.impl.bytestream", "-getAsInt");

    private static final Var sizeVar = Var.internPrivate("talvovel.impl.bytestream", "-size");

    private static final Var internalBufferVar = Var.internPrivate("talvovel.impl.bytestream", "-internalBuffer");

    private static final Var writeVar = Var.internPrivate("talvovel.impl.bytestream", "-write");

    private static final Var getVar = Var.internPrivate("talvovel.impl.bytestream", "-get");

    private static final Var toByteArrayVar = Var.internPrivate("talvovel.impl.bytestream", "-toByteArray");

    private static final Var equalsVar = Var.internPrivate("talvovel.impl.bytestream", "-equals");

    /**
     * The four -toString-suffix Vars are tried first by the overload whose parameter list matches
     * the suffix; the plain -toString Var above is the shared fallback for all four.
     */
    private static final Var toStringCharsetVar = Var.internPrivate("talvovel.impl.bytestream", "-toString-Charset");

    private static final Var toStringVoidVar = Var.internPrivate("talvovel.impl.bytestream", "-toString-void");

    private static final Var toStringIntVar = Var.internPrivate("talvovel.impl.bytestream", "-toString-int");

    private static final Var toStringStringVar = Var.internPrivate("talvovel.impl.bytestream", "-toString-String");

    /**
     * As with toString, the three -write-suffix Vars are per-overload, and the plain -write Var is
     * their common fallback.
     */
    private static final Var writeByteArrayVar = Var.internPrivate("talvovel.impl.bytestream", "-write-byte<>");

    private static final Var writeByteArrayOffsetLengthVar = Var.internPrivate("talvovel.impl.bytestream", "-write-byte<>-int-int");

    private static final Var writeIntVar = Var.internPrivate("talvovel.impl.bytestream", "-write-int");

    static {
        try {
            // Loads the namespace resource with this class's loader so its definitions can bind
            // the Vars above before any instance is used.
            Util.loadWithClass("/talvovel/impl/bytestream", bytestream.class);
        }
        catch (IOException | ClassNotFoundException e) {
            // The checked load failures are rethrown unchecked, so a missing or broken namespace
            // makes class initialisation itself fail.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a new byte array output stream with the default buffer capacity.
     */
    public bytestream() {
        super();
    }

    /**
     * Creates a new byte array output stream, with a buffer capacity of
     * the specified size, in bytes.
     *
     * @param   size   the initial size.
     */
    public bytestream(int size) {
        super(size);
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        // An unbound Var yields null here, which is what selects the fallback chain below.
        Object fn = writeByteArrayVar.isBound() ? writeByteArrayVar.get() : null;

        // If only -write is bound, it must also accept the other write arities: write(int) calls
        // it with (this, value) and write(bytes, 0, 4) with (this, bytes, 0, 4).
        if (fn == null) {
            fn = writeVar.isBound() ? writeVar.get() : null;

            if (fn == null) {
                super.write(bytes);
                return;
            }
        }

        ((IFn) fn).invoke(this, bytes);
    }

    @Override
    public void writeBytes(byte[] bytes) {
        // Any value the function returns is ignored because the method is void.
        Object fn = writeBytesVar.isBound() ? writeBytesVar.get() : null;

        if (fn != null) {
            ((IFn) fn).invoke(this, bytes);
        }
        else {
            super.writeBytes(bytes);
        }
    }

    @Override
    public byte[] internalBuffer() {
        Object fn = internalBufferVar.isBound() ? internalBufferVar.get() : null;

        // The function's result is cast to byte[], so it must return a byte array or nil; any
        // other type fails with ClassCastException.
        return fn != null ? (byte[]) ((IFn) fn).invoke(this) : super.internalBuffer();
    }

    @Override
    public boolean equals(Object other) {
        Object fn = equalsVar.isBound() ? equalsVar.get() : null;

        // The result is cast to Boolean and then unboxed, so the function must return true or
        // false; nil or a non-Boolean value fails at that point.
        return fn != null ? (Boolean) ((IFn) fn).invoke(this, other) : super.equals(other);
    }

    @Override
    public byte[] toByteArray() {
        Object fn = toByteArrayVar.isBound() ? toByteArrayVar.get() : null;

        // Only the bound function or the superclass decides whether a copy or the live buffer is
        // returned; this wrapper adds no copying.
        return fn != null ? (byte[]) ((IFn) fn).invoke(this) : super.toByteArray();
    }

    @Override
    public String toString(Charset charset) {
        Object fn = toStringCharsetVar.isBound() ? toStringCharsetVar.get() : null;

        // The shared -toString function receives (this, charset) here, but only (this) from
        // toString(), so it has to handle both arities.
        if (fn == null) {
            fn = toStringVar.isBound() ? toStringVar.get() : null;

            if (fn == null) {
                return super.toString(charset);
            }
        }

        return (String) ((IFn) fn).invoke(this, charset);
    }

    @Override
    public String toString() {
        // A no-argument override keeps the default Object-style fallback only when neither
        // -toString-void nor -toString is bound.
        Object fn = toStringVoidVar.isBound() ? toStringVoidVar.get() : null;

        if (fn == null) {
            fn = toStringVar.isBound() ? toStringVar.get() : null;

            if (fn == null) {
                return super.toString();
            }
        }

        return (String) ((IFn) fn).invoke(this);
    }

    @Override
    public void reset() {
        Object fn = resetVar.isBound() ? resetVar.get() : null;

        if (fn != null) {
            ((IFn) fn).invoke(this);
        }
        else {
            super.reset();
        }
    }

    @Override
    public int hashCode() {
        Object fn = hashCodeVar.isBound() ? hashCodeVar.get() : null;

        // Any Number result is narrowed with intValue, so a Long of 5 becomes 5 but values beyond
        // the int range wrap.
        return fn != null ? ((Number) ((IFn) fn).invoke(this)).intValue() : super.hashCode();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // The target stream is passed as the second argument; writing to it is entirely up to the
        // function.
        Object fn = writeToVar.isBound() ? writeToVar.get() : null;

        if (fn != null) {
            ((IFn) fn).invoke(this, out);
        }
        else {
            super.writeTo(out);
        }
    }

    @Override
    public String toString(int hibyte) {
        Object fn = toStringIntVar.isBound() ? toStringIntVar.get() : null;

        if (fn == null) {
            fn = toStringVar.isBound() ? toStringVar.get() : null;

            if (fn == null) {
                return super.toString(hibyte);
            }
        }

        // The int is boxed before the call, so the function receives a Long-compatible boxed
        // value, not a primitive.
        return (String) ((IFn) fn).invoke(this, hibyte);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Object fn = cloneVar.isBound() ? cloneVar.get() : null;

        // Whatever the function returns is handed back as the clone unchecked, so it need not even
        // be a bytestream.
        return fn != null ? ((IFn) fn).invoke(this) : super.clone();
    }

    @Override
    public void flush() throws IOException {
        Object fn = flushVar.isBound() ? flushVar.get() : null;

        if (fn != null) {
            ((IFn) fn).invoke(this);
        }
        else {
            super.flush();
        }
    }

    @Override
    public String toString(String charsetName) throws UnsupportedEncodingException {
        // With this overload the function decides how an unknown charset name is handled, since
        // only the superclass path is declared to throw UnsupportedEncodingException.
        Object fn = toStringStringVar.isBound() ? toStringStringVar.get() : null;

        if (fn == null) {
            fn = toStringVar.isBound() ? toStringVar.get() : null;

            if (fn == null) {
                return super.toString(charsetName);
            }
        }

        return (String) ((IFn) fn).invoke(this, charsetName);
    }

    @Override
    public void write(byte[] bytes, int offset, int count) {
        // The offset and count are passed through unchecked; bounds checking happens only if the
        // function or the superclass does it.
        Object fn = writeByteArrayOffsetLengthVar.isBound() ? writeByteArrayOffsetLengthVar.get() : null;

        if (fn == null) {
            fn = writeVar.isBound() ? writeVar.get() : null;

            if (fn == null) {
                super.write(bytes, offset, count);
                return;
            }
        }

        ((IFn) fn).invoke(this, bytes, offset, count);
    }

    @Override
    public void write(int value) {
        // Tries -write-int, then -write with (this, value), then the superclass write.
        Object fn = writeIntVar.isBound() ? writeIntVar.get() : null;

        if (fn == null) {
            fn = writeVar.isBound() ? writeVar.get() : null;

            if (fn == null) {
                super.write(value);
                return;
            }
        }

        ((IFn) fn).invoke(this, value);
    }

    @Override
    public void close() throws IOException {
        Object fn = closeVar.isBound() ? closeVar.get() : null;

        // When bound, the function fully replaces closing; the superclass close is not called as
        // well.
        if (fn != null) {
            ((IFn) fn).invoke(this);
        }
        else {
            super.close();
        }
    }

    @Override
    public int length() {
        Object fn = lengthVar.isBound() ? lengthVar.get() : null;

        // Like size below, the result is narrowed with intValue, so the function may return any
        // Number.
        return fn != null ? ((Number) ((IFn) fn).invoke(this)).intValue() : super.length();
    }

    @Override
    public int size() {
        Object fn = sizeVar.isBound() ? sizeVar.get() : null;

        return fn != null ? ((Number) ((IFn) fn).invoke(this)).intValue() : super.size();
    }

    /**
     * Unlike the overrides above, this method and the getAs and deref methods below have no
     * superclass behaviour to fall back on.
     */
    public Object get() {
        Object fn = getVar.isBound() ? getVar.get() : null;

        if (fn != null) {
            return ((IFn) fn).invoke(this);
        }
        // The message names the Var that was unbound, so the failure points at the missing
        // definition.
        throw new UnsupportedOperationException("get (talvovel.impl.bytestream/-get not defined?)");
    }

    public double getAsDouble() {
        Object fn = getAsDoubleVar.isBound() ? getAsDoubleVar.get() : null;

        if (fn != null) {
            // Any Number result is accepted and converted with doubleValue, so returning 3 yields
            // 3.0.
            return ((Number) ((IFn) fn).invoke(this)).doubleValue();
        }
        throw new UnsupportedOperationException("getAsDouble (talvovel.impl.bytestream/-getAsDouble not defined?)");
    }

    public int getAsInt() {
        Object fn = getAsIntVar.isBound() ? getAsIntVar.get() : null;

        if (fn != null) {
            // A Long result outside the int range wraps when narrowed with intValue.
            return ((Number) ((IFn) fn).invoke(this)).intValue();
        }
        throw new UnsupportedOperationException("getAsInt (talvovel.impl.bytestream/-getAsInt not defined?)");
    }

    public long getAsLong() {
        Object fn = getAsLongVar.isBound() ? getAsLongVar.get() : null;

        if (fn != null) {
            return ((Number) ((IFn) fn).invoke(this)).longValue();
        }
        throw new UnsupportedOperationException("getAsLong (talvovel.impl.bytestream/-getAsLong not defined?)");
    }

    public boolean getAsBoolean() {
        Object fn = getAsBooleanVar.isBound() ? getAsBooleanVar.get() : null;

        if (fn != null) {
            // The result is cast to Boolean and unboxed, so nil fails here rather than reading as
            // false.
            return (Boolean) ((IFn) fn).invoke(this);
        }
        throw new UnsupportedOperationException("getAsBoolean (talvovel.impl.bytestream/-getAsBoolean not defined?)");
    }

    @Override
    public Object deref() {
        // Lets Clojure code read the stream with @ or deref, but only once -deref is bound.
        Object fn = derefVar.isBound() ? derefVar.get() : null;

        if (fn != null) {
            return ((IFn) fn).invoke(this);
        }
        throw new UnsupportedOperationException("deref (talvovel.impl.bytestream/-deref not defined?)");
    }

    public static void main(String[] args) {
        Object fn = mainVar.isBound() ? mainVar.get() : null;

        // applyTo spreads the argument sequence, so each command-line string reaches the function
        // as its own argument.
        if (fn != null) {
            ((IFn) fn).applyTo(RT.seq(args));
        }
        else {
            // The class can be run as an entry point only once the namespace defines -main.
            throw new UnsupportedOperationException("talvovel.impl.bytestream/-main not defined");
        }
    }
}
