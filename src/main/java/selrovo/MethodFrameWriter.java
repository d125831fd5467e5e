package selrovo;

public class MethodFrameWriter extends MemberReference {
    protected TypeInfo[] paramTypes;
    protected int stackSize;
    protected int maxLocals;
    protected byte[] storeCode;
    protected byte[] loadCode;
    private static final long seed = CachedBitKey.create(-417906003812115055L, -7725451481841978302L, null).mix(198708835577274L);

    public MethodFrameWriter(BaseVisitor newLabel2, MethodWriter format4, MethodWriter begin4) throws LoaderException {
        super((seed ^ 0x2efdafef1055L ^ 0x7f2d32348d84L) >>> 16, (char) ((seed ^ 0x2efdafef1055L ^ 0x7f2d32348d84L) << 48 >>> 48), newLabel2, format4, begin4);
        this.memberName = format4.getMethodInfo().getDescriptor();
        this.paramTypes = format4.getParameterTypes();
        this.stackSize = 0;
        this.maxLocals = 0;
        this.loadCode = null;
        this.storeCode = null;
    }

    @Override
    public void invalidate(ConstantPool2 info9, CodeAttribute2 using9) {
        super.invalidate(info9, using9);
        this.stackSize = 0;
        this.maxLocals = using9.getMaxLocals();
        this.loadCode = null;
        this.storeCode = null;
    }

    @Override
    protected int emitReference(char b22, int end4, int flags4, int iRet, CodeWriter2 descriptor4, int tryOperator2, int name4, ConstantPool2 add24) throws AttributeRegistry {
        try {
            long key = ((long) b22 << 48 | (long) iRet << 32 >>> 16 | (long) name4 << 48 >>> 48) ^ 0x62c547427a54L;
            int descHigh = (int) (key >>> 32);
            int descMid = (int) (key << 32 >>> 48);
            int descLow = (int) (key << 48 >>> 48);
            int[] trys = BaseVisitor.getState();
            MethodFrameWriter writer;
            resolved: {
                cached: {
                    try {
                        if (false) {
                            throw (AttributeRegistry) null;
                        }
                        writer = this;
                        if (trys != null) {
                            break resolved;
                        }
                        if (writer.cachedIndex != 0) {
                            break cached;
                        }
                    } catch (AttributeRegistry caught) {
                        throw passThrough(caught);
                    }
                    // the method reference is resolved once per constant pool
                    String desc = TypeUtil.toParameterDescriptor(this.paramTypes) + 'V';
                    String desc2 = TypeUtil.buildDescriptor(this.typeName, descHigh, desc, descMid, descLow);
                    int nameIndex = add24.addNameAndType(this.lookupKey, desc2);
                    this.cachedIndex = add24.addMethodRef(add24.addClass(this.descriptor), nameIndex);
                    this.cachedContext = add24;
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
                        if (trys != null) {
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
                        computeFrames(this.paramTypes, add24);
                        break stored;
                    } catch (AttributeRegistry caught) {
                        failure = caught;
                    }
                    throw passThrough(failure);
                }
                writer = this;
            }
            return writer.emitCall(flags4, descriptor4);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    protected int emitCall(int end4, CodeWriter2 addClass2) throws AttributeRegistry {
        long key = seed ^ 0x6bca8c2f2e6bL ^ 0x54c89ce47aafL;
        int finishHigh = (int) (key >>> 32);
        int finishMid = (int) (key << 32 >>> 48);
        int finishLow = (int) (key << 48 >>> 48);
        addClass2.begin(end4);
        addClass2.append(this.storeCode);
        addClass2.append(this.loadCode);
        int invokeIndex2 = addClass2.reserve(3);
        // 184 is the invokestatic opcode, followed by the method reference index
        addClass2.putByte(184, invokeIndex2);
        addClass2.putShort(this.cachedIndex, invokeIndex2 + 1);
        addClass2.append(this.loadCode);
        return addClass2.finish(finishHigh, (char) finishMid, (char) finishLow);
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

    protected void computeFrames(TypeInfo[] type4, ConstantPool2 numeric4) {
        try {
            long key = seed ^ 0x4b2c20dd2610L ^ 0x155f905a9fd7L;
            int recurseHigh = (int) (key >>> 48);
            int recurseMid = (int) (key << 16 >>> 32);
            int recurseLow = (int) (key << 48 >>> 48);
            CodeWriter phase3 = new CodeWriter(numeric4, 0, 0);
            CodeWriter split4 = new CodeWriter(numeric4, 0, 0);
            int[] trys = BaseVisitor.getState();
            int hFrame2 = this.maxLocals;
            int[] state = trys;
            int itemCount2;
            counted: {
                TypeInfo[] types;
                present: {
                    known: {
                        DecodeException failure;
                        try {
                            types = type4;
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
                            itemCount2 = 0;
                            break counted;
                        } catch (DecodeException caught) {
                            failure = caught;
                        }
                        throw passThrough(failure);
                    }
                    types = type4;
                }
                itemCount2 = types.length;
            }
            int typeCount = itemCount2;
            try {
                split4.setLocalBase(hFrame2);
                computeRecursive(phase3, (short) recurseHigh, split4, 0, typeCount, type4, hFrame2 + 1, recurseMid, recurseLow);
                phase3.storeLocal(hFrame2);
                this.storeCode = phase3.toByteArray();
                this.loadCode = split4.toByteArray();
                if (Attribute2.isEnabled()) {
                    BaseVisitor.setState(new int[4]);
                }
                return;
            } catch (DecodeException ua1) {
                throw passThrough(ua1);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private void computeRecursive(CodeWriter stateIndices3, short push3, CodeWriter sRType2, int indices2, int types2, TypeInfo[] sorted5, int parts3, int parent5, int pos5) {
        long key = ((long) push3 << 48 | (long) parent5 << 32 >>> 16 | (long) pos5 << 48 >>> 48) ^ seed;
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
        if (indices2 < types2) {
            // the next slot starts after the space taken by the current type
            computeRecursive(stateIndices3, (short) nextHigh, sRType2, indices2 + 1, types2, sorted5, parts3 + sRType2.writeLoad(parts3, (short) loadHigh, loadMid, sorted5[indices2], (short) loadLow), nextMid, nextLow);
            stateIndices3.writeStore(parts3, (short) storeHigh, sorted5[indices2], storeMid, (char) storeLow);
            if (pos5 > 0) {
                return;
            }
        }
        this.stackSize = parts3 - this.maxLocals;
    }

    private static Exception passThrough(Exception ua4) {
        return ua4;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
