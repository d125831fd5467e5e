/*
 * Models a constant-pool entry that holds a single index to a descriptor string. The index is read
 * as an unsigned short and written back after tag byte 16. Equality and hashing use only that
 * index, so entries can serve as keys in a deduplicating cache. collect and collectAll rewrite the
 * descriptor by renaming one class or by applying a class map, and store the result as a new pool
 * string; merge copies the entry into another pool.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

class MethodTypeInfo extends AbstractNode2 {

    public MethodTypeInfo(int descriptorIndex, int index) {
        super(index);
        this.descriptorIndex = descriptorIndex;
    }

    /**
     * Reads the index as an unsigned two-byte value, so it lies in 0 to 65535.
     */
    public MethodTypeInfo(DataInputStream in, int index) throws IOException {
        super(index);
        descriptorIndex = in.readUnsignedShort();
    }

    @Override
    public int hashCode() {
        // Hashing by the index alone matches equals, so two entries naming the same descriptor
        // index collide and compare equal.
        return descriptorIndex;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MethodTypeInfo)) {
            return false;
        } else {
            return ((MethodTypeInfo) obj).descriptorIndex == descriptorIndex;
        }
    }

    @Override
    public int getSize() {
        return TAG;
    }

    @Override
    public void collect(ConstantPool2 pool, String oldName, String newName, HashMap cache) {
        Attribute2[] flag = AttributeRegistry.getAttributes();

        String descriptor = pool.getUtf8(descriptorIndex);
        String newDescriptor = TypeUtil.replaceClassName(descriptor, oldName, newName);

        if(descriptor == newDescriptor || flag != null)
            return;

        // The entry is removed before its index changes and put back afterwards because its hash
        // is that index; mutating it in place would leave it filed under the old bucket, so
        // lookups would miss it.
        if (cache != null) {
            cache.remove(this);
            descriptorIndex = pool.addUtf8(newDescriptor);
            cache.put(this, this);
        } else {
            descriptorIndex = pool.addUtf8(newDescriptor);
        }
    }

    @Override
    public void collectAll(ConstantPool2 pool, Map classMap, HashMap cache) {

        Attribute2[] flag = AttributeRegistry.getAttributes();

        String descriptor = pool.getUtf8(descriptorIndex);
        String newDescriptor = TypeUtil.remapDescriptor(descriptor, classMap);

        if(descriptor == newDescriptor || flag != null)
            return;

        // Re-keys the cache the same way as collect, since the hash follows descriptorIndex.
        if (cache != null) {
            cache.remove(this);
            descriptorIndex = pool.addUtf8(newDescriptor);
            cache.put(this, this);
        } else {
            descriptorIndex = pool.addUtf8(newDescriptor);
        }
    }

    @Override
    public int merge(ConstantPool2 source, ConstantPool2 target, Map map) {
        // Reads the descriptor from the source pool, remaps its class names through map, adds the
        // string and a method-type entry to target, and returns the target's index for that entry.
        return target.addMethodType(target.addUtf8(TypeUtil.remapDescriptor(source.getUtf8(descriptorIndex), map)));
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Emits three bytes: the tag, then the index as a two-byte value.
        out.writeByte(TAG);
        out.writeShort(descriptorIndex);
    }

    @Override
    public void print(int k1, char k2, PrintWriter out, int k3) {
        // Prints the label followed by the raw index; the other parameters are ignored.
        out.print(label);
        out.println(descriptorIndex);
    }

    int descriptorIndex;
    private static final String label;
    static final int TAG = 16;
    static {
        // Decodes the label text: each char is XORed with 51 and a key cycling over 7 values
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;

        do {
            int key;
            switch (index % 7) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 104;
                    break;
                case 4:
                    key = 62;
                    break;
                case 5:
                    key = 27;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (51 ^ key));
            index++;
        } while (index < length);

        // Interning shares one instance of the label text.
        label = (new String(chars)).intern();
    }
}
