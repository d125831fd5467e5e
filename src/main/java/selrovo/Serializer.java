package selrovo;

import java.util.Map;

// Copies StackMapTable data into another constant pool: each Object verification type's class entry is copied,
// renamed through the class map.
class Serializer extends InstructionVisitor
{
    final ConstantPool2 source;
    final ConstantPool2 target;
    final Map classNames;

    Serializer(ConstantPool2 source, byte[] info, ConstantPool2 target, Map classNames)
    {
        super(info.clone());
        this.source = source;
        this.target = target;
        this.classNames = classNames;
    }

    byte[] toBytes() throws AttributeRegistry
    {
        decode(0L, (short) 0);
        return data;
    }

    @Override
    void visitType(int pos, int tag)
    {
        if (tag == 7) {
            int index = ByteUtil.readUnsignedShort(data, pos + 1);
            ByteUtil.writeShort(source.copyEntry(index, target, classNames), data, pos + 1);
        }
    }
}
