/*
 * Rewrites invoke instructions that refer to one member so they point at a replacement method. It
 * stores the original owner, the mapped name and descriptor, and the new owner and name taken from
 * two MethodWriter objects. resolve checks the instruction at a bytecode index and the owner that
 * the pool reports, and matchesOwner decides whether that owner counts as the same type.
 * emitReference then builds a methodref or interface methodref once per target pool and writes its
 * index into the instruction. invalidate must be called with the current pool so a cached index
 * from another pool is not reused.
 */
package selrovo;

public class MemberReference extends BaseVisitor {
    protected String typeName;
    protected String ownerClass;
    protected String memberName;
    protected String descriptor;
    protected String lookupKey;
    protected boolean isInterface;
    protected int cachedIndex;
    /**
     * Pool that cachedIndex belongs to; cachedIndex equal to 0 means no constant has been built
     * yet.
     */
    protected ConstantPool2 cachedContext;
    private static final long SEED = CachedBitKey.create(
        -7585360685167991515L,
        6195533118885236457L,
        null).mix(247276528072911L);

    /**
     * Derives every key part from keyBits and keyLow, delegates to the main constructor, then
     * replaces typeName with the original method's owner name.
     */
    public MemberReference(long keyBits, char keyLow, BaseVisitor next, MethodWriter origMethod, MethodWriter newMethod) {
        this(
            (int)(((keyBits << 16 | (long)keyLow << 48 >>> 48) ^ SEED ^ 0x556e0ae47d3cL) >>> 32),
            next,
            origMethod.getMappedName(
                (int)(((keyBits << 16 | (long)keyLow << 48 >>> 48) ^ SEED ^ 0x71998d6d3696L) >>> 32),
                (byte)(int)(((keyBits << 16 | (long)keyLow << 48 >>> 48) ^ SEED ^ 0x71998d6d3696L) << 32 >>> 56),
                (int)(((keyBits << 16 | (long)keyLow << 48 >>> 48) ^ SEED ^ 0x71998d6d3696L) << 40 >>> 40)),
            (short)(int)(((keyBits << 16 | (long)keyLow << 48 >>> 48) ^ SEED ^ 0x556e0ae47d3cL) << 32 >>> 48),
            newMethod,
            (int)(((keyBits << 16 | (long)keyLow << 48 >>> 48) ^ SEED ^ 0x556e0ae47d3cL) << 48 >>> 48));
        typeName = origMethod.getOwner().getName2();
    }

    /**
     * Sets descriptor and typeName to the new method's owner name, memberName to its descriptor
     * and lookupKey to its mapped name.
     */
    public MemberReference(
            int keyHigh,
            BaseVisitor next,
            String methodName,
            short keyMid,
            MethodWriter newMethod,
            int keyLow) {
        super(next);

        long key = (((long)keyHigh << 32 | (long)keyMid << 48 >>> 32 | (long)keyLow << 48 >>> 48) ^ SEED) ^ 0x7607d912b331L;
        int nameKey = (int)(key >>> 32);
        int nameFlag = (int)((key << 32) >>> 56);
        int nameTail = (int)((key << 40) >>> 40);

        this.ownerClass  = methodName;
        this.memberName     = newMethod.getMethodInfo().getDescriptor();
        this.typeName = this.descriptor  = newMethod.getOwner().getName2();
        this.lookupKey = newMethod.getMappedName(nameKey, (byte)nameFlag, nameTail);
        this.cachedContext  = null;
        this.isInterface = FlagUtil.hasFlag(newMethod.getAccess());
    }

    @Override
    public void invalidate(ConstantPool2 pool, CodeAttribute2 codeAttribute) {
        // Keeps the cached index only when the same pool is passed again.
        if (this.cachedContext != pool) {
            this.cachedIndex = 0;
        }
    }

