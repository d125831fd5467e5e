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
	private int maxStack;
	private int maxLocals;
	private ExceptionTable exceptionTable;
	private ArrayList attributes;
	private static final long key;
	private static final String[] encryptedStrings;
	private static final String[] decryptedStrings;
	private static final Map cipherCache;

	public CodeAttribute2(ConstantPool2 cp, int keyHi, int keyMid, char keyLo, int maxStack, int maxLocals, byte[] code, ExceptionTable exceptionTable)
	{
		super(cp, decryptString(1774, 0x22fdde2897350576L ^ (((long) keyHi << 32 | (long) keyMid << 48 >>> 32 | (long) keyLo << 48 >>> 48) ^ key)));
		this.maxStack = maxStack;
		this.maxLocals = maxLocals;
		this.info = code;
		this.exceptionTable = exceptionTable;
		attributes = new ArrayList();
	}

	private CodeAttribute2(ConstantPool2 cp, CodeAttribute2 old, long pass, Map cMap, int sourceOwnerHash)
		throws AttributeRegistry
	{
		super(cp, decryptString(8283, 0x98b29295296015fL ^ ((pass << 32 | (long) sourceOwnerHash << 32 >>> 32) ^ key)));
		long rk = (pass << 32 | (long) sourceOwnerHash << 32 >>> 32) ^ key;
		long ownerHash = rk ^ 0x34b150628cf0L;
		maxStack = old.getMaxStack();
		maxLocals = old.getMaxLocals();
		exceptionTable = old.getExceptionTable().copy(cp, cMap);
		attributes = new ArrayList();
		List oAttrs = old.getAttributes();
		for(int i = 0; i < oAttrs.size(); i++)
			attributes.add(((Attribute2)oAttrs.get(i)).copy(cp, cMap, (byte)(int)(ownerHash >>> 56), (int)(ownerHash << 8 >>> 32), (int)(ownerHash << 40 >>> 40)));

		info = old.buildCode(cp, cMap, exceptionTable, this);
	}

	CodeAttribute2(int nameIndex, ConstantPool2 cp, int signature, DataInputStream in, byte ownerHash1, int ownerHash2)
		throws IOException
	{
		super(cp, signature, ((byte[]) (null)));
		long rk = ((long)nameIndex << 32 | (long)ownerHash1 << 56 >>> 32 | (long)ownerHash2 << 40 >>> 40) ^ key ^ 0x1e16f24b2ea2L;
		in.readInt();
		maxStack = in.readUnsignedShort();
		maxLocals = in.readUnsignedShort();
		int codeLength = in.readInt();
		if(codeLength < 0 || codeLength > 65535)
			throw new IOException("invalid code length: " + codeLength);
		info = new byte[codeLength];
		in.readFully(info);
		exceptionTable = new ExceptionTable(cp, in);
		attributes = new ArrayList();
		int nattributes = in.readUnsignedShort();
		try
		{
			for(int i = 0; i < nattributes; i++)
				attributes.add(Attribute2.read((int)(rk >>> 32), (int)rk, cp, in));

		}
		catch(IOException e)
		{
			throw e;
		}
	}

	@Override
	public Attribute2 copy(ConstantPool2 cp, Map cMap, byte ownerHash, int sourceOwnerHash1, int sourceOwnerHash2)
		throws DecodeException
	{
		long rk = (long) ownerHash << 56 | (long) sourceOwnerHash1 << 32 >>> 8 | (long) sourceOwnerHash2 << 40 >>> 40;
		long pass = rk ^ 0x78e31d19b0bcL;
		try
		{
			return new CodeAttribute2(cp, this, pass >>> 32, cMap, (int)(pass << 32 >>> 32));
		}
		catch(AttributeRegistry e)
		{
			throw new DecodeException(decryptString(2939, 0x203312ce8fc3268eL ^ rk));
		}
	}

	@Override
	public int getLength()
	{
		return 18 + info.length + exceptionTable.size() * 8 + Attribute2.lengthOf(attributes);
	}

	@Override
	void write(DataOutputStream out)
		throws IOException
	{
		out.writeShort(nameIndex);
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
	public byte[] getInfo(byte entryIndex, long ownerIndex)
	{
		String s = decryptString(19984, 0x78620efffd07f90cL ^ ((long) entryIndex << 56 | ownerIndex << 8 >>> 8));
		throw new UnsupportedOperationException(s);
	}

	@Override
	public void setInfo(int entryIndex, byte[] b, byte ownerIndex1, int ownerIndex2)
	{
		String s = decryptString(29106, 0x2e48dac4557085eL ^ ((long) entryIndex << 32 | (long) ownerIndex1 << 56 >>> 32 | (long) ownerIndex2 << 40 >>> 40));
		throw new UnsupportedOperationException(s);
	}

	@Override
	void renameMembers(String oldName, String newName)
	{
		Attribute2.renameMemberIn(attributes, oldName, newName);
	}

	@Override
	void remapMembers(Map mmap)
	{
		Attribute2.remapMembersIn(attributes, mmap);
	}

	@Override
	void remapAll(Map cmap)
	{
		Attribute2.remapIn(attributes, cmap);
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

	public int computeMaxStack()
		throws AttributeRegistry
	{
		long qy = key ^ 0x6935f70e6c9L ^ 0x2477b319aa8eL;
		maxStack = (new MaxStackComputer(this)).compute((short)(int)(qy >>> 48), (int)(qy << 16 >>> 32), (int)(qy << 48 >>> 48));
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

	public byte[] getCode()
	{
		return info;
	}

	void patchCode(int start, int owner, byte code[], short oldLen)
	{
		long rt = key;
		rt ^= (long)start << 32 ^ (long)owner << 48 >>> 32 ^ (long)oldLen << 48 >>> 48;
		rt ^= 0x31285e5daf13L;
		super.setInfo((int)(rt >>> 32), code, (byte)((int)(rt << 32 >>> 56)), (int)(rt << 40 >>> 40));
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

	public void setAttribute(int i, char j, char ownerHash, ClassSource attribute)
	{
		try
		{
			Attribute2.removeNamed(attributes, decryptString(4564, 0x23155e3b8ba5c20dL ^ (((long) i << 32 | (long) j << 48 >>> 32 | (long) ownerHash << 48 >>> 48) ^ key)));
		}
		catch(DecodeException e)
		{
			throw sneakyThrow(e);
		}
		if(attribute != null)
			attributes.add(attribute);
	}

	public void setAttribute(int h, long itrHash, CodeAttribute code)
	{
		try
		{
			Attribute2.removeNamed(attributes, decryptString(20827, 0x76f22c18a78fddaaL ^ (((long) h << 32 | itrHash << 32 >>> 32) ^ key)));
		}
		catch(DecodeException e)
		{
			throw sneakyThrow(e);
		}
		if(code != null)
			attributes.add(code);
	}

	private byte[] buildCode(ConstantPool2 cp, Map cMap, ExceptionTable oEx, CodeAttribute2 targetOwner) throws AttributeRegistry {
		long rc = key ^ 0x128a6a531919L;
		long d = (rc ^ 0x263f2abcf286L) >>> 32;
		char h = (char)(int) ((rc ^ 0x263f2abcf286L) << 32 >>> 48);
		char a = (char)(int) ((rc ^ 0x263f2abcf286L) << 48 >>> 48);
		int codeLength = getCodeLength();
		byte[] targetCode = new byte[codeLength];
		targetOwner.info = targetCode;
		JumpRecord jumpTable = rewriteJumps((int)d, info, 0, codeLength, h, getConstantPool(), targetCode, a, cp, cMap);
		return JumpRecord.apply(targetCode, jumpTable, oEx, targetOwner);
	}

	private static JumpRecord rewriteJumps(int d, byte[] s, int start, int end, char h, ConstantPool2 cp, byte[] t, int a, ConstantPool2 cp2, Map cMap) throws AttributeRegistry {
		long o = key ^ 0x5b1338093590L;
		long r = ((long)d) << 32 ^ (long)h << 48 >>> 32 ^ (long)a << 48 >>> 48;
		r ^= o;

		int ch1 = (int) (r >>> 48);
		int ch2 = (int) ((r << 16) >>> 32);
		int wide = (int) ((r << 48) >>> 48);

		Attribute2[] fixedInstructionLen = AttributeRegistry.registered();
		JumpRecord jt = null;
		for(int i = start; i < end;)
		{
			int opEnd = CodeWriter2.instructionEnd((char)ch1, ch2, s, i, wide);
			int next = opEnd;
			t[i] = s[i];
			// with the registry set, only the first opcode is copied
			if(fixedInstructionLen != null)
				return jt;
			switch(s[i] & 0xff)
			{
			case 18: // ldc
				int index = s[i + 1] & 0xff;
				int newIndex = cp.copyEntry(index, cp2, cMap);
				if(h > 0)
					index = newIndex;
				if(newIndex < 256)
				{
					t[i + 1] = (byte)index;
				} else
				{
					// the index no longer fits in one byte; recorded for rewriting
					t[i] = 0;
					t[i + 1] = 0;
					JumpRecord record = new JumpRecord();
					record.offset = i;
					record.index = index;
					record.next = jt;
					jt = record;
				}
				break;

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
				if(h > 0)
					remapIndex(i + 1, s, cp, t, cp2, cMap);
				else
					next = i + 1;
				break;

			case 185: // invokeinterface
				if(a < 0)
				{
					next = i + 1;
					break;
				}
				remapIndex(i + 1, s, cp, t, cp2, cMap);
				t[i + 3] = s[i + 3];
				t[i + 4] = s[i + 4];
				break;

			case 186: // invokedynamic
				if(h > 0)
				{
					remapIndex(i + 1, s, cp, t, cp2, cMap);
					t[i + 3] = 0;
					t[i + 4] = 0;
				} else
					next = i + 1;
				break;

			case 197: // multianewarray
				remapIndex(i + 1, s, cp, t, cp2, cMap);
				t[i + 3] = s[i + 3];
				break;

			default:
				if(a <= 0)
				{
					next = i + 1;
					break;
				}
				for(int j = i + 1; j < opEnd; j++)
					t[j] = s[j];
				break;
			}
			i = next;
		}

		return jt;
	}

	private static void remapIndex(int pos, byte[] s, ConstantPool2 cp, byte[] t, ConstantPool2 cp2, Map cMap)
	{
		int as16 = ((s[pos] & 0xff) << 8) | (s[pos + 1] & 0xff);
		as16 = cp.copyEntry(as16, cp2, cMap);
		t[pos] = (byte)(as16 >> 8);
		t[pos + 1] = (byte)as16;
	}

	public void resizeCode(int a, int s)
			throws AttributeRegistry
	{
		CodeWriter2 ow = codeEditor();

		while (ow.hasNext())
			resizeInstruction(ow, a, s);

		setMaxLocals(getMaxLocals() + s);
	}

	private static void resizeInstruction(CodeWriter2 ow, int a, int s) throws AttributeRegistry
	{
		long amy = key ^ 0x102668f0a9d8L;
		int i = ow.nextInstruction((int) ((amy ^ 0x4da9bf8fc04eL) >>> 32), (char) ((amy ^ 0x4da9bf8fc04eL) << 32 >>> 48), (char) ((amy ^ 0x4da9bf8fc04eL) << 48 >>> 48));

		int opcode = ow.byteAt(i);
		int args;
		if(opcode < 21)
			return;
		if(opcode < 79)
		{
			if(opcode < 26)
			{
				resizeVarInsn(ow, i, opcode, a, s);
				return;
			}
			if(opcode < 46)
			{
				resizeSwitch(ow, i, opcode, a, s, 26, 21);
				return;
			}
			if(opcode < 54)
				return;
			if(opcode < 59)
			{
				resizeVarInsn(ow, i, opcode, a, s);
				return;
			} else
			{
				resizeSwitch(ow, i, opcode, a, s, 59, 54);
				return;
			}
		}
		if(opcode == 132)
		{
			args = ow.byteAt(i + 1);
			if(args < a)
				return;
			if(args + s < 256)
			{
				ow.setByte(args + s, i + 1);
				return;
			} else
			{
				byte v = (byte)ow.byteAt(i + 2);
				int insert = ow.insertGap(3);
				ow.setByte(196, insert - 3);
				ow.setByte(132, insert - 2);
				ow.setShort(args + s, insert - 1);
				ow.setShort(v, insert + 1);
				return;
			}
		}
		if(opcode == 169)
		{
			resizeVarInsn(ow, i, opcode, a, s);
			return;
		}
		if(opcode == 196)
		{
			args = ow.shortAt(i + 2);
			if(args < a)
				return;
			ow.setShort(args + s, i + 2);
		}
	}

	private static void resizeVarInsn(CodeWriter2 ow, int i, int opcode, int a, int s) throws AttributeRegistry
	{
		int args = ow.byteAt(i + 1);
		if(args < a)
			return;
		if(args + s < 256)
		{
			ow.setByte(args + s, i + 1);
			return;
		} else
		{
			int insert = ow.insertGap(2);
			ow.setByte(196, insert - 2);
			ow.setByte(opcode, insert - 1);
			ow.setShort(args + s, insert);
			return;
		}
	}

	private static void resizeSwitch(CodeWriter2 ow, int i, int opcode, int a, int s, int base, int eval) throws AttributeRegistry
	{
		int pad = (opcode - base) % 4;
		if(pad < a)
			return;
		if(pad + s < 4)
		{
			ow.setByte(opcode + s, i);
			return;
		}
		int original = (opcode - base) / 4 + eval;
		if(pad + s < 256)
		{
			int insert = ow.insertGap(1);
			ow.setByte(original, insert - 1);
			ow.setByte(pad + s, insert);
		} else
		{
			int insert = ow.insertGap(3);
			ow.setByte(196, insert - 1);
			ow.setByte(original, insert);
			ow.setShort(pad + s, insert + 1);
		}
	}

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

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	static {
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
			ATTRIBUTE_NAME = decryptString(29365, seed ^ 0x62b7cf9453e18191L);
		} catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}
}
