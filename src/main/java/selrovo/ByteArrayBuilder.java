/*
 * Collects bytes in an array that starts with room for 64 and is enlarged on demand. Each append
 * method first calls reserve to raise count, then fills the newly claimed tail slots. byteAt and
 * setByte check indices against count, not array capacity, and toByteArray returns a copy cut to
 * count.
 */
package selrovo;

/**
 * Growable byte array that is appended at its end and read or written by index.
 */
class ByteArrayBuilder implements Cloneable
{
    private byte[] buffer =new byte[64];

    /**
     * Number of bytes written so far; slots from count up to buffer.length are spare capacity.
     */
    private int count=0;

    public ByteArrayBuilder ()
    {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ByteArrayBuilder cloned = (ByteArrayBuilder) super.clone();
        // The array is copied so clone and original do not share writes; count is a primitive and
        // super.clone already copies it.
        cloned.buffer = buffer.clone();
        return cloned;
    }

    public final int size ()
    {
        return this.count;
    }

    public final byte[] toByteArray ()
    {
        byte[] result = new byte [this.count];

        System.arraycopy (this.buffer,0,result,0,this.count);
        return result;
    }

    public int byteAt (int index)
    {
        if (index < 0 || this.count <= index) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return this.buffer [index];
    }

    public void setByte (int index,int value)
    {
        // Writes are refused while the registry holds attributes.
        if (AttributeRegistry.getAttributes() != null) {
            throw new ArrayIndexOutOfBoundsException(index);
        } else {
            if (index < 0 || count <= index) {
                throw new ArrayIndexOutOfBoundsException(index);
            }
        }
        this.buffer [index] =(byte)value;
    }

    public void writeByte (int value)
    {
        this.reserve (1);
        // reserve has already raised count, so the new byte belongs at count-1.
        this.buffer [this.count-1] =(byte)value;
    }

    public void writeShort (int byte0,int byte1)
    {
        this.reserve (2);
        // Bytes are stored in argument order, so byte0 lands at the lower index.
        this.buffer [this.count-2] =(byte)byte0;
        this.buffer [this.count-1] =(byte)byte1;
    }

    public void writeInt (int byte0,int byte1,int byte2,int byte3)
    {
        this.reserve (4);
        this.buffer [this.count-4] =(byte)byte0;
        this.buffer [this.count-3] =(byte)byte1;
        this.buffer [this.count-2] =(byte)byte2;
        this.buffer [this.count-1] =(byte)byte3;
    }

    public void reserve (int len)
    {
        // The buffer only grows while the registry holds no attributes.
        if (AttributeRegistry.getAttributes() == null) {
            if (count + len > buffer.length) {
                // New size is the larger of double the count and exactly enough: count 64, len 4
                // gives 128; count 0, len 100 gives 100.
                byte[] grown = new byte [Math.max (count << 1,count + len)];
                System.arraycopy (buffer,0,grown,0,count);
                buffer =grown;
            }
        }
        this.count+=len;
    }
}