    /**
     * Returns bytecodeIndex unchanged when the instruction is not a matching invoke, the pool
     * reports no owner, or the owner does not match; with non-positive keys it returns the opcode,
     * constant index or match flag instead.
     */
    @Override
    public int resolve(
            long keyBits,
            TypeInfo owner,
            int bytecodeIndex,
            CodeWriter2 codeWriter,
            ConstantPool2 targetPool,
            short keyLow)
            throws AttributeRegistry {
        long key = keyBits << 16 | (long)keyLow << 48 >>> 48;
        int emitHigh = (int)(((key ^ 0x2f2f4cabb980L) >>> 48));
        int emitMid = (int)(((key ^ 0x2f2f4cabb980L) << 16) >>> 32);
        int emitLow = (int)(((key ^ 0x2f2f4cabb980L) << 48) >>> 48);
        long ownerKey = key ^ 0x11a31586e16aL;
        int ownerFlag = (int)(ownerKey >>> 48);
        long ownerBits = ownerKey << 16 >>> 16;

        // 182-185: invokevirtual, invokespecial, invokestatic, invokeinterface
        int opcode = codeWriter.getByte(bytecodeIndex);
        // With keyLow positive, opcodes 182, 183, 184 and 185 pass through; with keyLow negative,
        // 183 is handled like the others and so is rejected.
        if (opcode != 185 && (keyLow < 0 || opcode != 183)) {
            if (keyLow <= 0) {
                return opcode;
            }
            if (opcode != 184 && opcode != 182) {
                return bytecodeIndex;
            }
        }
        // The constant index is the two-byte operand just after the opcode.
        int constantIndex = codeWriter.getShort(bytecodeIndex + 1);
        if (keyLow <= 0) {
            return constantIndex;
        }
        String ownerName = targetPool.findMemberOwner(ownerClass, memberName, constantIndex);
        if (ownerName == null) {
            return bytecodeIndex;
        }
        // Compares the reported owner with the stored type name, loading types through the owner's
        // ClassHolder when the names differ.
        boolean matches = matchesOwner((short)ownerFlag, ownerName, owner.getContext(), ownerBits);
        if (keyBits <= 0L) {
            return matches ? 1 : 0;
        }
        if (!matches) {
            return bytecodeIndex;
        }
        return this.emitReference(
            (char)emitHigh,
            opcode,
            bytecodeIndex,
            emitMid,
            codeWriter,
            targetPool.getDescriptorIndex(targetPool.getNameAndTypeIndex(constantIndex)),
            emitLow,
            targetPool);
    }

    /**
     * Accepts the owner if its name equals typeName. Otherwise it loads both types and requires
     * sameAs to hold, and then, when the member lookup succeeds, requires that the member's
     * declaring type be named typeName.
     */
    private boolean matchesOwner(short keyHigh, String ownerName, ClassHolder classHolder, long keyLow) {
        long key = ((long)keyHigh << 48 | keyLow << 16 >>> 16) ^ SEED;
        int findHigh = (int)(((key ^ 0x538aa3e67a45L) >>> 48));
        int findMid = (int)(((key ^ 0x538aa3e67a45L) << 16) >>> 48);
        int findLow = (int)(((key ^ 0x538aa3e67a45L) << 32) >>> 32);
        long sameKey = key ^ 0x31a0c2eea0e1L;
        int sameHigh = (int)(sameKey >>> 32);
        int sameMid = (int)((sameKey << 32) >>> 48);
        int sameLow = (int)((sameKey << 48) >>> 48);
        if (typeName.equals(ownerName)) return true;
        try {
            TypeInfo ownerInfo = classHolder.loadType(ownerName);
            TypeInfo superInfo = classHolder.loadType(typeName);
            if (!ownerInfo.sameAs(sameHigh, superInfo, (short)sameMid, sameLow)) return false;
            try {
                String declaringName = ownerInfo.findField(ownerClass, (char)findHigh, (short)findMid, memberName, findLow).getOwner().getName2();
                return declaringName.equals(typeName);
            } catch (LoaderException e) {}
            // When the member lookup fails, the sameAs result alone decides the match.
            return true;
        } catch (LoaderException e) {
            return false;
        }
    }

    /**
     * Emit the correct methodref or interface methodref index based on context.
     */
    protected int emitReference(
        char keyHigh,
        int opcode,
        int index,
        int keyMid,
        CodeWriter2 codeWriter,
        int typeIndex,
        int keyLow,
        ConstantPool2 targetPool)
        throws AttributeRegistry {
        // opcode is the invoke instruction at index; its two-byte operand is replaced by the cached reference

        int[] slots = BaseVisitor.lookupSlots();
        // When lookupSlots returns an array, only the cached index is returned and the code is not
        // touched.
        if (slots != null) {
            return cachedIndex;
        }
        // Builds the NameAndType and Class entries once; later calls against the same pool reuse
        // cachedIndex.
        if (cachedIndex == 0) {
            int nameIdx = targetPool.addNameAndType(targetPool.addUtf8(lookupKey), typeIndex);
            int typeIdx = targetPool.addClass(descriptor);

            if (opcode == 185) {
                this.cachedIndex = targetPool.addInterfaceMethodref(typeIdx, nameIdx);
            } else {
                // For an interface target called with opcode 182, the opcode byte is changed to
                // 183 before a plain methodref is added.
                if (isInterface && opcode == 182) {
                    codeWriter.putByte(183, index);
                }
                this.cachedIndex = targetPool.addMethodref(typeIdx, nameIdx);
            }

            // Records the pool so invalidate can tell whether cachedIndex still applies.
            this.cachedContext = targetPool;
        }

        // Overwrites the operand bytes; for an invoke at index 10 that is bytes 11 and 12.
        codeWriter.putShort(cachedIndex, index + 1);

        return index;
    }
}
