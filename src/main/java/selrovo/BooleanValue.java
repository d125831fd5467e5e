package selrovo;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BooleanValue extends BaseValue {
    private static final long seed = CachedBitKey.create(-102862990774131167L, 4758209251334542097L, null).derive(60971399520172L);
    private static final String[] strings;
    private static final String[] cache;
    private static final Map threadCache = new HashMap(13);

    public BooleanValue(int number, ConstantPool2 constantPool) {
        super('Z', constantPool);
        this.index = number;
    }

    public BooleanValue(boolean b, ConstantPool2 constantPool) {
        super('Z', constantPool);
        setEnabled(b);
    }

    public BooleanValue(ConstantPool2 cp) {
        super('Z', cp);
        setEnabled(false);
    }

    @Override
    Class loadClass(ClassLoader classLoader, short s, int i, int j) {
        return Boolean.TYPE;
    }

    @Override
    Object resolveValue(ClassLoader cl, ClassHolder cd, Method m, int i, int j) {
        return new Boolean(isEnabled());
    }

    public boolean isEnabled() {
        int[] flowState = BaseValue.flowState();
        try {
            int value = constantPool.getIntegerInfo(this.index);
            if (flowState != null) {
                value = value != 0 ? 1 : 0;
            }
            return (value & 1) != 0;
        } catch (DecodeException e) {
            throw e;
        }
    }

    public void setEnabled(boolean isEnabled) {
        try {
            this.index = this.constantPool.addIntegerInfo(isEnabled ? 1 : 0);
        } catch (DecodeException e) {
            throw e;
        }
    }

    @Override
    public String toString() {
        long key = seed ^ 0x7274af751d55L;
        try {
            if (isEnabled()) {
                return lookupString(316, 0x486e292ca054ef2eL ^ key);
            }
            return lookupString(24374, 0x3151be6d55a23125L ^ key);
        } catch (DecodeException e) {
            throw e;
        }
    }

    @Override
    public void write(ConstantWriter out) throws IOException {
        out.writeBooleanValue(isEnabled());
    }

    @Override
    public void accept(TypeVisitor v) {
        v.visit(this);
    }

    // Decodes UTF-8 style bytes into a string
    private static String decode(byte[] bs) {
        int count = 0;
        int length;
        char[] cs = new char[length = bs.length];
        for (int pos = 0; pos < length; pos++) {
            int value;
            if ((value = 0xff & bs[pos]) < 192) {
                cs[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                pos++;
                char combined = (char) (high | (char) (bs[pos] & 0x3f));
                cs[count++] = combined;
            } else if (pos < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                pos++;
                char middle = (char) (high | (char) (bs[pos] & 0x3f) << 6);
                pos++;
                char combined = (char) (middle | (char) (bs[pos] & 0x3f));
                cs[count++] = combined;
            }
        }
        return new String(cs, 0, count);
    }

    private static String lookupString(int token, long seed2) {
        try {
            int index = token ^ (int) (seed2 & 0x7fffL) ^ 0xc85;
            if (cache[index] == null) {
                Object[] ciphers;
                try {
                    Long threadId = Thread.currentThread().getId();
                    ciphers = (Object[]) threadCache.get(threadId);
                    if (ciphers == null) {
                        ciphers = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        threadCache.put(threadId, ciphers);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("selrovo/bl", e);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) ((int) (seed2 >>> 56));
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) ((int) ((seed2 << (i * 8)) >>> 56));
                }
                DESKeySpec desKey = new DESKeySpec(keyBytes);
                SecretKey theKey = ((SecretKeyFactory) ciphers[1]).generateSecret(desKey);
                ((Cipher) ciphers[0]).init(2, theKey, (IvParameterSpec) ciphers[2]);
                byte[] encBytes = strings[index].getBytes("ISO-8859-1");
                cache[index] = decode(((Cipher) ciphers[0]).doFinal(encBytes));
            }
            return cache[index];
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        try {
            long l1 = seed ^ 0x2573c77bd43fL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes7 = new byte[8];
            keyBytes7[0] = (byte) ((int) (l1 >>> 56));
            for (int i2 = 1; i2 < 8; i2++) {
                keyBytes7[i2] = (byte) ((int) ((l1 << (i2 * 8)) >>> 56));
            }
            SecretKey desKey7 = keyFactory.generateSecret(new DESKeySpec(keyBytes7));
            cipher.init(2, desKey7, new IvParameterSpec(new byte[8]));
            String[] strings2 = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            char chunkLength = '\u0010';
            int pos = -1;
            // each encrypted chunk is followed by the length of the next one
            while (true) {
                pos++;
                String chunk = decode(cipher.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                strings2[count++] = chunk;
                if ((pos += chunkLength) >= packedLength) {
                    break;
                }
                chunkLength = packed.charAt(pos);
            }
            strings = strings2;
            cache = new String[2];
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
}
