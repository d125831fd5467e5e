/*
 * Reads and writes big-endian 16- and 32-bit integers at an offset in a byte array, most
 * significant byte first; callers must leave two or four bytes past the offset, or the array
 * access throws.
 */
package selrovo;

public class ByteUtil {
   public static int readUnsignedShort(byte[] data, int offset) {
      return (data[offset] & 255) << 8 | data[offset + 1] & 255;
   }

   public static int readShort(byte[] data, int offset) {
      // Unlike readUnsignedShort, the high byte is not masked, so its sign carries into the
      // result: bytes 0xFF 0xFE give -2 here and 65534 there.
      return data[offset] << 8 | data[offset + 1] & 255;
   }

   public static void writeShort(int value, byte[] data, int offset) {
      // Only the low 16 bits of value are stored; 0x12345 writes the bytes 0x23, 0x45.
      data[offset] = (byte)(value >>> 8);
      data[offset + 1] = (byte)value;
   }

   public static int readInt(byte[] data, int offset) {
      // The top byte needs no mask because shifting it left by 24 pushes its sign-extended bits
      // out of the int.
      return data[offset] << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   public static void writeInt(int value, byte[] data, int offset) {
      data[offset] = (byte)(value >>> 24);
      data[offset + 1] = (byte)(value >>> 16);
      data[offset + 2] = (byte)(value >>> 8);
      data[offset + 3] = (byte)value;
   }

   static void copyFourBytes(byte[] source, int sourceOffset, byte[] target, int targetOffset) {
      target[targetOffset] = source[sourceOffset];
      target[targetOffset + 1] = source[sourceOffset + 1];
      target[targetOffset + 2] = source[sourceOffset + 2];
      target[targetOffset + 3] = source[sourceOffset + 3];
   }
}
