/*
 * Builds a linked chain of visitor stages and runs it over one method's code. Each append method
 * wraps the current head in a new stage object and makes that object the new head. execute first
 * lets the stages visit the method. It then feeds each value from the code editor's nextOp through
 * the stages in turn. Finally it raises max locals and max stack from what the stages report and
 * runs the method's checks. Many parameters carry packed bits that are XORed with the class-wide
 * key and cut into smaller fields for other calls. Error messages come from an encrypted string
 * table that is decrypted on demand and cached.
 */
package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChainBuilder {

    /**
     * Newest stage, or null while the chain is empty. Each append passes this value into the new
     * stage's constructor and only then replaces it, so execute reaches the older stages through
     * next().
     */
    protected BaseVisitor head = null;

    /**
     * Class-wide long that is XORed with per-call constants to derive the packed arguments used
     * below and the keys for string decryption.
     */
    private static final long key = CachedBitKey.create(5046494946216386614L, -2665394585213292749L, null).mix(176461980805489L);
    /**
     * Ciphertexts filled by the static block. decryptedStrings caches each plaintext at the same
     * index, and threadCiphers holds a cipher, key factory and IV triple for each thread id.
     */
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    private static final Map threadCiphers = new HashMap(13);

    static {
        try {
            // The derived long is split into eight big-endian bytes, highest byte first, to form
            // the DES key.
            long k = key ^ 0x539a9e78bad3L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] b = new byte[8];
            b[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then right by 56 isolates byte i. For i = 1 this is
                // bits 55..48.
                b[i] = (byte) (k << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[2];
            int count = 0;
            String packed = "";
            // Each ciphertext is a run of chunk characters, and the character right after it gives
            // the length of the next run.
            int length = "".length();
            // each chunk is prefixed by the length of the next one
            char chunk = '(';
            int pos = -1;
            while (true) {
                pos++;
                // pos is bumped first, which skips the length character read on the previous pass
                // (on the first pass it moves from -1 to 0). ISO-8859-1 turns each character back
                // into exactly one byte before decryption.
                strings[count++] = decodeUtf8(cipher.doFinal(packed.substring(pos, pos + chunk).getBytes("ISO-8859-1"))).intern();
                if ((pos += chunk) >= length) {
                    break;
                }
                chunk = packed.charAt(pos);
            }
            encryptedStrings = strings;
            // The cache has the same size as the ciphertext table and stays empty until
            // decryptString fills a slot.
            decryptedStrings = new String[2];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void appendPairNamed(TypeInfo first, TypeInfo second, String name) {
        this.head = new NamedStage(this.head, first.getName2(), second.getName2(), name);
    }

    public void appendPair(TypeInfo first, TypeInfo second) {
        this.head = new PairStage(this.head, first.getName2(), second.getName2());
    }

    /**
     * The three stage arguments come from one derived long: k >>> 48 gives bits 63..48, k << 16
     * >>> 32 gives bits 47..16, and k << 48 >>> 48 gives bits 15..0.
     */
    public void appendTyped(FieldInfo anchor, TypeInfo target, String label) {
        long k = ChainBuilder.key ^ 0x7866a3419e64L ^ 0x429ba222bb2aL;
        this.head = new TypedStage((short) (int) (k >>> 48), (int) (k << 16 >>> 32), this.head, anchor, target.getName2(), label, (int) (k << 48 >>> 48));
    }

    public void appendCast(FieldInfo anchor, TypeInfo target, String label) {
        long k = ChainBuilder.key ^ 0x4f53ce89998cL ^ 0x19597ed1efebL;
        // k << 16 >>> 16 keeps the low 48 bits and clears the top 16 bits, which already went into
        // the char argument.
        this.head = new MethodRef(this.head, anchor, (char) (int) (k >>> 48), target.getName2(), k << 16 >>> 16, label);
    }

    public void appendNode(FieldInfo field, TypeInfo newClass, String newFieldName) {
        this.head = new CipherStrings(this.head, field, newClass.getName2(), newFieldName);
    }

    public void appendWith(TypeInfo owner, ConstantPool pool) throws LoaderException {
        this.head = new CallSiteRewriter(this.head, owner.getName2(), pool);
    }

    /**
     * Adds a MemberReference linking the two methods only if their descriptors match, their access
     * flags agree in kind and width, and both declaring types give the same supports answer.
     * Otherwise it throws and leaves the chain unchanged.
     */
    public void appendChecked(MethodWriter first, MethodWriter second, int keyHigh, int keyLow) throws ProcessingException {
        // the two int arguments carry packed key material for the calls below
        long packed = ((long) keyHigh << 32 | (long) keyLow << 32 >>> 32) ^ ChainBuilder.key;
        long part = packed ^ 0x6403740f3be6L;
        long referenceBits = part >>> 16;
        int referenceFlag = (int) (part << 48 >>> 48);
        part = packed ^ 0x3387bdeed01eL;
        int describeHigh = (int) (part >>> 48);
        int describeMid = (int) (part << 16 >>> 48);
        int describeLow = (int) (part << 32 >>> 32);
        part = packed ^ 0x4190e646ae6aL;
        int supportsHigh = (int) (part >>> 32);
        int supportsMid = (int) (part << 32 >>> 48);
        int supportsLow = (int) (part << 48 >>> 48);
        String firstDescriptor = first.getMethodInfo().getDescriptor();
        String secondDescriptor = second.getMethodInfo().getDescriptor();

        try {
            if (!firstDescriptor.equals(secondDescriptor)) {
                throw new ProcessingException(decryptString(18249, 0x483a3617c0959599L ^ packed) + second.describeAt((char) describeHigh, (short) describeMid, describeLow));
            }

            int firstAccess = first.getAccess();
            int secondAccess = second.getAccess();

            // Width is one-sided: a wide first method needs a wide second, but a narrow first
            // method accepts either.
            if (FlagUtil.kindOf(firstAccess) == FlagUtil.kindOf(secondAccess) && (!FlagUtil.isWide(firstAccess) || FlagUtil.isWide(secondAccess))) {
                TypeInfo firstOwner = first.getDeclaringType();
                TypeInfo secondOwner = second.getDeclaringType();

                if (firstOwner.supports(supportsHigh, supportsMid, (short) supportsLow) == secondOwner.supports(supportsHigh, supportsMid, (short) supportsLow)) {
                    this.head = new MemberReference(referenceBits, (char) referenceFlag, this.head, first, second);
                } else {
                    throw new ProcessingException(decryptString(13288, 0xdc46d62c0026139L ^ packed) + second.describeAt((char) describeHigh, (short) describeMid, describeLow));
                }
            } else {
                throw new ProcessingException(decryptString(13288, 0xdc46d62c0026139L ^ packed) + second.describeAt((char) describeHigh, (short) describeMid, describeLow));
            }
        } catch (ProcessingException e) {
            // unwrap returns its argument unchanged, so the original exception propagates as it
            // is.
            throw (ProcessingException) unwrap(e);
        }
    }

    public void appendNamed(String desc, MethodWriter method) throws ProcessingException {
        long k = ChainBuilder.key ^ 0x318f640b7f9eL ^ 0x2a0e13da3190L;

        this.head = new MemberReference((int) (k >>> 32), this.head, desc, (short) ((int) (k << 32 >>> 48)), method, (int) (k << 48 >>> 48));
    }

    public void appendPairLong(long keyBits, MethodWriter method, MethodWriter hook) throws ProcessingException {
        long k = ChainBuilder.key ^ keyBits ^ 0x15125dc269cbL;
        short errorHigh = (short) ((int) (k >>> 48));
        char errorMid = (char) ((int) (k << 16 >>> 48));
        int errorLow = (int) (k << 32 >>> 32);

        try {
            // If the constructor throws, head has not been assigned yet, so a failed append leaves
            // the chain as it was.
            this.head = new MethodFrameWriter(this.head, method, hook);
        } catch (LoaderException e) {
            throw new ProcessingException(e, (char) errorHigh, (short) errorMid, errorLow);
        }
    }

    public void appendIndexed(int keyHigh, MethodWriter method, long keyLow, MethodWriter hook) throws ProcessingException {
        // keyLow << 32 >>> 32 keeps only the low 32 bits of the long before it is merged with
        // keyHigh.
        long k = ((long) keyHigh << 32 | keyLow << 32 >>> 32) ^ ChainBuilder.key;
        k ^= 0x41e2d48440e1L;
        short errorHigh = (short) ((int) (k >>> 48));
        char errorMid = (char) ((int) (k << 16 >>> 48));
        int errorLow = (int) (k << 32 >>> 32);

        try {
            this.head = new ForLoopEmitter(this.head, method, hook);
        } catch (LoaderException e) {
            throw new ProcessingException(e, (char) errorHigh, (short) errorMid, errorLow);
        }
    }

    protected void execute(char keyHigh, int keyMid, TypeInfo owner, MemberInfo method, char keyLow, ConstantPool2 pool) throws ProcessingException {
        // keyHigh, keyMid and keyLow carry packed key material for the calls below
        long packed = ((long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ ChainBuilder.key;
        long part = packed ^ 0x4bef84425840L;
        long processBits = part >>> 16;
        int processFlag = (int) (part << 48 >>> 48);

        part = packed ^ 0x2c4a666fc4c1L;
        int attributeHigh = (int) (part >>> 32);
        int attributeMid = (int) (part << 32 >>> 56);
        int attributeLow = (int) (part << 40 >>> 40);

        part = packed ^ 0x3814bc21d8b7L;
        int errorHigh = (int) (part >>> 32);
        int errorMid = (int) (part << 32 >>> 40);
        int errorLow = (int) (part << 56 >>> 56);

        part = packed ^ 0x28112186cbbdL;
        int visitHigh = (int) (part >>> 48);
        int visitMid = (int) (part << 16 >>> 48);
        int visitLow = (int) (part << 32 >>> 32);

        part = packed ^ 0x152001576f14L;
        int lookupHigh = (int) (part >>> 48);
        int lookupMid = (int) (part << 16 >>> 32);
        int lookupLow = (int) (part << 48 >>> 48);

        part = packed ^ 0x718a7226e1aL;
        int nextHigh = (int) (part >>> 32);
        int nextMid = (int) (part << 32 >>> 48);
        int nextLow = (int) (part << 48 >>> 48);
        String[] flags = BaseType.getStrings();
        CodeAttribute2 code = method.getCodeAttributeAt(attributeHigh, (byte) attributeMid, attributeLow);

        // Because && binds tighter than ||, the method returns when it has no code attribute, or
        // when both flags and the chain are null.
        if (code == null || flags == null && this.head == null) {
            return;
        }

        // Every stage visits the method once, newest first. When flags is set, only the head
        // visits.
        for (BaseVisitor stage = this.head; stage != null; ) {
            stage.visit(pool, owner, (char) visitHigh, (char) visitMid, visitLow, method);
            stage = stage.next();
            if (flags != null) {
                break;
            }
        }

        // a zero keyLow never gets past this point
        while (keyLow <= 0) {
        }

        CodeWriter2 editor = code.codeEditor();
        int amount;

        // Runs until the editor is exhausted, which leaves amount at 0. Only a non-null flags
        // array ends the loop early with a nextOp result.
        while (true) {
            if (!editor.hasNext()) {
                amount = 0;
                break;
            }
            try {
                amount = editor.nextOp(nextHigh, (char) nextMid, (char) nextLow);
                if (flags != null) {
                    break;
                }

                BaseVisitor stage = this.head;
                while (stage != null) {
                    // Each stage receives the previous stage's result as its amount, so the value
                    // is threaded through the whole chain for each op.
                    amount = stage.process(processBits, owner, amount, editor, pool, (short) processFlag);
                    stage = stage.next();
                    // a non-positive keyMid restarts the chain from its head
                    if (keyMid <= 0) {
                        stage = this.head;
                    }
                }
            } catch (AttributeRegistry e) {
                // An AttributeRegistry thrown by nextOp or by a stage is wrapped in a
                // ProcessingException, which ends the whole walk.
                throw new ProcessingException(errorHigh, errorMid, (byte) errorLow, e);
            }
        }

        int extraStack = 0;

        // On this branch at most one of max locals or max stack changes, and no stage's finish is
        // called.
        if (keyMid < 0 || flags != null) {
            int extra = keyMid >= 0 && this.head == null ? amount : this.head.getSize();

            if (extra > 0) {
                if (flags == null) {
                    code.setMaxLocals(code.getMaxLocals() + amount);
                } else {
                    code.setMaxStack(code.getMaxStack() + extraStack);
                }
            }
        } else {
            // largest extra locals and stack requested by any stage
            for (BaseVisitor cell = this.head; cell != null; cell = cell.next()) {
                // On this path amount starts at 0 after the editor loop. With stage sizes 2 and 3
                // and lengths 1 and 4, locals grow by 3 and stack by 4: the largest values, not
                // the sums.
                int i = cell.getSize();
                if (i > amount) {
                    amount = i;
                }

                i = cell.getLength();
                if (i > extraStack) {
                    extraStack = i;
                }
            }

            // finish runs on every stage only after all sizes and lengths have been read.
            for (BaseVisitor cell = this.head; cell != null; cell = cell.next()) {
                cell.finish();
            }

            if (amount > 0) {
                code.setMaxLocals(code.getMaxLocals() + amount);
            }

            if (extraStack > 0) {
                code.setMaxStack(code.getMaxStack() + extraStack);
            }
        }

        try {
            // Runs last, after the code and the max values have been updated. An AttributeRegistry
            // is rewrapped, and its message is kept.
            method.applyChecks(owner.getContext(), owner.lookup((short) lookupHigh, lookupMid, (short) lookupLow));
        } catch (AttributeRegistry e) {
            throw new ProcessingException(e.getMessage(), e);
        }
    }

    private static Exception unwrap(Exception e) { return e; }

    /**
     * Decodes one-, two- and three-byte UTF-8 style sequences into chars, and k counts the chars
     * written. For example, bytes C3 A9 give ((0x03) << 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(byte[] bs) {
        char[] cs = new char[bs.length];
        int k = 0;
        for (int i = 0; i < cs.length; i++) {
            int b = bs[i] & 0xFF;
            if (b < 0xC0) {
                cs[k++] = (char) b;
            } else if (b < 0xE0) {
                cs[k++] = (char) (((b & 0x1F) << 6) | (bs[++i] & 0x3F));
            } else if (i < cs.length - 2) {
                cs[k++] = (char) (((b & 0x0F) << 12) | ((bs[++i] & 0x3F) << 6) | (bs[++i] & 0x3F));
            }
        }
        return new String(cs, 0, k);
    }

    private static String decryptString(int ostring, long key) {
        try {
            // The table index comes from ostring XORed with the low 15 bits of key and a constant.
            // An index outside the table throws, and that exception is rethrown through
            // sneakyThrow.
            int index = ((ostring ^ ((int)(key & 0x7FFFL))) ^ 30201);
            if (decryptedStrings[index] == null) {
                Object[] objs;
                try {
                    // Cipher objects are not thread-safe, so each thread id gets its own triple,
                    // created on first use and reused after that.
                    Long tid = Thread.currentThread().getId();
                    objs = (Object[]) threadCiphers.get(tid);
                    if (objs == null) {
                        objs = new Object[3];
                        objs[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        objs[1] = SecretKeyFactory.getInstance("DES");
                        objs[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(tid, objs);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("selrovo/eS", e);
                }
                byte[] b = new byte[8];
                b[0] = (byte)(key >>> 56);
                for (int i = 1; i < 8; i++) {
                    // i << 3 equals i * 8, so this is the same big-endian byte split as in the
                    // static block, applied to the caller's key.
                    b[i] = (byte)(key << (i << 3) >>> 56);
                }
                DESKeySpec ks = new DESKeySpec(b);
                SecretKey sk = ((SecretKeyFactory)objs[1]).generateSecret(ks);
                ((Cipher)objs[0]).init(Cipher.DECRYPT_MODE, sk, (IvParameterSpec)objs[2]);
                b = encryptedStrings[index].getBytes("ISO-8859-1");
                // The cipher is re-initialised on every miss because each call can supply a
                // different key. Only the first call for an index decrypts; later calls return the
                // cached string.
                decryptedStrings[index] = decodeUtf8(((Cipher)objs[0]).doFinal(b));
            }
            return decryptedStrings[index];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics erase the cast, so a checked exception escapes undeclared. The RuntimeException
        // return type only lets callers write throw sneakyThrow(t), because the method never
        // returns normally.
        throw (T) thrown;
    }
}
