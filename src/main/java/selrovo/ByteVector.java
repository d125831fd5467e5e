package selrovo;

// Growable output buffer for rewritten StackMap data.
class ByteVector
{
    private byte[] bytes = new byte[64];
    private int size;

    ByteVector() {}

    private void ensure(int extra)
    {
        if (size + extra > bytes.length) {
            bytes = java.util.Arrays.copyOf(bytes, Math.max(bytes.length * 2, size + extra));
        }
    }

    void putByte(int b)
    {
        ensure(1);
        bytes[size++] = (byte) b;
    }

    void putShort(int s)
    {
        ensure(2);
        bytes[size++] = (byte) (s >>> 8);
        bytes[size++] = (byte) s;
    }

    // a verification type: tag, plus a u2 for Object (7) and Uninitialized (8)
    void putType(int tag, int value)
    {
        putByte(tag);
        if (tag == 7 || tag == 8) {
            putShort(value);
        }
    }

    byte[] toByteArray()
    {
        return java.util.Arrays.copyOf(bytes, size);
    }
}
