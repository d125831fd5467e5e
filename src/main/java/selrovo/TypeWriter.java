/*
 * Copies StackMap data into newData at the same byte positions and moves the class index of each
 * object type (tag 7) into newPool through pool.copyConstant, which also receives classMap.
 * writeTriple, or process, must run first to fill newData; only then does copyWith wrap newData
 * and newPool in a new CodeAttribute. Until then newData holds only zeros.
 */
package selrovo;

import java.util.Map;

class TypeWriter
        extends ByteCodeWriter
{
    private static final long KEY_SEED =
            CachedBitKey.create(6642946662937875701L, -7222300524119269604L, null).mix(96926889124967L);

    byte[] newData;
    ConstantPool2 pool;
    ConstantPool2 newPool;
    Map        classMap;

    TypeWriter(CodeAttribute codeAttribute, ConstantPool2 newPool, Map classMap)
    {
        super((char) (int) ((KEY_SEED ^ 0xa1b2218aaddL ^ 0x7b23ef901c3bL) >>> 48),
              (short) (int) ((KEY_SEED ^ 0xa1b2218aaddL ^ 0x7b23ef901c3bL) << 16 >>> 48),
              (int) ((KEY_SEED ^ 0xa1b2218aaddL ^ 0x7b23ef901c3bL) << 32 >>> 32),
              codeAttribute);

        this.pool = codeAttribute.getConstantPool();
        // Every entry keeps its size, so newData has the same length as data and each write reuses
        // the input position.
        newData = new byte[data.length];
        this.newPool = newPool;
        this.classMap = classMap;
    }

    @Override
    public void process(byte k1, int k2, int k3) {
        // the leading short is copied unchanged; the last argument keeps its low 24 bits
        ByteUtil.writeShort(ByteUtil.readUnsignedShort(data, 0), newData, 0);
        super.process(k1, k2, k3 & 0xFFFFFF);
    }

    @Override
    public int processOffset(int pos, int offset, int count, short k1, int k2, int k3) {
        // The offset sits four bytes before pos, and a list's count two bytes before it, matching
        // where they were read.
        ByteUtil.writeShort(offset, newData, pos - 4);
        return super.processOffset(pos, offset, count, k1, k2, k3 & 0xFFFF);
    }

    @Override
    public int processTypeList(int pos, int offset, int count, boolean locals) {
        ByteUtil.writeShort(count, newData, pos - 2);
        return super.processTypeList(pos, offset, count, locals);
    }

    @Override
    public void processByte(int pos, byte tag) {
        newData[pos] = tag;
    }

    @Override
    public void processObjectType(int pos, int classIndex) {
        newData[pos] = 7;
        // copyConstant returns the constant's index in newPool, and that index replaces the old
        // operand after the tag byte.
        ByteUtil.writeShort(pool.copyConstant(classIndex, newPool, classMap), newData, pos + 1);
    }

    @Override
    public void processUninitializedType(int pos, int newOffset) {
        newData[pos] = 8;
        ByteUtil.writeShort(newOffset, newData, pos + 1);
    }

    public CodeAttribute copyWith(int k1, int k2, char k3) {
        // The arguments are packed as in TracingWriter.printInfo. The upper 56 bits are passed as
        // one value and the low byte as the last argument.
        long packed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ KEY_SEED ^ 0x69d77a60c273L;
        return new CodeAttribute(newPool, packed >>> 8, newData, (byte) (int) (packed << 56 >>> 56));
    }

    // copies every entry into newData, mapping class indexes to the new pool; the arguments only carry keys
    void writeTriple(byte k1, int k2, int k3)
    {
        process(k1, k2, k3);
    }
}
