/*
 * Inserts a call to a static hook method in front of a method's code. emitReference resolves the
 * hook's method reference in the target pool once, then lets computeFrames build two byte
 * sequences: one that stores the receiver and arguments into fresh locals above the method's own,
 * and one that loads them back. emitCall writes the stores, the loads, an invokestatic of the hook
 * and the loads once more. invalidate must be called for each new code attribute, since it reads
 * maxLocals and drops the prebuilt sequences. A non-null state from BaseVisitor.getState() skips
 * both lazy steps.
 */
package selrovo;

public class MethodFrameWriter extends MemberReference {
    /**
     * Parameter types of the wrapped method, taken from the MethodWriter in the constructor.
     */
    protected TypeInfo[] paramTypes;
    /**
     * Number of local slots the saved values take above maxLocals, counting the slot at maxLocals
     * itself.
     */
    protected int stackSize;
    /**
     * First local slot free for saved values, read from the current code attribute.
     */
    protected int maxLocals;
    /**
     * Prebuilt store instructions; null means computeFrames has not run for the current code
     * attribute.
     */
    protected byte[] storeCode;
    protected byte[] loadCode;
    private static final long seed = CachedBitKey.create(-417906003812115055L, -7725451481841978302L, null).mix(198708835577274L);

    public MethodFrameWriter(BaseVisitor next, MethodWriter method, MethodWriter hook) throws LoaderException {
        // Both super arguments come from one seed-derived value: its top 48 bits and its low 16
        // bits.
        super((seed ^ 0x2efdafef1055L ^ 0x7f2d32348d84L) >>> 16, (char) ((seed ^ 0x2efdafef1055L ^ 0x7f2d32348d84L) << 48 >>> 48), next, method, hook);
        this.memberName = method.getMethodInfo().getDescriptor();
        this.paramTypes = method.getParameterTypes();
        this.stackSize = 0;
        this.maxLocals = 0;
        this.loadCode = null;
        this.storeCode = null;
    }

    @Override
    public void invalidate(ConstantPool2 pool, CodeAttribute2 codeAttribute) {
        // The new code attribute can have a different maxLocals, so the slot layout and both
        // sequences must be rebuilt.
        super.invalidate(pool, codeAttribute);
        this.stackSize = 0;
        this.maxLocals = codeAttribute.getMaxLocals();
        this.loadCode = null;
        this.storeCode = null;
    }

