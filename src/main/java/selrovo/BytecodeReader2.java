/*
 * Walks annotation bytes laid out as in a class file, held in data, and returns the offset just
 * past each structure it reads. readAnnotations reads one list at offset 0: a two-byte count
 * followed by annotations. readParameterAnnotations reads a one-byte parameter count at data[0]
 * and then one such list per parameter. Each step starts at the offset the previous one returned,
 * so reads must follow the byte order. Arrays and nested annotations recurse through
 * readMemberValue and readAnnotation.
 */
package selrovo;

class BytecodeReader2 {
    byte[] data;
    /**
     * Fixed when the class loads; each method XORs it with its own constants to get the key parts
     * it passes along.
     */
    private static final long KEY = CachedBitKey.create(-8819674694938098892L, 5515775010808515049L, null).derive(66263247465060L);

    BytecodeReader2(byte[] data) {
        this.data = data;
    }

    final void readParameterAnnotations() throws Exception {
        // data[0] is read unsigned, so 0 to 255 parameters, and the first list starts at offset 1.
        parameterList(data[0] & 0xff, 1);
    }

    final void readAnnotations() throws Exception {
        long key = KEY ^ 0x26a2e8b00b85L ^ 0x36273ddd0a94L;
        // Splits the key into its top 32 bits, bits 16 to 31 and bottom 16 bits; a key of
        // 0x0000000100020003 gives 1, 2 and 3, which readAnnotationList joins back together.
        readAnnotationList((int) (key >>> 32), (short) (int) (key << 32 >>> 48), (char) (int) (key << 48 >>> 48), 0);
    }

    int memberValuePair(int offset, int nameIndex) throws Exception {
        long key = KEY ^ 0x75504763b4d4L ^ 0x4441234c3402L;
        return readMemberValue(key >>> 16, (char) (int) (key << 48 >>> 48), offset);
    }

    final int readMemberValue(long keyHigh, char keyLow, int offset) throws Exception {
        // keyHigh carries the upper 48 bits and keyLow the lower 16, matching the split made in
        // arrayValue and memberValuePair.
        long key = (keyHigh << 16 | (long) keyLow << 48 >>> 48) ^ KEY ^ 0x49eb5e225fd9L;
        int visitKeyHigh = (int) (key >>> 32);
        int visitKeyMid = (int) (key << 32 >>> 48);
        int visitKeyLow = (int) (key << 48 >>> 48);
        Attribute2[] flags = AttributeRegistry.all();
        int tag = data[offset] & 0xff;
        if (flags == null) {
            if (tag == 'e') {
                // An enum value holds two two-byte indexes after the tag, so it takes 5 bytes.
                enumConstValue(offset, ByteUtil.readUnsignedShort(data, offset + 1), ByteUtil.readUnsignedShort(data, offset + 3));
                return offset + 5;
            }
            // The sign of keyHigh decides how tag 'c' is read: non-negative reads a class index (3
            // bytes in all), negative reads a nested annotation.
            if (keyHigh >= 0L) {
                if (tag == 'c') {
                    classInfoValue(offset, ByteUtil.readUnsignedShort(data, offset + 1));
                    return offset + 3;
                }
                if (tag == '@') {
                    return nestedAnnotation(offset + 1);
                }
            } else if (tag == 'c') {
                return nestedAnnotation(offset + 1);
            }
            if (tag == '[') {
                return arrayValue(offset + 3, ByteUtil.readUnsignedShort(data, offset + 1));
            }
        } else if (tag == 'e') {
            return arrayValue(offset + 3, ByteUtil.readUnsignedShort(data, offset + 1));
        }
        // Any tag not handled above is taken as one two-byte index, 3 bytes in all.
        constValue(visitKeyHigh, (char) visitKeyMid, tag, (char) visitKeyLow, ByteUtil.readUnsignedShort(data, offset + 1));
        return offset + 3;
    }

    final int readAnnotationList(int keyHigh, short keyMid, char keyLow, int offset) throws Exception {
        // Reverses the split in readAnnotations; the <<48>>>32 on keyMid drops its sign-extension
        // bits so that it fills only bits 16 to 31.
        long key = ((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ KEY ^ 0x3e8014ba8d59L;
        return annotationList((short) (int) (key >>> 48), (int) (key << 16 >>> 32), (short) (int) (key << 48 >>> 48), offset + 2, ByteUtil.readUnsignedShort(data, offset));
    }

    final int readMemberValuePair(int offset) throws Exception {
        return memberValuePair(offset + 2, ByteUtil.readUnsignedShort(data, offset));
    }

    final int readAnnotation(int offset) throws Exception {
        // Type index and pair count take 4 bytes. For example, at offset 10 with two
        // constant-valued pairs, the pairs start at 14 and take 5 bytes each, so the walk returns
        // 24.
        int typeIndex = ByteUtil.readUnsignedShort(data, offset);
        int pairCount = ByteUtil.readUnsignedShort(data, offset + 2);
        return annotationBody(offset + 4, typeIndex, pairCount);
    }

    int nestedAnnotation(int offset) throws Exception {
        return readAnnotation(offset);
    }

    int annotationBody(int offset, int typeIndex, int pairCount) throws Exception {
        for (int i = 0; i < pairCount; i++) {
            offset = readMemberValuePair(offset);
        }
        return offset;
    }

    int annotationList(short keyHigh, int keyMid, short keyLow, int offset, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            offset = readAnnotation(offset);
        }
        return offset;
    }

    int arrayValue(int offset, int count) throws Exception {
        long key = KEY ^ 0x45ba69d6dd94L ^ 0x74ab0df95d42L;
        long keyHigh = key >>> 16;
        int keyLow = (int) (key << 48 >>> 48);
        for (int i = 0; i < count; i++) {
            offset = readMemberValue(keyHigh, (char) keyLow, offset);
        }
        return offset;
    }

    /**
     * Hook for constant values; its body is empty, so the walk only moves the offset.
     * enumConstValue and classInfoValue are the same.
     */
    void constValue(int keyHigh, char keyMid, int tag, char keyLow, int valueIndex) throws Exception {
    }

    void enumConstValue(int offset, int typeIndex, int nameIndex) throws Exception {
    }

    void classInfoValue(int offset, int classIndex) throws Exception {
    }

    void parameterList(int count, int offset) throws Exception {
        long key = KEY ^ 0x3a143ef9828cL ^ 0x2a91eb94839dL;
        int keyHigh = (int) (key >>> 32);
        int keyMid = (int) (key << 32 >>> 48);
        int keyLow = (int) (key << 48 >>> 48);
        // Lists lie back to back, so each returned offset is where the next parameter's list
        // begins.
        for (int i = 0; i < count; i++) {
            offset = readAnnotationList(keyHigh, (short) keyMid, (char) keyLow, offset);
        }
    }
}
