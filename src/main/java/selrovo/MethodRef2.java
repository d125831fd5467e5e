/*
 * Writes a generated call in place of a byte sequence that starts at position in the method's
 * code, for the class named by className. At class initialization a DES key taken from the bytes
 * of a mixed key decrypts the message used when an AttributeRegistry is caught. emitMethodRef
 * reads the constant index after position, overwrites the sequence, resolves parameter types from
 * the descriptor referenced at slot + 1, then builds, attaches and writes the new code through
 * BytecodeBuilder and CodeWriter. The overridden lookups repack their arguments and pass them on
 * to the superclass, some narrowed to fewer bits.
 */
package selrovo;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class MethodRef2 extends AbstractMethodWriter {

	/**
	 * Name of the class looked up by loadClass and emitMethodRef and passed to the builder.
	 */
	String className;
	/**
	 * Offset in the code of the first byte of the sequence; its next two bytes are read as a
	 * constant index.
	 */
	int position;

	private static final long key = CachedBitKey
			.createMutable(1091746129304766866L, -2565034146156272573L, null)
			.mix(246868878323143L);

	private static final String errorMessage;

    static {
    	// The eight key bytes are taken from the mixed long from most to least significant, the IV
    	// is eight zero bytes, and the result goes through decodeModifiedUtf8 and is interned.
    	try {

            Cipher cipher =
            	Cipher.getInstance("DES/CBC/PKCS5Padding");

            SecretKeyFactory keyFactory =
            	SecretKeyFactory.getInstance("DES");

			byte[] encodedKey = new byte[8];
			long lk = key ^ 0x00006C3056C1E45FL;

			encodedKey[0] = (byte)(lk >>> 56);

			for(int i = 1; i < 8; i++) {
				encodedKey[i] = (byte)((lk << (i * 8)) >>> 56);
			}

			Key sk = keyFactory.generateSecret(
					new DESKeySpec(encodedKey));

			byte[] iv = new byte[8];

			cipher.init(Cipher.DECRYPT_MODE,
					sk, new IvParameterSpec(iv));

			byte[] ba = cipher.doFinal(
				"".
					getBytes("ISO-8859-1"));

			errorMessage = decodeModifiedUtf8(ba).intern();
    	}
    	catch(Throwable t) {
    		// Any failure leaves the initializer unchanged, so the class cannot be initialized.
    		throw sneakyThrow(t);
    	}
    }

    protected MethodRef2(
            int slot, CodeWriter2 output,
            TypeInfo scope, MemberInfo method,
            String className, int position) {

        super(slot, output, scope, method);

        this.className = className;
        this.position = position;
    }

	@Override
	public MethodRef3 findMethod(
			int keyHigh, byte keyMid,
			int keyLow) {

		// The byte goes into bits 31..24 and keyLow into the low 24 bits, so super gets keyHigh
		// and keyMid as they are and keyLow cut to 24 bits: 0x01000005 arrives as 0x000005.
		long packed = ((long)keyHigh << 32) |
				(((long)keyMid << 56) >>> 32) |
				(((long)keyLow << 40) >>> 40);

		return super.findMethod((int)(packed >>> 32),
				(byte)((packed << 32) >>> 56),
				(int)((packed << 40) >>> 40));
	}

	@Override
	public int resolveIndex(short keyHigh,
			int keyMid, short keyLow) {

		// Shifts bind tighter than OR, so keyLow keeps only its low 16 bits; all three values
		// reach super unchanged.
		long packed = ((long)keyHigh << 48) |
				(((long)keyMid << 32) >>> 16) |
				((long)keyLow << 48) >>> 48;

		return super.resolveIndex((short)(packed >>> 48),
				(int)((packed << 16) >>> 32),
				(short)((packed << 48) >>> 48));
	}

	@Override
	public String lookupName(int keyHigh,
			long keyLow) {

		// keyHigh passes as it is and keyLow is cut to its low 32 bits.
		long packed = ((long)keyHigh << 32) |
				(((long)keyLow << 32) >>> 32);

		return super.lookupName((int)(packed >>> 32),
				((packed << 32) >>> 32));
	}

    private TypeInfo loadClass() throws LoaderException {

        // Resolves className through the scope's ClassHolder; a failed lookup surfaces as
        // LoaderException.
        return super.scope.getContext().lookupType(className);
    }

    public String getClassName() {
        return className;
    }

    /**
     * Returns the fieldref type string for the constant index stored after the instruction at
     * slot.
     */
    public String getName() {
        return getContextData().getFieldrefType(
            output.indexAt(slot + 1));
    }
    public ClassEntry findMember(
    		long keyHigh, short keyLow)
    		throws LoaderException {

    	// After the XOR, the upper 48 bits and the low 16 bits go to getConstructor along with the
    	// fieldref type at slot + 1.
    	long packed = ((keyHigh << 16) |
    			(((long)keyLow << 48) >>> 48)) ^ key ^ 0x101a30f713ddL;

    	String descriptor = getContextData().
    			getFieldrefType(output.indexAt(slot + 1));

    	return loadClass().getConstructor(
    			packed >>> 16, descriptor,
    				(char)((packed << 48) >>> 48));
    }

    @Override
	public TypeInfo[] getExceptionTypes(
			short keyHigh, long keyLow
			) {

		// keyHigh passes as it is and keyLow is cut to its low 48 bits.
		long packed = ((long)keyHigh << 48) | (keyLow << 16 >>> 16);

		return super.getExceptionTypes(
				(short)(packed >>> 48), packed << 16 >>> 16);
	}

    /**
     * Looks at the bytes after the first three: 89 then 94 then 88 gives 6, 89 not followed by 94
     * 88 gives 4, 90 then 95 gives 5, and any other byte gives 3.
     */
    private int newSequenceLength()
            throws ProcessingException {

        int nextOp = output.byteAt(position + 3);

        if(nextOp == 89) {
            if(output.byteAt(position + 4) != 94)
                return 4;

            if(output.byteAt(position + 5) == 88)
                return 6;

            return 4;
        }

        if(nextOp == 90)
            if(output.byteAt(position + 4) == 95)
                return 5;

        return 3;
    }

    @Override
	public void emitMethodRef(char keyHigh,
			String text, int keyMid, char keyLow)
			throws ProcessingException {

        try {
			TypeInfo[] paramTypes;

			// every call below takes its extra arguments from the packed
			// parameters, each mixed with its own constant
			long packed = ((long)keyHigh << 48) |
					(((long)keyMid << 32) >>> 16) |
					(((long)keyLow << 48) >>> 48);

			// Each call gets its own key, split at fixed bit widths into the argument types that
			// call takes.
			long prepareKey = packed ^ 0x5fa7a77b1223L;
			int prepareHigh = (int)(prepareKey >>> 48);
			int prepareMid = (int)((prepareKey << 16) >>> 48);
			int prepareLow = (int)((prepareKey << 32) >>> 32);

			long loaderErrorKey = packed ^ 0x65d4b242dea8L;
			int loaderErrorHigh = (int)(loaderErrorKey >>> 48);
			int loaderErrorMid = (int)((loaderErrorKey << 16) >>> 48);
			int loaderErrorLow = (int)((loaderErrorKey << 32) >>> 32);

			long referenceKey = packed ^ 0x456adac1c8d1L;
			int referenceHigh = (int)(referenceKey >>> 32);
			int referenceMid = (int)((referenceKey << 32) >>> 48);
			int referenceLow = (int)((referenceKey << 48) >>> 48);

			long emitRefKey = packed ^ 0x46cbee1779afL;
			int emitRefHigh = (int)(emitRefKey >>> 48);
			int emitRefMid = (int)((emitRefKey << 16) >>> 32);
			int emitRefLow = (int)((emitRefKey << 48) >>> 48);

			long beginKey = packed ^ 0x2283c06f55a0L;
			int beginHigh = (int)(beginKey >>> 32);
			int beginMid = (int)((beginKey << 32) >>> 48);
			int beginLow = (int)((beginKey << 48) >>> 48);

			long resolveKey = packed ^ 0x1b07bbd26713L;
			int resolveHigh = (int)(resolveKey >>> 32);
			int resolveMid = (int)((resolveKey << 32) >>> 48);
			int resolveLow = (int)((resolveKey << 48) >>> 48);

			long instructionKey = packed ^ 0x37e8b45bf90dL;
			int instructionHigh = (int)(instructionKey >>> 56);
			int instructionMid = (int)((instructionKey << 8) >>> 32);
			int instructionLow = (int)((instructionKey << 40) >>> 40);

			long attachKey = packed ^ 0x4b1d79045eeaL;
			int attachHigh = (int)(attachKey >>> 48);
			long attachLow = (attachKey << 16) >>> 16;

			long finishKey = packed ^ 0x7a4e2331a4c6L;
			int finishHigh = (int)(finishKey >>> 48);
			int finishMid = (int)((finishKey << 16) >>> 32);
			int finishLow = (int)((finishKey << 48) >>> 48);

			long visitErrorKey = packed ^ 0x799b09fb1d46L;
			int visitErrorHigh = (int)(visitErrorKey >>> 48);
			int visitErrorMid = (int)((visitErrorKey << 16) >>> 32);
			int visitErrorLow = (int)((visitErrorKey << 48) >>> 48);

			long builderKey = packed ^ 0x1412c4d87dcdL;
			int builderHigh = (int)(builderKey >>> 48);
			int builderMid = (int)((builderKey << 16) >>> 32);
			int builderLow = (int)((builderKey << 48) >>> 48);

			long writeRefKey = packed ^ 0x6bee1f14cdddL;
			int writeRefHigh = (int)(writeRefKey >>> 48);
			int writeRefMid = (int)((writeRefKey << 16) >>> 32);
			int writeRefLow = (int)((writeRefKey << 48) >>> 48);

			long emitCallKey = packed ^ 0x414a8ae94669L;
			int emitCallHigh = (int)(emitCallKey >>> 48);
			int emitCallMid = (int)((emitCallKey << 16) >>> 32);
			int emitCallLow = (int)((emitCallKey << 48) >>> 48);

			// When the marker is null, the overwrite loop stops at once and the method returns
			// before the pop and writeBytecode steps.
			String marker = AbstractMethodWriter.getDecodeKey();

			scope.resolve((short)prepareHigh,
					(short)prepareMid, prepareLow);

			// Read before the loop below overwrites these bytes, since the index is needed later
			// for the TypeRef.
			int nameRef = output.indexAt(position + 1);

			int newLength = newSequenceLength();

			// Covers every byte of the sequence that newSequenceLength measured, from 3 up to 6.
			for(int pos = position, end = pos + newLength;
					pos < end; pos++) {

				if(marker == null)
					break;

				output.writeAt(0, pos);
			}

			int typeRef = output.indexAt(slot + 1);

			// The descriptor comes from the constant after slot, not from position, and gives the
			// parameter types.
			String descriptor = getContextData().getFieldrefType(typeRef);

        	BytecodeBuilder builder = new BytecodeBuilder(
        		(short)builderHigh, builderMid, super.scope, (char)builderLow);

        	ClassHolder holder = super.scope.getContext();

            CodeAttribute2 code = output.codeAttribute();

            try {

                paramTypes = TypeUtil.resolveArgs(
						resolveHigh, descriptor,
						(short)resolveMid, (short)resolveLow, holder);

                TypeInfo type = holder.lookupType(
                        className);

                // Passed both to begin and to emitParams, so both see the same local variable
                // count.
                int maxLocals = code.getMaxLocals();

                builder.begin(className,
                		paramTypes, beginHigh, true,
                		(short)beginMid, maxLocals, isStatic(), beginLow);

                // The returned slot is used again by emitRef and, for longer sequences, by pop.
                int resultSlot = builder.addReference(
                        type, referenceHigh, (char)referenceMid,
                        (char)referenceLow, true);

                builder.addInstruction((byte)instructionHigh, instructionMid,
                		new TypeRef(type,
                		nameRef, typeRef), instructionLow);

        		containsText((short)emitCallHigh, emitCallMid, type,
        				(short)emitCallLow, text);

                CodeWriter writer = builder.build();

                try {
                	emitParams(paramTypes, true, maxLocals, writer);

                    builder.attach(code, slot, (char)attachHigh, attachLow);

                    writer.writeRef((char)writeRefHigh, writeRefMid, type, (char)writeRefLow);

                    writer.emitRef(resultSlot, (short)emitRefHigh,
                		type, emitRefMid, (char)emitRefLow);

					builder.finish((char)finishHigh, finishMid,
							text, finishLow);

	                // The marker is checked again here so that nothing further is written when it
	                // is null.
	                if(marker == null)
						return;

                	// Any sequence longer than the three-byte default leaves an extra value, which
                	// pop removes from resultSlot.
                	if(newLength > 3)
                		writer.pop(resultSlot);
                }
                catch(VisitException e) {
                    // Rethrown so the outer catch turns it into a ProcessingException.
                    throw e;
                }
                // Writes the built code at slot with a length argument of 3.
                writeBytecode(slot, writer, 3);
            }
            catch(VisitException e) {
                throw new ProcessingException(
                    (short)visitErrorHigh,
                    visitErrorMid,
                    (char)visitErrorLow,
                    e);
            }
            catch(LoaderException e) {
                throw new ProcessingException(e,
                		(char)loaderErrorHigh, (short)loaderErrorMid, loaderErrorLow);
            }
            catch(AttributeRegistry e) {
                // This case uses only the message decrypted at class initialization, without the
                // cause.
                throw new ProcessingException(errorMessage);
            }
        }
        catch(ProcessingException e) {
        	throw e;
        }
    }

    private static String decodeModifiedUtf8(byte[] b) {

		// One char per input byte is the most the output can need; idx counts the chars actually
		// used.
		char[] cb = new char[b.length];

		int idx = 0;

		for(int i = 0, l = b.length; i < l; i++) {

			int value = (b[i] & 0xFF);

			// Bytes below 0xC0 become one char each; 0xC0–0xDF joins the next byte into 11 bits,
			// so 0xC3 0xA9 gives 0xE9; higher bytes join two more only if two bytes remain, and
			// are dropped otherwise.
			if(value < 0xc0) {
				cb[idx++] = (char)value;
			}
			else if(value < 0xe0) {
				cb[idx++] = (char)
					(((char)(value & 0x1F) << 6) |
					(char)(b[++i] & 0x3F));
			}
			else if(i < (l - 2)) {
				cb[idx++] = (char)
					(((char)(value & 0xF) << 12) |
					((char)(b[++i] & 0x3F) << 6) |
					(char)(b[++i] & 0x3F));
			}
		}

		return new String(cb, 0, idx);
	}

	// rethrows any throwable unchanged, checked or not
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast is erased, so the original throwable propagates and no RuntimeException is ever
		// returned.
		throw (T) t;
	}
}
