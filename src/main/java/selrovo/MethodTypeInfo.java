package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

class MethodTypeInfo extends AbstractNode2 {

    public MethodTypeInfo(int i, int classFieldIndex) {
        super(classFieldIndex);
        descriptorIndex = i;
    }

    public MethodTypeInfo(DataInputStream datainputstream, int classFieldIndex) throws IOException {
        super(classFieldIndex);
        descriptorIndex = datainputstream.readUnsignedShort();
    }

    @Override
    public int hashCode() {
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
        return 16;
    }

    @Override
    public void collect(ConstantPool2 constantpool2, String s, String s1, HashMap hashmap) {
        Attribute2[] attrLst = AttributeRegistry.getAttributes();

        String descriptor = constantpool2.getUtf8(descriptorIndex);
        String s2 = TypeUtil.replaceClassName(descriptor, s, s1);

        if(descriptor == s2 || attrLst != null)
            return;

        if (hashmap != null) {
            hashmap.remove(this);
            descriptorIndex = constantpool2.addUtf8(s2);
            hashmap.put(this, this);
        } else {
            descriptorIndex = constantpool2.addUtf8(s2);
        }
    }

    @Override
    public void collectAll(ConstantPool2 constantpool2, Map map, HashMap hashmap) {

        Attribute2[] attrLst = AttributeRegistry.getAttributes();

        String descriptor = constantpool2.getUtf8(descriptorIndex);
        String remapped = TypeUtil.remapDescriptor(descriptor, map);

        if(descriptor == remapped || attrLst != null)
            return;

        if (hashmap != null) {
            hashmap.remove(this);
            descriptorIndex = constantpool2.addUtf8(remapped);
            hashmap.put(this, this);
        } else {
            descriptorIndex = constantpool2.addUtf8(remapped);
        }
    }

    @Override
    public int merge(ConstantPool2 constantpool2, ConstantPool2 constantpool2_1, Map map) {
        return constantpool2_1.addMethodType(constantpool2_1.addUtf8(TypeUtil.remapDescriptor(constantpool2.getUtf8(descriptorIndex), map)));
    }

    @Override
    public void write(DataOutputStream dataoutputstream) throws IOException {
        dataoutputstream.writeByte(TAG);
        dataoutputstream.writeShort(descriptorIndex);
    }

    @Override
    public void print(int u, char c, PrintWriter printwriter, int i) {
        printwriter.print(label);
        printwriter.println(descriptorIndex);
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

        label = (new String(chars)).intern();
    }
}
