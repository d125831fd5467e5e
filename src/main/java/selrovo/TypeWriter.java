package selrovo;

import java.util.Map;

class TypeWriter
        extends ByteCodeWriter
{
    private static final long KEY_SEED =
            CachedBitKey.create(6642946662937875701L, -7222300524119269604L, null).mix(96926889124967L);

    byte[] code;
    ConstantPool2 symbolTable;
    ConstantPool2 constantPool;
    Map        references;

    TypeWriter(CodeAttribute codeAttribute, ConstantPool2 type, Map references)
    {
        super((char) (int) ((KEY_SEED ^ 0xa1b2218aaddL ^ 0x7b23ef901c3bL) >>> 48),
              (short) (int) ((KEY_SEED ^ 0xa1b2218aaddL ^ 0x7b23ef901c3bL) << 16 >>> 48),
              (int) ((KEY_SEED ^ 0xa1b2218aaddL ^ 0x7b23ef901c3bL) << 32 >>> 32),
              codeAttribute);

        this.symbolTable = codeAttribute.getConstantPool();
        code = new byte[data.length];
        this.constantPool = type;
        this.references = references;
    }

    @Override
    public void process(byte opcode, int pos, int operand) {
        // the leading short is copied unchanged; the last argument keeps its low 24 bits
        ByteUtil.writeShort(ByteUtil.readUnsignedShort(data, 0), code, 0);
        super.process(opcode, pos, operand & 0xFFFFFF);
    }

    @Override
    public int processOffset(int pos, int count, int offset, short instruction, int start, int length) {
        ByteUtil.writeShort(count, code, pos - 4);
        return super.processOffset(pos, count, offset, instruction, start, length & 0xFFFF);
    }

    @Override
    public int processTypeList(int pos, int count, int offset, boolean value) {
        ByteUtil.writeShort(offset, code, pos - 2);
        return super.processTypeList(pos, count, offset, value);
    }

    @Override
    public void processByte(int pos, byte b) {
        code[pos] = b;
    }

    @Override
    public void processObjectType(int pos, int ref) {
        code[pos] = 7;
        ByteUtil.writeShort(symbolTable.copyConstant(ref, constantPool, references), code, pos + 1);
    }

    @Override
    public void processUninitializedType(int pos, int value) {
        code[pos] = 8;
        ByteUtil.writeShort(value, code, pos + 1);
    }

    public CodeAttribute copyWith(int hi, int mid, char lo) {
        long packed = ((long) hi << 32 | (long) mid << 48 >>> 32 | (long) lo << 48 >>> 48) ^ KEY_SEED ^ 0x69d77a60c273L;
        return new CodeAttribute(constantPool, packed >>> 8, code, (byte) (int) (packed << 56 >>> 56));
    }

    // copies every entry into code, mapping class indexes to the new pool; the arguments only carry keys
    void writeTriple(byte k1, int k2, int k3)
    {
        process(k1, k2, k3);
    }
}
