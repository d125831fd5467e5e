/*
 * Models a JVM method's Code attribute: max stack, max locals, bytecode held in the inherited info
 * array, an exception table and nested attributes. An instance is built from parts, read from a
 * stream in class-file layout, or deep-copied into another constant pool. In a copy, copyCode
 * rewrites each pool index and buildCode hands ldc sites that outgrow one byte to JumpRecord.
 * write emits the same layout the stream constructor reads. resizeCode shifts local-variable
 * indices through a CodeWriter2, widening instructions whose index outgrows its encoding.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CodeAttribute2 extends Attribute2
	implements AttributeOwner
{
	public static final String ATTRIBUTE_NAME;
	/**
	 * Operand-stack limit written as a u2; computeMaxStack can replace it.
	 */
	private int maxStack;
	private int maxLocals;
	private ExceptionTable exceptionTable;
	/**
	 * Nested attributes; copied one by one in the copy constructor and counted as a u2 by write.
	 */
	private ArrayList attributes;
	/**
	 * Static mixing value set first in the static block and XORed into the packed key arguments
	 * throughout the class.
	 */
	private static final long key;
	private static final String[] encryptedStrings;
	private static final String[] decryptedStrings;
	/**
	 * Per-thread Cipher, SecretKeyFactory and zero IV, keyed by thread id, so decryptString builds
	 * them once per thread.
	 */
	private static final Map cipherCache;

	public CodeAttribute2(ConstantPool2 cp, int keyHi, int keyMid, char keyLo, int maxStack, int maxLocals, byte[] code, ExceptionTable exceptionTable)
	{
		// keyHi fills the high 32 bits, keyMid bits 16-31 and keyLo the low 16; the long is XORed
		// with key and a constant, and the result selects the attribute name.
		super(cp, decryptString(1774, 0x22fdde2897350576L ^ (((long) keyHi << 32 | (long) keyMid << 48 >>> 32 | (long) keyLo << 48 >>> 48) ^ key)));
		this.maxStack = maxStack;
		this.maxLocals = maxLocals;
		this.info = code;
		this.exceptionTable = exceptionTable;
		attributes = new ArrayList();
	}

	/**
	 * The exception table is copied first because buildCode passes the new table to
	 * JumpRecord.apply; nested attributes follow, the bytecode comes last.
	 */
	private CodeAttribute2(ConstantPool2 cp, CodeAttribute2 old, long k1, Map classMap, int k2)
		throws AttributeRegistry
	{
		super(cp, decryptString(8283, 0x98b29295296015fL ^ ((k1 << 32 | (long) k2 << 32 >>> 32) ^ key)));
		long seed = (k1 << 32 | (long) k2 << 32 >>> 32) ^ key;
		// Repacked into the byte, int and 24-bit parts that Attribute2.copy takes.
		long copyPacked = seed ^ 0x34b150628cf0L;
		maxStack = old.getMaxStack();
		maxLocals = old.getMaxLocals();
		exceptionTable = old.getExceptionTable().copy(cp, classMap);
		attributes = new ArrayList();
		List oldAttributes = old.getAttributes();
		for(int i = 0; i < oldAttributes.size(); i++)
			attributes.add(((Attribute2)oldAttributes.get(i)).copy(cp, classMap, (byte)(int)(copyPacked >>> 56), (int)(copyPacked << 8 >>> 32), (int)(copyPacked << 40 >>> 40)));

		info = old.buildCode(cp, classMap, exceptionTable, this);
	}

	/**
	 * Reads the body after the name index: u4 length, u2 max stack, u2 max locals, u4 code length,
	 * code bytes, exception table, u2 attribute count, then each attribute.
	 */
	CodeAttribute2(int k1, ConstantPool2 cp, int nameIndex, DataInputStream in, byte k2, int k3)
		throws IOException
	{
		super(cp, nameIndex, ((byte[]) (null)));
		long seed = ((long)k1 << 32 | (long)k2 << 56 >>> 32 | (long)k3 << 40 >>> 40) ^ key ^ 0x1e16f24b2ea2L;
		// The stored attribute length is discarded; the body is parsed field by field.
		in.readInt();
		maxStack = in.readUnsignedShort();
		maxLocals = in.readUnsignedShort();
		int codeLength = in.readInt();
		// Method code is capped at 65535 bytes; a negative value means the u4 exceeded
		// Integer.MAX_VALUE.
		if(codeLength < 0 || codeLength > 65535)
			throw new IOException("invalid code length: " + codeLength);
		info = new byte[codeLength];
		in.readFully(info);
		exceptionTable = new ExceptionTable(cp, in);
		attributes = new ArrayList();
		int attributeCount = in.readUnsignedShort();
		try
		{
			// An IOException from any nested attribute aborts the read and is rethrown unchanged.
			for(int i = 0; i < attributeCount; i++)
				attributes.add(Attribute2.read((int)(seed >>> 32), (int)seed, cp, in));

		}
		catch(IOException e)
		{
			throw e;
		}
	}

	@Override
	public Attribute2 copy(ConstantPool2 cp, Map classMap, byte k1, int k2, int k3)
		throws DecodeException
	{
		// k1 fills the top byte, k2 bits 24-55 and k3 the low 24 bits; the XORed value is split
		// into the long and int the copy constructor takes.
		long seed = (long) k1 << 56 | (long) k2 << 32 >>> 8 | (long) k3 << 40 >>> 40;
		long packed = seed ^ 0x78e31d19b0bcL;
		try
		{
			return new CodeAttribute2(cp, this, packed >>> 32, classMap, (int)(packed << 32 >>> 32));
		}
		catch(AttributeRegistry e)
		{
			throw new DecodeException(decryptString(2939, 0x203312ce8fc3268eL ^ seed));
		}
	}

	@Override
	public int getLength()
	{
		// Counts the 6-byte name and length header: 6 + 2 max stack + 2 max locals + 4 code length
		// + 2 exception count + 2 attribute count = 18, plus code, 8 bytes per handler and the
		// nested attributes. Ten code bytes, one handler and no attributes give 36.
		return 18 + info.length + exceptionTable.size() * 8 + Attribute2.lengthOf(attributes);
	}

	@Override
	void write(DataOutputStream out)
		throws IOException
	{
		out.writeShort(nameIndex);
		// The length field excludes the 2-byte name index and the 4-byte field itself, hence minus
		// 6.
		out.writeInt(getLength() - 6);
		out.writeShort(maxStack);
		out.writeShort(maxLocals);
		out.writeInt(info.length);
		out.write(info);
		exceptionTable.write(out);
		out.writeShort(attributes.size());
		Attribute2.writeAll(attributes, out);
	}

	@Override
	public byte[] getInfo(byte k1, long k2)
	{
		String message = decryptString(19984, 0x78620efffd07f90cL ^ ((long) k1 << 56 | k2 << 8 >>> 8));
		throw new UnsupportedOperationException(message);
	}

	@Override
	public void setInfo(int k1, byte[] newInfo, byte k2, int k3)
	{
		String message = decryptString(29106, 0x2e48dac4557085eL ^ ((long) k1 << 32 | (long) k2 << 56 >>> 32 | (long) k3 << 40 >>> 40));
		throw new UnsupportedOperationException(message);
	}

	@Override
	void renameMembers(String oldName, String newName)
	{
		// Only the nested attributes are visited; the bytecode is not scanned.
		Attribute2.renameMemberIn(attributes, oldName, newName);
	}

	@Override
	void remapMembers(Map classMap)
	{
		Attribute2.remapMembersIn(attributes, classMap);
	}

	@Override
	void remapAll(Map classMap)
	{
		Attribute2.remapIn(attributes, classMap);
	}

	public String getClassName()
	{
		return getConstantPool().getClassName();
	}

	public int getMaxStack()
	{
		return maxStack;
	}

	public void setMaxStack(int maxStack)
	{
		this.maxStack = maxStack;
	}

	/**
	 * Stores the MaxStackComputer result in maxStack and returns it; the arguments are slices of a
	 * constant mixed with key.
	 */
	public int computeMaxStack()
		throws AttributeRegistry
	{
		long packed = key ^ 0x6935f70e6c9L ^ 0x2477b319aa8eL;
		maxStack = (new MaxStackComputer(this)).compute((short)(int)(packed >>> 48), (int)(packed << 16 >>> 32), (int)(packed << 48 >>> 48));
		return maxStack;
	}

	public int getMaxLocals()
	{
		return maxLocals;
	}

	public void setMaxLocals(int maxLocals)
	{
		this.maxLocals = maxLocals;
	}

	public int getCodeLength()
	{
		return info.length;
	}

	/**
	 * Returns the info array itself, so writes to it change this attribute's code.
	 */
	public byte[] getCode()
	{
		return info;
	}

	/**
	 * Goes through the superclass setInfo because this class's override always throws; the key
	 * arguments are repacked with key into that method's layout.
	 */
	void patchCode(int k1, int k2, byte code[], short k3)
	{
		long packed = key;
		packed ^= (long)k1 << 32 ^ (long)k2 << 48 >>> 32 ^ (long)k3 << 48 >>> 48;
		packed ^= 0x31285e5daf13L;
		super.setInfo((int)(packed >>> 32), code, (byte)((int)(packed << 32 >>> 56)), (int)(packed << 40 >>> 40));
	}

	public CodeWriter2 codeEditor()
	{
		return new CodeWriter2(this);
	}

	public ExceptionTable getExceptionTable()
	{
		return exceptionTable;
	}

	public List getAttributes()
	{
		return attributes;
	}

	public Attribute2 getAttribute(String name)
	{
		return Attribute2.find(attributes, name);
	}

	/**
	 * Removes attributes under the looked-up name, then appends the argument; passing null only
	 * removes.
	 */
	public void setAttribute(int k1, char k2, char k3, ClassSource attribute)
	{
		try
		{
			Attribute2.removeNamed(attributes, decryptString(4564, 0x23155e3b8ba5c20dL ^ (((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ key)));
		}
		catch(DecodeException e)
		{
			// The checked DecodeException is rethrown unchecked, so no throws clause is needed.
			throw sneakyThrow(e);
		}
		if(attribute != null)
			attributes.add(attribute);
	}

	public void setAttribute(int k1, long k2, CodeAttribute code)
	{
		try
		{
			Attribute2.removeNamed(attributes, decryptString(20827, 0x76f22c18a78fddaaL ^ (((long) k1 << 32 | k2 << 32 >>> 32) ^ key)));
		}
		catch(DecodeException e)
		{
			throw sneakyThrow(e);
		}
		if(code != null)
			attributes.add(code);
	}

	/**
	 * The target array has the same length and is assigned to target.info before copying;
	 * JumpRecord.apply then handles the recorded ldc sites, and the constructor stores its result
	 * as the copy's info.
	 */
	private byte[] buildCode(ConstantPool2 newPool, Map classMap, ExceptionTable exceptions, CodeAttribute2 target) throws AttributeRegistry {
		long seed = key ^ 0x128a6a531919L;
		long copyKey1 = (seed ^ 0x263f2abcf286L) >>> 32;
		char copyKey2 = (char)(int) ((seed ^ 0x263f2abcf286L) << 32 >>> 48);
		char copyKey3 = (char)(int) ((seed ^ 0x263f2abcf286L) << 48 >>> 48);
		int codeLength = getCodeLength();
		byte[] targetCode = new byte[codeLength];
		target.info = targetCode;
		JumpRecord records = copyCode((int)copyKey1, info, 0, codeLength, copyKey2, getConstantPool(), targetCode, copyKey3, newPool, classMap);
		return JumpRecord.apply(targetCode, records, exceptions, target);
	}

	/**
	 * Walks source from start to end one instruction at a time, sized by
	 * CodeWriter2.instructionEnd, copying bytes to the same offsets in target and moving pool
	 * indices from cp into newPool. Returns a linked list of ldc sites whose new index needs more
	 * than one byte.
	 */
	private static JumpRecord copyCode(int k1, byte[] source, int start, int end, char k2, ConstantPool2 cp, byte[] target, int k3, ConstantPool2 newPool, Map classMap) throws AttributeRegistry {
		long salt = key ^ 0x5b1338093590L;
		long seed = ((long)k1) << 32 ^ (long)k2 << 48 >>> 32 ^ (long)k3 << 48 >>> 48;
		seed ^= salt;

		int endKey1 = (int) (seed >>> 48);
		int endKey2 = (int) ((seed << 16) >>> 32);
		int endKey3 = (int) ((seed << 48) >>> 48);

		Attribute2[] flag = AttributeRegistry.registered();
		JumpRecord records = null;
		for(int i = start; i < end;)
		{
			int opEnd = CodeWriter2.instructionEnd((char)endKey1, endKey2, source, i, endKey3);
			int next = opEnd;
			target[i] = source[i];
			// with the registry set, only the first opcode is copied
			if(flag != null)
				return records;
			switch(source[i] & 0xff)
			{
			case 18: // ldc
				// ldc carries a one-byte index, but copyEntry may return any index in the new
				// pool.
				int index = source[i + 1] & 0xff;
				int newIndex = cp.copyEntry(index, newPool, classMap);
				if(k2 > 0)
					index = newIndex;
				if(newIndex < 256)
				{
					target[i + 1] = (byte)index;
				} else
				{
					// the index no longer fits in one byte; recorded for rewriting
					target[i] = 0;
					target[i + 1] = 0;
					// Records are prepended, so the list runs from the highest offset down.
					JumpRecord record = new JumpRecord();
					record.offset = i;
					record.index = index;
					record.next = records;
					records = record;
				}
				break;

			// Opcodes whose two-byte pool index follows the opcode: ldc_w, ldc2_w, field access,
			// invokes, new, anewarray, checkcast and instanceof.
			case 19:
			case 20:
			case 178:
			case 179:
			case 180:
			case 181:
			case 182:
			case 183:
			case 184:
			case 187:
			case 189:
			case 192:
			case 193:
				if(k2 > 0)
					remapIndex(i + 1, source, cp, target, newPool, classMap);
				else
					next = i + 1;
				break;

			case 185: // invokeinterface
				if(k3 < 0)
				{
					next = i + 1;
					break;
				}
				remapIndex(i + 1, source, cp, target, newPool, classMap);
				// The count byte and trailing byte after the index are copied unchanged.
				target[i + 3] = source[i + 3];
				target[i + 4] = source[i + 4];
				break;

			case 186: // invokedynamic
				if(k2 > 0)
				{
					remapIndex(i + 1, source, cp, target, newPool, classMap);
					// The two bytes after the index are written as zero.
					target[i + 3] = 0;
					target[i + 4] = 0;
				} else
					next = i + 1;
				break;

			case 197: // multianewarray
				remapIndex(i + 1, source, cp, target, newPool, classMap);
				// The dimension count byte is copied as is.
				target[i + 3] = source[i + 3];
				break;

			default:
				if(k3 <= 0)
				{
					next = i + 1;
					break;
				}
				// No pool index here, so operand bytes are copied verbatim up to opEnd.
				for(int j = i + 1; j < opEnd; j++)
					target[j] = source[j];
				break;
			}
			i = next;
		}

		return records;
	}

	private static void remapIndex(int pos, byte[] source, ConstantPool2 cp, byte[] target, ConstantPool2 newPool, Map classMap)
	{
		// Big-endian u2: bytes 0x01 0x2C give 300, and a new index of 300 is written back as 0x01
		// 0x2C.
		int index = ((source[pos] & 0xff) << 8) | (source[pos + 1] & 0xff);
		index = cp.copyEntry(index, newPool, classMap);
		target[pos] = (byte)(index >> 8);
		target[pos + 1] = (byte)index;
	}

	/**
	 * Shifts each local-variable index at or above firstLocal by shift, widening instructions as
	 * needed, then raises maxLocals by shift.
	 */
	public void resizeCode(int firstLocal, int shift)
			throws AttributeRegistry
	{
		CodeWriter2 editor = codeEditor();

		while (editor.hasNext())
			resizeInstruction(editor, firstLocal, shift);

		setMaxLocals(getMaxLocals() + shift);
	}

	private static void resizeInstruction(CodeWriter2 editor, int firstLocal, int shift) throws AttributeRegistry
	{
		long seed = key ^ 0x102668f0a9d8L;
		// Moves the editor to the next instruction; the key arguments are slices of a constant
		// mixed with key.
		int pos = editor.nextInstruction((int) ((seed ^ 0x4da9bf8fc04eL) >>> 32), (char) ((seed ^ 0x4da9bf8fc04eL) << 32 >>> 48), (char) ((seed ^ 0x4da9bf8fc04eL) << 48 >>> 48));

		int opcode = editor.byteAt(pos);
		int index;
		// Ranges: 21-25 loads with a byte index, 26-45 short loads, 46-53 array loads using no
		// local, 54-58 stores with a byte index, 59-78 short stores, then 132 iinc, 169 ret and
		// 196 wide.
		if(opcode < 21)
			return;
		if(opcode < 79)
		{
			if(opcode < 26)
			{
				resizeVarInsn(editor, pos, opcode, firstLocal, shift);
				return;
			}
			if(opcode < 46)
			{
				resizeShortForm(editor, pos, opcode, firstLocal, shift, 26, 21);
				return;
			}
			if(opcode < 54)
				return;
			if(opcode < 59)
			{
				resizeVarInsn(editor, pos, opcode, firstLocal, shift);
				return;
			} else
			{
				resizeShortForm(editor, pos, opcode, firstLocal, shift, 59, 54);
				return;
			}
		}
		if(opcode == 132)
		{
			index = editor.byteAt(pos + 1);
			if(index < firstLocal)
				return;
			if(index + shift < 256)
			{
				editor.setByte(index + shift, pos + 1);
				return;
			} else
			{
				byte increment = (byte)editor.byteAt(pos + 2);
				int insert = editor.insertGap(3);
				editor.setByte(196, insert - 3);
				editor.setByte(132, insert - 2);
				editor.setShort(index + shift, insert - 1);
				editor.setShort(increment, insert + 1);
				return;
			}
		}
		if(opcode == 169)
		{
			resizeVarInsn(editor, pos, opcode, firstLocal, shift);
			return;
		}
		if(opcode == 196)
		{
			// Under wide the u2 index follows the prefix and the inner opcode, so only the rewrite
			// is needed.
			index = editor.shortAt(pos + 2);
			if(index < firstLocal)
				return;
			editor.setShort(index + shift, pos + 2);
		}
	}

	/**
	 * For opcode plus u1 index: rewritten in place while the new index is below 256, otherwise
	 * grown by two bytes into wide, opcode, u2 index.
	 */
	private static void resizeVarInsn(CodeWriter2 editor, int pos, int opcode, int firstLocal, int shift) throws AttributeRegistry
	{
		int index = editor.byteAt(pos + 1);
		if(index < firstLocal)
			return;
		if(index + shift < 256)
		{
			editor.setByte(index + shift, pos + 1);
			return;
		} else
		{
			int insert = editor.insertGap(2);
			editor.setByte(196, insert - 2);
			editor.setByte(opcode, insert - 1);
			editor.setShort(index + shift, insert);
			return;
		}
	}

	/**
	 * Short forms encode the local in the opcode, four per type. Opcode 28 with shortBase 26 is
	 * local 2 of the first type; shift 1 gives opcode 29, while shift 3 gives local 5, which needs
	 * longOpcode 21 with a byte index.
	 */
	private static void resizeShortForm(CodeWriter2 editor, int pos, int opcode, int firstLocal, int shift, int shortBase, int longBase) throws AttributeRegistry
	{
		int index = (opcode - shortBase) % 4;
		if(index < firstLocal)
			return;
		if(index + shift < 4)
		{
			editor.setByte(opcode + shift, pos);
			return;
		}
		int longOpcode = (opcode - shortBase) / 4 + longBase;
		if(index + shift < 256)
		{
			int insert = editor.insertGap(1);
			editor.setByte(longOpcode, insert - 1);
			editor.setByte(index + shift, insert);
		} else
		{
			int insert = editor.insertGap(3);
			editor.setByte(196, insert - 1);
			editor.setByte(longOpcode, insert);
			editor.setShort(index + shift, insert + 1);
		}
	}

	/**
	 * Decodes one-, two- and three-byte sequences as class files store strings. Bytes 0xC3 0xA9
	 * give (0x03 << 6) | 0x29 = 0xE9. A three-byte lead with fewer than two bytes after it is
	 * dropped.
	 */
	private static String decodeModifiedUtf8(byte[] raw) {
		int utfLen = raw.length, count = 0, a;
		char res[] = new char[utfLen];
		for (int i = 0; i < utfLen; ++i) {
			if ((a = 0xff & raw[i]) < 192) {
				res[count++] = (char) a;
			} else if (a < 224) {
				res[count++] = (char) (((a & 0x1f) << 6) | (raw[++i] & 0x3f));
			} else if (i < utfLen - 2) {
				char high = (char) (((a & 0xf) << 12) | (raw[++i] & 0x3f) << 6);
				res[count++] = (char) (high | (raw[++i] & 0x3f));
			}
		}
		return new String(res, 0, count);
	}
	/**
	 * The slot is unmasked with the low 15 bits of shift, and the eight bytes of shift, high
	 * first, form the DES key. Each result is stored in decryptedStrings and served from there
	 * afterwards.
	 */
	private static String decryptString(int index, long shift) {
		try {
			index ^= (int) (shift & 0x7fff) ^ 0x3cb4;
			if(decryptedStrings[index] == null) {
				Object[] instPair;
				try {
					Long tid = Thread.currentThread().getId();
					instPair = (Object[]) cipherCache.get(tid);
					if(instPair == null) {
						instPair = new Object[3];
						instPair[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						instPair[1] = SecretKeyFactory.getInstance("DES");
						instPair[2] = new IvParameterSpec(new byte[8]);
						cipherCache.put(tid, instPair);
					}
				} catch(java.lang.Exception e) {
					throw new RuntimeException("selrovo/dx", e);
				}
				byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte) (shift >>> 56);
				for(int i = 1; i < 8; ++i)
					keyBytes[i] = (byte) (shift << (i * 8) >>> 56);
				DESKeySpec rawKey = new DESKeySpec(keyBytes);
				SecretKey secretKey = ((SecretKeyFactory) instPair[1]).generateSecret(rawKey);
				((Cipher) instPair[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) instPair[2]);
				byte[] asciiBytes = encryptedStrings[index].getBytes("ISO-8859-1");
				decryptedStrings[index] = decodeModifiedUtf8(((Cipher) instPair[0]).doFinal(asciiBytes));
			}
			return decryptedStrings[index];
		} catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * The cast to a type parameter is erased, so any Throwable escapes without a throws
	 * declaration; callers write throw sneakyThrow(e) so the compiler sees a throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	static {
		// key must be set first, since seed and every later decryptString argument depend on it.
		key = CachedBitKey.create(-8812376632335631649L, -2873506711524611991L, null).mix(71997210753449L);
		cipherCache = new HashMap(13);
		try {
			long seed = key ^ 0x553b664073ddL;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (seed >>> 56);
			for(int i = 1; i < 8; ++i)
				keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			String strings[] = new String[8];
			int count = 0;
			// two packed blocks; each entry after a block's first one is preceded by its length
			String packed = "";
			int packedLength = packed.length();
			int entryLength = '\u0018';
			boolean lastBlock = false;
			int pos = -1;
			while(true) {
				pos++;
				String entry = packed.substring(pos, pos + entryLength);
				strings[count++] = decodeModifiedUtf8(cipher.doFinal(entry.getBytes("ISO-8859-1"))).intern();
				if((pos += entryLength) < packedLength) {
					entryLength = packed.charAt(pos);
					continue;
				}
				// After the first block is used up the loop switches once to the second block,
				// then stops.
				if(lastBlock)
					break;
				packed = "";
				packedLength = packed.length();
				entryLength = '(';
				pos = -1;
				lastBlock = true;
			}
			encryptedStrings = strings;
			decryptedStrings = new String[8];
			// Set last, because decryptString reads both string tables filled just above.
			ATTRIBUTE_NAME = decryptString(29365, seed ^ 0x62b7cf9453e18191L);
		} catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}
}
