package selrovo;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class OpcodePrinter extends InstructionVisitor {
    private PrintWriter writer;
    private int offset;
    private static final long seed = CachedBitKey.create(-4287460263413663292L, 6116081625303593782L, null).extract(220497791972932L);
    private static final String[] encryptedStrings;
    private static final String[] decodedCache;
    private static final Map cipherCache = new HashMap(13);

    public static void disassemble(final ClassSource classSource, final short n, final char c, final int n2, final PrintWriter printWriter) {
        final long n3 = ((long)n << 48 | (long)c << 48 >>> 16 | (long)n2 << 32 >>> 32) ^ OpcodePrinter.seed;
        final long n4 = n3 ^ 0x3F5F3D4813BDL;
        final int n5 = (int)(n4 << 48 >>> 48);
        final int n6 = (int)((n3 ^ 0x68E091B04EB9L) >>> 56);
        final long n7 = (n3 ^ 0x68E091B04EB9L) << 8 >>> 8;
        try {
            new OpcodePrinter(classSource.fetchBytes((byte)n6, n7), printWriter).decode(n4 >>> 16, (short)n5);
        }
        catch (AttributeRegistry attributeRegistry) {
            printWriter.println(attributeRegistry.getMessage());
        }
    }
    
    OpcodePrinter(final byte[] bytes, final PrintWriter writer) {
        super(bytes);
        this.writer = writer;
        this.offset = -1;
    }
    
    @Override
    public void printLabel(final short n, final short n2, final int n3, final int n4, final int n5) {
        final long n6 = (long)n << 48 | (long)n2 << 48 >>> 16 | (long)n5 << 32 >>> 32;
        this.offset += n4 + 1;
        this.writer.println(this.offset + decrypt(22536, 0x18BC5FCDB61B2882L ^ n6) + n4);
    }
    
    @Override
    public void printInsn(final int n, final int n2, final int n3, final int n4, final short n5, final int n6, final int n7) {
        final long n8 = (long)n5 << 48 | (long)n6 << 32 >>> 16 | (long)n7 << 48 >>> 48;
        final int n9 = (int)((n8 ^ 0x72B3DBB7ACF4L) >>> 32);
        final int n10 = (int)((n8 ^ 0x72B3DBB7ACF4L) << 32 >>> 48);
        final int n11 = (int)((n8 ^ 0x72B3DBB7ACF4L) << 48 >>> 48);
        this.offset += n2 + 1;
        this.writer.println(this.offset + decrypt(1419, 0x641E849F1F8461EDL ^ n8) + n2);
        this.printOperation(n3, n9, (char)n10, n4, (short)n11);
    }
    
    @Override
    public void printIntInsn(final long n, final int n2, final int n3, final byte b, final int n4) {
        final long n5 = n << 8 | (long)b << 56 >>> 56;
        this.offset += n3 + 1;
        this.writer.println(this.offset + decrypt(2548, 0x37B14F585668DDB0L ^ n5) + n3 + decrypt(18988, 0x1D585A45DEFC1E6FL ^ n5) + n4 + decrypt(443, 0x6C8387AFFB5FD5F7L ^ n5));
    }
    
    @Override
    public void printSwitch(final int n, final int n2, final int[] array, final short n3, final int n4, final int[] array2, final int n5) {
        final long n6 = (long)n3 << 48 | (long)n4 << 32 >>> 16 | (long)n5 << 48 >>> 48;
        final int n7 = (int)((n6 ^ 0x101F235AF89CL) >>> 32);
        final int n8 = (int)((n6 ^ 0x101F235AF89CL) << 32 >>> 48);
        final int n9 = (int)((n6 ^ 0x101F235AF89CL) << 48 >>> 48);
        this.offset += n2 + 1;
        this.writer.println(this.offset + decrypt(31588, 0x60B26E781A144B6DL ^ n6) + n2);
        try {
            for (int i = 0; i < array.length; ++i) {
                this.printOperation(array[i], n7, (char)n8, array2[i], (short)n9);
            }
        }
        catch (DecodeException ex) {
            throw unwrap(ex);
        }
    }
    
    @Override
    public void printTableSwitch(final long n, final int n2, final int n3, final int[] array, final int n4, final int[] array2, final int[] array3, final int[] array4) {
        final long n5 = n << 32 | (long)n4 << 32 >>> 32;
        final int n6 = (int)((n5 ^ 0x61271152D1FBL) >>> 32);
        final int n7 = (int)((n5 ^ 0x61271152D1FBL) << 32 >>> 48);
        final int n8 = (int)((n5 ^ 0x61271152D1FBL) << 48 >>> 48);
        final Attribute2[] defaultAttributes = AttributeRegistry.defaultAttributes();
        this.offset += n3 + 1;
        final Attribute2[] array5 = defaultAttributes;
        this.writer.println(this.offset + decrypt(20492, 0x698031CB5C0CC97EL ^ n5) + n3);
        this.writer.println(decrypt(29317, 0x1BC22A7358696BE9L ^ n5));
        int i = 0;
        while (true) {
            if (i < array.length) {
                try {
                    this.printOperation(array[i], n6, (char)n7, array2[i], (short)n8);
                    ++i;
                    if (array5 != null) {
                        break;
                    }
                    if (array5 == null) {
                        continue;
                    }
                }
                catch (DecodeException ex) {
                    throw unwrap(ex);
                }
            }
            this.writer.println(decrypt(13553, 0x2911A039B9B1AD9EL ^ n5));
            break;
        }
        for (int j = 0; j < array3.length; ++j) {
            this.printOperation(array3[j], n6, (char)n7, array4[j], (short)n8);
            if (array5 != null) {
                break;
            }
        }
    }
    
    private void printOperation(final int n, final int n2, final char c, final int n3, final short n4) {
        final long n5 = ((long)n2 << 32 | (long)c << 48 >>> 32 | (long)n4 << 48 >>> 48) ^ OpcodePrinter.seed;
        String s = null;
        switch (n) {
            case 0: {
                s = decrypt(13857, 0x5186DC9019FCC148L ^ n5);
                break;
            }
            case 1: {
                s = decrypt(7214, 0x7C1FCFD51160EB45L ^ n5);
                break;
            }
            case 2: {
                s = decrypt(15810, 0x283B8DCAA21CCAADL ^ n5);
                break;
            }
            case 3: {
                s = decrypt(3861, 0x996EC31F74B7877L ^ n5);
                break;
            }
            case 4: {
                s = decrypt(3556, 0x3B78B5C78E1C7A83L ^ n5);
                break;
            }
            case 5: {
                s = decrypt(13400, 0x296C1B80B762C330L ^ n5);
                break;
            }
            case 6: {
                s = decrypt(406, 0x18FEC32EAC5D76F2L ^ n5);
                break;
            }
            case 7: {
                s = decrypt(8012, 0x45A10B7C26516830L ^ n5) + n3 + ")";
                break;
            }
            case 8: {
                s = decrypt(12556, 0x6D295A162B8C4662L ^ n5) + n3 + ")";
                break;
            }
            default: {
                break;
            }
        }
        this.writer.print(decrypt(21046, 0x467069A582992549L ^ n5));
        this.writer.println(s);
    }
    
    private static DecodeException unwrap(final DecodeException ex) {
        return ex;
    }
    
    // Decodes modified UTF-8 bytes into a string.
    private static String decodeUtf8(final byte[] array) {
        int n = 0;
        int n2 = 0;
        final char[] array2 = new char[n2 = array.length];
        for (int i = 0; i < n2; ++i) {
            final int n3;
            if ((n3 = (0xFF & array[i])) < 192) {
                array2[n++] = (char)n3;
            }
            else if (n3 < 224) {
                char c = (char)((char)(n3 & 0x1F) << 6);
                ++i;
                char c2;
                array2[n++] = (c2 = (char)(c | (char)(array[i] & 0x3F)));
            }
            else if (i < array.length - 2) {
                char c3 = (char)((char)(n3 & 0xF) << 12);
                ++i;
                char c4 = (char)(c3 | (char)(array[i] & 0x3F) << 6);
                ++i;
                char c5;
                array2[n++] = (c5 = (char)(c4 | (char)(array[i] & 0x3F)));
            }
        }
        return new String(array2, 0, n);
    }
    
    // Decrypts the string at the index derived from the key and caches the result; ciphers are kept per thread.
    private static String decrypt(int n, long decodeLong) {
        try {
            n ^= (int)(decodeLong & 0x7FFFL) ^ 0x4803;
            if (OpcodePrinter.decodedCache[n] == null) {
                Object[] array;
                try {
                    final Long cacheKey;
                    if ((array = (Object[])OpcodePrinter.cipherCache.get(cacheKey = Thread.currentThread().getId())) == null) {
                        array = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                        OpcodePrinter.cipherCache.put(cacheKey, array);
                    }
                }
                catch (Exception ex) {
                    throw new RuntimeException("selrovo/F", ex);
                }
                final byte[] key = new byte[8];
                key[0] = (byte)(decodeLong >>> 56);
                for (int i = 1; i < 8; ++i) {
                    key[i] = (byte)(decodeLong << i * 8 >>> 56);
                }
                final DESKeySpec keySpec = new DESKeySpec(key);
                final SecretKey secretKey = ((SecretKeyFactory)array[1]).generateSecret(keySpec);
                ((Cipher)array[0]).init(2, secretKey, (IvParameterSpec)array[2]);
                final byte[] bytes = OpcodePrinter.encryptedStrings[n].getBytes("ISO-8859-1");
                OpcodePrinter.decodedCache[n] = decodeUtf8(((Cipher)array[0]).doFinal(bytes));
            }
            return OpcodePrinter.decodedCache[n];
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
    
    static {
        try {
            long n = OpcodePrinter.seed ^ 0x2657B8CEF5CCL;
            final Cipher instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance("DES");
            final byte[] key = new byte[8];
            key[0] = (byte)(n >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte)(n << i * 8 >>> 56);
            }
            final DESKeySpec keySpec = new DESKeySpec(key);
            final SecretKey secretKey = instance2.generateSecret(keySpec);
            instance.init(2, secretKey, new IvParameterSpec(new byte[8]));
            final String[] decoded = new String[19];
            int n4 = 0;
            String s = "";
            int length = "".length();
            char n3 = ' ';
            int n2 = -1;
            // Each chunk is prefixed by its length; two packed blocks are decrypted in turn.
            outer:
            while (true) {
                ++n2;
                String chunk = s.substring(n2, n2 + n3);
                int state = -1;
                while (true) {
                    final String s2 = decodeUtf8(instance.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (state) {
                        case 0: {
                            decoded[n4++] = s2;
                            if ((n2 += n3) < length) {
                                n3 = s.charAt(n2);
                                break;
                            }
                            encryptedStrings = decoded;
                            decodedCache = new String[19];
                            break outer;
                        }
                        default: {
                            decoded[n4++] = s2;
                            if ((n2 += n3) < length) {
                                n3 = s.charAt(n2);
                                continue outer;
                            }
                            s = "";
                            length = "".length();
                            n3 = '(';
                            n2 = -1;
                            break;
                        }
                    }
                    ++n2;
                    chunk = s.substring(n2, n2 + n3);
                    state = 0;
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
}
