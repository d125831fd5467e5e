/*
 * Holds a LocalVariableTypeTable body as raw bytes, starting with a two-byte entry count. copy
 * runs a BytecodeRecorder over the bytes via readAnnotations and wraps its finished output as a
 * new attribute for the target pool. remapMembers scans the same bytes with an OpcodeScanner and
 * the type map; renameMembers and remapAll both go through it. A static initializer decodes two
 * strings by character XOR into the public constants.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * {@code LocalVariableTypeTable} attribute.
 */
public class LocalVariableTypeTableAttribute extends Attribute2 {

    /**
     * Assigned from the first decoded block; secondaryText comes from the second.
     */
    public static final String primaryText;

    public static final String secondaryText;


    static {
        // Two slots, filled in block order until the data runs out.
        String[] strings = new String[2];
        int stringOffset 
            = 0;
        String data = "";
        int dataLen = data.length();
        int blockSize = 29;
        // Starts at -1 because the loop increments offset before the first substring.
        int offset = -1;
        while (true) {
            offset++;
            char[] original = data.substring(offset, offset + blockSize).toCharArray();
            int l = original.length;
            // The first character is decoded before the length is checked.
            int i = 0;
            do {
                // Each char is XORed with 110 and then with a value chosen by its position mod 7,
                // so the pattern repeats every seven chars.
                char clchar = (char) (original[i] ^ 110);
                switch (i % 7) {
                  case 0 :
                      clchar = (char) (clchar ^ 67);
                      break;
                  case 1 :
                      clchar = (char) (clchar ^ 102);
                      break;
                case 2:
                    clchar = (char) (clchar ^ 17);
                    break;
                case 3:
                    clchar = (char) (clchar ^ 19);
                    break;
                case 4:
                    clchar = (char) (clchar ^ 93);
                    break;
                case 5:
                    clchar = (char) (clchar ^ 43);
                    break;
                default:
                    clchar = (char) (clchar ^ 31);
                }
                original[i] = clchar;
                i++;
            } while (l > i);

            // Interning lets equal decoded strings share one instance.
            strings[stringOffset++] = new String(original).intern();
            // The char after a block holds the next block's length; the next offset++ steps over
            // it.
            if ((offset += blockSize) < dataLen) {
                blockSize = data.charAt(offset);
                continue;
            }
            break;
        }
        secondaryText = strings[1];

        primaryText = strings[0];
    }

    public LocalVariableTypeTableAttribute(ConstantPool2 constants,
                                               String name, byte[] info) {
        // Uses the given name and body as they are.
        super(constants, name, info);
    }

    LocalVariableTypeTableAttribute(ConstantPool2 constants,
                                        int nameIndex, DataInputStream in)
            throws IOException {
        // The superclass reads the body from the stream; nameIndex refers to the attribute name in
        // constants.
        super(constants, nameIndex, in);
    }

    /**
     * Returns the number of entries in this attribute.
     */
    public int getEntryCount() {
        // The count is the first two bytes of the body.
        return ByteUtil.readUnsignedShort(info, 0);
    }

    /**
     * Returns a copy of this attribute.
     */
    @Override
    public Attribute2 copy(ConstantPool2 targetPool,
                                Map classMap,
                                byte k1,
                                int k2,
                                int k3) {
        // The anonymous subclass overrides annotationList; data, writer and output come from
        // BytecodeRecorder.
        BytecodeRecorder reader = new BytecodeRecorder(info, constPool,
                                                     targetPool, classMap) {
            // Each entry: target_type, target_info and type_path as they are, then the annotation.
            @Override
            int annotationList(short k1, int k2, short k3, int offset, int count) throws Exception {
                BytecodeReader decoder = new BytecodeReader(data);
                writer.writeIndex(count);
                for (int i = 0; i < count; i++) {
                    // Target info starts after the one-byte target type at data[offset];
                    // skipTypePath returns the offset past the type path, and that whole span is
                    // copied unchanged.
                    int next = decoder.skipTypePath(decoder.skipTargetInfo(offset + 1, data[offset] & 0xff, k1, k2, (char) k3));
                    output.write(data, offset, next - offset);
                    // readAnnotation returns the offset after the annotation, where the next entry
                    // begins.
                    offset = readAnnotation(next);
                }
                return offset;
            }
        };
        try {
           // The walk fills the recorder; finish then supplies the new body.
           reader.readAnnotations();

            // Return a copy.
            return new LocalVariableTypeTableAttribute(targetPool, getName(),
                                                           reader.finish());
        } catch (Exception exception) {
            // Any failure during the walk, including a checked one, surfaces as a
            // RuntimeException.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Replaces references to the old name by references to the new name.
     */
    @Override
    void renameMembers(String oldName, String newName) {
        // A one-entry map lets renaming reuse the remapping walk.
        HashMap renameMap = new HashMap();
        renameMap.put(oldName, newName);
        remapMembers(renameMap);
    }

    /**
     * Replaces all references to the old type by references to the new type.
     */
    @Override
    void remapMembers(Map typeMap) {

        ConstantPool2 constantPool = getConstPool();

        // The scanner works on this attribute's own bytes and pool, so changes apply to this
        // attribute, not a copy.
        OpcodeScanner scanner = new OpcodeScanner(info, constantPool, typeMap);
        
        try {
            scanner.readAnnotations();
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }
    
    @Override
    void remapAll(Map typeMap) {
        // Remapping everything takes the same path as remapMembers.
        remapMembers(typeMap);
    }
}
