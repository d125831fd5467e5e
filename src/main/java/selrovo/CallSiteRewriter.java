package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class CallSiteRewriter extends BaseVisitor {

    private static final long keyBits = CachedBitKey.create(-7712711351521891882L, 4699965694807703638L, null).mix(246209711258018L);

    private static final String[] encryptedStrings;

    private static final String[] decryptedStrings;

    private static final Map threadCiphers = new HashMap<>(13);

    static {
        try {
            long sk = keyBits ^ 0x370401f38511L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(sk >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(sk << (i * 8) >>> 56);
            }
            DESKeySpec ks = new DESKeySpec(keyBytes);
            SecretKey key = skf.generateSecret(ks);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            String[] strings = new String[17];
            int slot = 0;
            // Two runs of chunks; the first chunk of a run is 40 chars long,
            // every later one is preceded by its length stored as a char.
            for (String src : new String[] {"", ""}) {
                int count = src.length();
                int chunkLen = '(';
                int pos = 0;
                while (true) {
                    String chunk = src.substring(pos, pos + chunkLen);
                    byte[] encrypted = chunk.getBytes("ISO-8859-1");
                    byte[] decrypted = cipher.doFinal(encrypted);
                    strings[slot++] = decodeUtf8(decrypted).intern();
                    pos += chunkLen;
                    if (pos >= count) {
                        break;
                    }
                    chunkLen = src.charAt(pos);
                    pos++;
                }
            }
            encryptedStrings = strings;
            decryptedStrings = new String[17];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private final String ownerClass;
    private final ConstantPool constantPool;

    private OperandStack[] operandStack;
    private int operandStackOffset;

    public CallSiteRewriter(BaseVisitor next, String ownerClass,
                            ConstantPool constantPool) throws LoaderException
    {
        super(next);
        this.ownerClass = ownerClass;
        this.constantPool = constantPool;
    }

    @Override
    public void rewriteInstruction(ConstantPool2 context, TypeInfo thisRef, char keyHigh, char keyMid, int keyLow, MemberInfo source) throws ProcessingException {
        long rk = (long)keyHigh << 48 | (long)keyMid << 48 >>> 16 | (long)keyLow << 32 >>> 32;
        long storeKey = rk ^ 0x4b25e6fd9de4L;
        int storeKeyTop = (int)(storeKey >>> 48);
        int storeKeyMid = (int)(storeKey << 16 >>> 48);
        int storeKeyLow = (int)(storeKey << 32 >>> 32);
        long loadKey = rk ^ 0x2f7dd8589fdeL;
        long loadKeyHigh = loadKey >>> 16;
        int loadKeyLow = (int)(loadKey << 48 >>> 48);
        long codeKey = rk ^ 0x45b47e90f7cL;
        int codeKeyHigh = (int)(codeKey >>> 32);
        int codeKeyMid = (int)(codeKey << 32 >>> 56);
        int codeKeyLow = (int)(codeKey << 40 >>> 40);
        long errorKey = rk ^ 0x10059da7130aL;
        int errorKeyHigh = (int)(errorKey >>> 32);
        int errorKeyMid = (int)(errorKey << 32 >>> 40);
        int errorKeyLow = (int)(errorKey << 56 >>> 56);
        long nextKey = rk ^ 0x2f0986a4a5a7L;
        int nextKeyHigh = (int)(nextKey >>> 32);
        int nextKeyMid = (int)(nextKey << 32 >>> 48);
        int nextKeyLow = (int)(nextKey << 48 >>> 48);
        long emitKey = rk ^ 0x7efa0785c5fbL;
        int emitKeyHigh = (int)(emitKey >>> 32);
        int emitKeyLow = (int)(emitKey << 32 >>> 32);
        final int[] flags = BaseVisitor.flags();
        CodeWriter2 cw = source.getCodeAttributeAt(codeKeyHigh, (byte)codeKeyMid, codeKeyLow).codeEditor();
        while (cw.hasNext()) {
            try {
                int instr = cw.next(nextKeyHigh, (char)nextKeyMid, (char)nextKeyLow);
                int opcode = cw.byteAt(instr);
                // aaload needs the analysed frames to find the element type
                if (flags == null && opcode == 50) {
                    initFrames(thisRef, source);
                }
                // array loads (46..53) and array stores (79..86) become calls to the configured methods
                if (opcode == 50
                        || flags == null && keyMid > 0 && (opcode == 51
                                || keyLow >= 0 && (opcode == 52 || opcode == 49 || opcode == 48
                                        || opcode == 46 || opcode == 47 || opcode == 53))) {
                    emitCall(emitKeyHigh, context, emitKeyLow, cw, instr, opcode,
                            loadDescriptor(opcode, loadKeyHigh, (char)loadKeyLow));
                } else if (flags == null && keyMid > 0 && keyLow >= 0
                        && (opcode == 83 || opcode == 84 || opcode == 85 || opcode == 82 || opcode == 81
                                || keyLow > 0 && (opcode == 79 || opcode == 80 || opcode == 86))) {
                    emitCall(emitKeyHigh, context, emitKeyLow, cw, instr, opcode,
                            storeDescriptor((short)storeKeyTop, opcode, (short)storeKeyMid, storeKeyLow));
                }
            } catch (Exception e) {
                throw new ProcessingException(errorKeyHigh, errorKeyMid, (byte)errorKeyLow, e);
            }
        }
    }

    @Override
    public void reset() {
        operandStack = null;
        operandStackOffset = -1;
    }

    @Override
    public int passThrough(long k1, TypeInfo owner, int pos, CodeWriter2 code, ConstantPool2 pool, short k2) throws AttributeRegistry {
        return pos;
    }

    private OperandStack frameAt(int instrIndex) throws AttributeRegistry {
        return operandStack[instrIndex - operandStackOffset];
    }

    private void initFrames(TypeInfo thisRef, MemberInfo source) throws AttributeRegistry {
        try {
            long rk = keyBits ^ 0x388eef4b11cfL ^ 0x35cfe4f76eceL;
            if (operandStack == null) {
                operandStack = new FlowAnalyzer().computeFrames(
                        (char)(rk >>> 48), thisRef, (short)(rk << 16 >>> 48), source,
                        (int)(rk << 32 >>> 32));
                operandStackOffset = 0;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private int advance(int instrIndex, int byteOffset) {
        if (operandStackOffset > -1)
            operandStackOffset += byteOffset;
        return instrIndex + byteOffset;
    }

    private String readDescriptor(int instrIndex, int keyHigh, int keyMid, int keyLow) throws AttributeRegistry {
        try {
            long rk = ((long)keyHigh << 32) | ((long)keyMid << 48 >>> 32) | ((long)keyLow << 48 >>> 48);
            rk ^= keyBits;
            rk ^= 0x61c3ee3f367L;
            OperandStack frame = frameAt(instrIndex);
            if (frame == null)
                return null;
            TypeInfo target = frame.peek((short)(rk >>> 48), (short)(rk << 16 >>> 48), (int)(rk << 32 >>> 32)).resolve();
            return target != null ? TypeUtil.nameOf(target) : null;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private int emitCall(int keyHigh, ConstantPool2 pool, int keyLow, CodeWriter2 code, int instr, int opcode, String descriptor) throws AttributeRegistry {
        try {
            long rk = ((long)keyHigh << 32 | (long)keyLow << 32 >>> 32) ^ keyBits;
            long gapKey = rk ^ 0x3ab986445bfaL;
            long nameKey = rk ^ 0x661c45fd5406L;
            long frameKey = rk ^ 0x644a138d59a8L;
            String ownerRef = null;
            String name = nameFor(nameKey >>> 32, opcode, (int)(nameKey << 32 >>> 32));
            if (name == null)
                return instr;
            if (opcode == 50) {
                // aaload results get a checkcast to the array's element type, except for one fixed type
                ownerRef = readDescriptor(code.currentIndex(), (int)(frameKey >>> 32),
                        (int)(frameKey << 32 >>> 48), (int)(frameKey << 48 >>> 48));
                if (ownerRef == null)
                    return instr;
                if (decryptString(24363, 0x54907516e8fb719eL ^ rk).equals(ownerRef))
                    ownerRef = null;
            }
            int size = code.size();
            code.writeByte(0, instr);
            CodeGap gap = code.insertGap(instr, ownerRef != null ? 5 : 2, (int)(gapKey >>> 32), false,
                    (int)(gapKey << 32 >>> 48), (short)(gapKey << 48 >>> 48));
            int position = gap.position;
            int methodRef = pool.addMethodref(pool.addClass(ownerClass), name, descriptor);
            code.writeByte(184, position);
            code.write16bit(methodRef, position + 1);
            if (ownerRef != null) {
                int classRef = pool.addClass(ownerRef);
                code.writeByte(192, position + 3);
                code.write16bit(classRef, position + 4);
            }
            int growth = code.getPosition() - instr - 1; // the gap and the branches widened before it
            if (code.size() - size != growth)
                reset(); // a branch after it was widened too: the frames are computed again on the new code
            instr = advance(instr, growth);
            return instr;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private String nameFor(long keyHigh, int opcode, int keyLow) {
        try {
            long rk = (keyHigh << 32 | (long)keyLow << 32 >>> 32) ^ keyBits;
            final int[] flags = BaseVisitor.flags();
            String res = null;
            long k;
            switch (opcode) {
                case 46:
                    k = rk ^ 0x5c5bafb40e9cL;
                    res = constantPool.ialoadHook((short)(k >>> 48), (int)(k << 16 >>> 32), (char)(k << 48 >>> 48));
                    break;
                case 47:
                    k = rk ^ 0x6ab15e3887bfL;
                    res = constantPool.laloadHook((int)(k >>> 32), (int)(k << 32 >>> 32));
                    break;
                case 48:
                    k = rk ^ 0xd51ee60b2deL;
                    res = constantPool.faloadHook((short)(k >>> 48), (short)(k << 16 >>> 48), (int)(k << 32 >>> 32));
                    break;
                case 49:
                    k = rk ^ 0x9b0df566072L;
                    res = constantPool.daloadHook((int)(k >>> 32), (int)(k << 32 >>> 48), (char)(k << 48 >>> 48));
                    break;
                case 50:
                    k = rk ^ 0x2c5a37421e1aL;
                    res = constantPool.aaloadHook((int)(k >>> 32), (byte)(k << 32 >>> 56), (int)(k << 40 >>> 40));
                    break;
                case 51:
                    k = rk ^ 0x5f48ff06ecfbL;
                    res = constantPool.baloadHook((int)(k >>> 32), (int)(k << 32 >>> 40), (byte)(k << 56 >>> 56));
                    break;
                case 52:
                    k = rk ^ 0x56c62a7b4cd2L;
                    res = constantPool.caloadHook(k >>> 16, (char)(k << 48 >>> 48));
                    break;
                case 53:
                    k = rk ^ 0x184def0ece1bL;
                    res = constantPool.saloadHook((char)(k >>> 48), (int)(k << 16 >>> 32), (char)(k << 48 >>> 48));
                    break;
                case 79:
                    k = rk ^ 0x27772303fc4aL;
                    res = constantPool.iastoreHook((int)(k >>> 32), (char)(k << 32 >>> 48), (char)(k << 48 >>> 48));
                    break;
                case 80:
                    k = rk ^ 0x3d1877071750L;
                    res = constantPool.lastoreHook(k >>> 16, (short)(k << 48 >>> 48));
                    break;
                case 81:
                    k = rk ^ 0x8452ce3dcc0L;
                    res = constantPool.fastoreHook((short)(k >>> 48), (int)(k << 16 >>> 32), (int)(k << 48 >>> 48));
                    break;
                case 82:
                    k = rk ^ 0x147e9faacd01L;
                    res = constantPool.dastoreHook((int)(k >>> 32), (short)(k << 32 >>> 48), (char)(k << 48 >>> 48));
                    break;
                case 83:
                    k = rk ^ 0x613242e8424bL;
                    res = constantPool.aastoreHook((int)(k >>> 32), (short)(k << 32 >>> 48), (int)(k << 48 >>> 48));
                    break;
                case 84:
                    k = rk ^ 0x4b0d3d40aac5L;
                    res = constantPool.bastoreHook((char)(k >>> 48), (int)(k << 16 >>> 32), (int)(k << 48 >>> 48));
                    break;
                case 85:
                    k = rk ^ 0x4f1469928674L;
                    res = constantPool.castoreHook((int)(k >>> 32), (int)(k << 32 >>> 48), (int)(k << 48 >>> 48));
                    break;
                case 86:
                    k = rk ^ 0x14dfaab09c05L;
                    res = constantPool.sastoreHook((int)(k >>> 32), (int)(k << 32 >>> 48), (short)(k << 48 >>> 48));
                    break;
                default:
                    break;
            }
            if (flags != null)
                return res;
            // an empty name means the instruction is left alone
            if (res.equals(""))
                res = null;
            return res;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private String loadDescriptor(int opcode, long keyHigh, char keyLow) throws AttributeRegistry {
        long rk = (keyHigh << 16 | (long)keyLow << 48 >>> 48) ^ keyBits;
        long errorKey = rk ^ 0x433c4cef2719L;
        switch (opcode) {
            case 46:
                return decryptString(590, 0x547a605fca9ef6c8L ^ rk);
            case 47:
                return decryptString(1153, 0x71f0ca8e1d2df01eL ^ rk);
            case 48:
                return decryptString(23279, 0x45481a7fedec2e7bL ^ rk);
            case 49:
                return decryptString(23988, 0x5c14f7923606292dL ^ rk);
            case 50:
                return decryptString(8734, 0x121e5279814a568dL ^ rk);
            case 51:
                return decryptString(24494, 0x6d9389182b1f2b3cL ^ rk);
            case 52:
                return decryptString(24325, 0x6f692da0e859ab90L ^ rk);
            case 53:
                return decryptString(19185, 0x781ead346f0e3e67L ^ rk);
            default:
                break;
        }
        throw new AttributeRegistry(opcode, (int)(errorKey >>> 32), (short)(errorKey << 32 >>> 48), (char)(errorKey << 48 >>> 48));
    }

    private String storeDescriptor(short keyTop, int opcode, short keyMid, int keyLow) throws AttributeRegistry {
        long rk = ((long)keyTop << 48 | (long)keyMid << 48 >>> 16 | (long)keyLow << 32 >>> 32) ^ keyBits;
        long errorKey = rk ^ 0x2764724a2523L;
        switch (opcode) {
            case 79:
                return decryptString(399, 0x217cb91399d2f724L ^ rk);
            case 80:
                return decryptString(1165, 0x2ee2b0cdc6e7f22fL ^ rk);
            case 81:
                return decryptString(21724, 0x7051fcc0b6f6a27aL ^ rk);
            case 82:
                return decryptString(5102, 0x550b83241665654aL ^ rk);
            case 83:
                return decryptString(14571, 0x5ac3771d070e4e4cL ^ rk);
            case 84:
                return decryptString(23448, 0x4482d29240812d38L ^ rk);
            case 85:
                return decryptString(11319, 0x108a3e66981a5a9aL ^ rk);
            case 86:
                return decryptString(988, 0x49d0179ac5d0f57dL ^ rk);
            default:
                break;
        }
        throw new AttributeRegistry(opcode, (int)(errorKey >>> 32), (short)(errorKey << 32 >>> 48), (char)(errorKey << 48 >>> 48));
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    private static String decodeUtf8(byte[] bytes) {
        int writeIdx = 0;
        int count = bytes.length;
        char[] chars = new char[count];
        for (int readIdx = 0; readIdx < count; readIdx++) {
            int b = bytes[readIdx] & 0xff;
            if (b < 0xc0) {
                chars[writeIdx++] = (char)b;
            } else if (b < 0xe0) {
                char c0 = (char)((char)(b & 0x1f) << 6);
                readIdx++;
                chars[writeIdx++] = (char)(c0 | (char)(bytes[readIdx] & 0x3f));
            } else if (readIdx < count - 2) {
                char c0 = (char)((char)(b & 0xf) << 12);
                readIdx++;
                char c1 = (char)(c0 | (char)(bytes[readIdx] & 0x3f) << 6);
                readIdx++;
                chars[writeIdx++] = (char)(c1 | (char)(bytes[readIdx] & 0x3f));
            }
        }
        return new String(chars, 0, writeIdx);
    }

    private static String decryptString(int i, long sk) {
        try {
            i ^= 0x6fe9;
            if (decryptedStrings[i ^= (int) (sk & 0x7fff)] == null) {
                Object[] cells;
                try {
                    Long tid = Thread.currentThread().getId();
                    cells = (Object[]) threadCiphers.get(tid);
                    if (cells == null) {
                        cells = new Object[3];
                        cells[0] = (Object) Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cells[1] = (Object) SecretKeyFactory.getInstance("DES");
                        cells[2] = (Object) new IvParameterSpec(new byte[8]);
                        threadCiphers.put(tid, cells);
                    }
                } catch (final Exception e) {
                    throw new RuntimeException("selrovo/bw", e);
                }
                // Create a key generated from the passed in keyseed.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (sk >>> 56);
                for (int k = 1; k < 8; k++) {
                    keyBytes[k] = (byte) (sk << 8 * k >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey key = ((SecretKeyFactory) cells[1]).generateSecret(keySpec);
                ((Cipher) cells[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) cells[2]);
                byte[] es = encryptedStrings[i].getBytes("ISO-8859-1");
                decryptedStrings[i] = decodeUtf8(((Cipher) cells[0]).doFinal(es));
            }
            return decryptedStrings[i];
        } catch (Throwable t) {
            throw CallSiteRewriter.rethrow(t);
        }
    }
}