    @Override
    protected int emitReference(char keyHigh, int opcode, int index, int keyMid, CodeWriter2 codeWriter, int typeIndex, int keyLow, ConstantPool2 targetPool) throws AttributeRegistry {
        try {
            // keyHigh fills the top 16 bits, keyMid bits 16 to 47 and keyLow the low 16 bits
            // before the XOR.
            long key = ((long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ 0x62c547427a54L;
            int descHigh = (int) (key >>> 32);
            int descMid = (int) (key << 32 >>> 48);
            int descLow = (int) (key << 48 >>> 48);
            // A non-null state skips reference resolution and frame building, and emitCall uses
            // whatever is already cached.
            int[] flags = BaseVisitor.getState();
            MethodFrameWriter writer;
            resolved: {
                cached: {
                    try {
                        if (false) {
                            throw (AttributeRegistry) null;
                        }
                        writer = this;
                        if (flags != null) {
                            break resolved;
                        }
                        if (writer.cachedIndex != 0) {
                            break cached;
                        }
                    } catch (AttributeRegistry caught) {
                        throw passThrough(caught);
                    }
                    // the method reference is resolved once per constant pool
                    String parameterDescriptor = TypeUtil.toParameterDescriptor(this.paramTypes) + 'V';
                    // The hook descriptor pairs the method's parameter part with V, a void return.
                    String hookDescriptor = TypeUtil.buildDescriptor(this.typeName, descHigh, parameterDescriptor, descMid, descLow);
                    int nameIndex = targetPool.addNameAndType(this.lookupKey, hookDescriptor);
                    // A nonzero cachedIndex marks the reference as resolved; cachedContext records
                    // the pool it belongs to.
                    this.cachedIndex = targetPool.addMethodRef(targetPool.addClass(this.descriptor), nameIndex);
                    this.cachedContext = targetPool;
                }
                writer = this;
            }
            framed: {
                stored: {
                    AttributeRegistry failure;
                    try {
                        if (false) {
                            throw (AttributeRegistry) null;
                        }
                        if (flags != null) {
                            break framed;
                        }
                        if (writer.storeCode != null) {
                            break stored;
                        }
                    } catch (AttributeRegistry caught) {
                        try {
                            throw passThrough(caught);
                        } catch (AttributeRegistry inner) {
                            failure = inner;
                            throw passThrough(failure);
                        }
                    }
                    try {
                        if (false) {
                            throw (AttributeRegistry) null;
                        }
                        // Fills storeCode and loadCode, so later calls for this code attribute
                        // skip this step.
                        computeFrames(this.paramTypes, targetPool);
                        break stored;
                    } catch (AttributeRegistry caught) {
                        failure = caught;
                    }
                    throw passThrough(failure);
                }
                writer = this;
            }
            // Returns whatever finish reports for the written sequence.
            return writer.emitCall(index, codeWriter);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    protected int emitCall(int pos, CodeWriter2 code) throws AttributeRegistry {
        long key = seed ^ 0x6bca8c2f2e6bL ^ 0x54c89ce47aafL;
        int finishHigh = (int) (key >>> 32);
        int finishMid = (int) (key << 32 >>> 48);
        int finishLow = (int) (key << 48 >>> 48);
        code.begin(pos);
        code.append(this.storeCode);
        code.append(this.loadCode);
        // Three bytes: one opcode and a two-byte constant-pool index.
        int invokeAt = code.reserve(3);
        // 184 is the invokestatic opcode, followed by the method reference index
        code.putByte(184, invokeAt);
        code.putShort(this.cachedIndex, invokeAt + 1);
        // The loads are written again after the call, so the saved values are pushed once more
        // once the hook returns.
        code.append(this.loadCode);
        return code.finish(finishHigh, (char) finishMid, (char) finishLow);
    }

    @Override
    public int getStackSize() {
        return this.stackSize;
    }

    /** The saved receiver and arguments take getStackSize() locals above the method's own and no extra stack. */
    @Override
    public int getSize() {
        return getStackSize();
    }

    @Override
    public int getLength() {
        return 0;
    }

    /**
     * Lays out saved values from maxLocals upward and records the byte sequences. With state null,
     * a null params array counts as zero parameters; with state non-null, params.length is read
     * directly.
     */
    protected void computeFrames(TypeInfo[] params, ConstantPool2 pool) {
        try {
            long key = seed ^ 0x4b2c20dd2610L ^ 0x155f905a9fd7L;
            int recurseHigh = (int) (key >>> 48);
            int recurseMid = (int) (key << 16 >>> 32);
            int recurseLow = (int) (key << 48 >>> 48);
            CodeWriter storeWriter = new CodeWriter(pool, 0, 0);
            CodeWriter loadWriter = new CodeWriter(pool, 0, 0);
            int[] flags = BaseVisitor.getState();
            // The slot at maxLocals is the first one the method's own code does not use.
            int baseSlot = this.maxLocals;
            int[] state = flags;
            int paramCount;
            counted: {
                TypeInfo[] types;
                present: {
                    known: {
                        DecodeException failure;
                        try {
                            types = params;
                            if (state != null) {
                                break present;
                            }
                            if (types != null) {
                                break known;
                            }
                        } catch (DecodeException caught) {
                            try {
                                throw passThrough(caught);
                            } catch (DecodeException inner) {
                                failure = inner;
                                throw passThrough(failure);
                            }
                        }
                        try {
                            paramCount = 0;
                            break counted;
                        } catch (DecodeException caught) {
                            failure = caught;
                        }
                        throw passThrough(failure);
                    }
                    types = params;
                }
                paramCount = types.length;
            }
            int typeCount = paramCount;
            try {
                loadWriter.setLocalBase(baseSlot);
                // Parameters start one slot above baseSlot; baseSlot itself is filled by
                // storeLocal below, after the parameter stores.
                computeRecursive(storeWriter, (short) recurseHigh, loadWriter, 0, typeCount, params, baseSlot + 1, recurseMid, recurseLow);
                storeWriter.storeLocal(baseSlot);
                this.storeCode = storeWriter.toByteArray();
                this.loadCode = loadWriter.toByteArray();
                // Setting a non-null state sends later calls in emitReference and computeFrames
                // down their non-null branches.
                if (Attribute2.isEnabled()) {
                    BaseVisitor.setState(new int[4]);
                }
                return;
            } catch (DecodeException e) {
                throw passThrough(e);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Recursing before writing the store makes loads come out in parameter order and stores in
     * reverse, matching an operand stack with the last argument on top. Example: maxLocals 3 and
     * params int, long start at slot 4; if writeLoad returns 1 then 2, the base call sees slot 7
     * and sets stackSize to 4.
     */
    private void computeRecursive(CodeWriter storeWriter, short k1, CodeWriter loadWriter, int index, int count, TypeInfo[] types, int slot, int k2, int k3) {
        long key = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ seed;
        long loadKey = key ^ 0x40bf619d5c4cL;
        int loadHigh = (int) (loadKey >>> 48);
        int loadMid = (int) (loadKey << 16 >>> 32);
        int loadLow = (int) (loadKey << 48 >>> 48);
        long nextKey = key ^ 0x2edf8acf011eL;
        int nextHigh = (int) (nextKey >>> 48);
        int nextMid = (int) (nextKey << 16 >>> 32);
        int nextLow = (int) (nextKey << 48 >>> 48);
        long storeKey = key ^ 0x6cd125a11a20L;
        int storeHigh = (int) (storeKey >>> 48);
        int storeMid = (int) (storeKey << 16 >>> 32);
        int storeLow = (int) (storeKey << 48 >>> 48);
        if (index < count) {
            // the next slot starts after the space taken by the current type
            computeRecursive(storeWriter, (short) nextHigh, loadWriter, index + 1, count, types, slot + loadWriter.writeLoad(slot, (short) loadHigh, loadMid, types[index], (short) loadLow), nextMid, nextLow);
            storeWriter.writeStore(slot, (short) storeHigh, types[index], storeMid, (char) storeLow);
            // With k3 positive the frame returns and keeps stackSize; otherwise it sets stackSize
            // again from its own smaller slot.
            if (k3 > 0) {
                return;
            }
        }
        this.stackSize = slot - this.maxLocals;
    }

    private static Exception passThrough(Exception e) {
        return e;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
