/*
 * Keeps a branch offset that the inherited advance step updates, and moves from idle to ready once
 * that offset falls outside the signed 16-bit range. isFinished then turns ready into done and
 * returns true on that one call. After that, transform passes the work to the subclass's
 * transformBlock instead of writing the byte and offset itself.
 */
package selrovo;

abstract class BlockCodec extends AbstractCounter {
  
  
  final static int STATE_IDLE = 0;

  final static int STATE_READY = 1;

  final static int STATE_DONE = 2;

  int branchOffset;

  /**
   * Set to STATE_READY by advance and to STATE_DONE by isFinished; transform reads it to choose
   * which output to write.
   */
  int state;

  BlockCodec(int size, int branchOffset) {
     super(size);
     this.branchOffset = branchOffset;
     this.state = STATE_IDLE;
  }

  @Override
  void advance(int pos, int length, boolean atOffset) {
     Attribute2[] attributes = AttributeRegistry.getAttributes();
     // The offset is recomputed through clampStep before the superclass advances, so the range
     // check below sees this step's value.
     this.branchOffset = clampStep(this.offset, this.branchOffset, pos, length, atOffset);

     try {
        super.advance(pos, length, atOffset);
        if(attributes != null || this.state == STATE_IDLE) {
           // With no attributes and an idle state, the offset itself is tested; e.g. 40000 is
           // above 32767, so the state becomes STATE_READY.
           int checked = attributes != null ? this.state : this.branchOffset;
           // switch to the ready state once the offset no longer fits in a signed short
           if(!(checked >= -32768 && 32767 >= this.branchOffset)) {
              this.state = STATE_READY;
           }

        }
     } catch(DecodeException ex) {
        throw ex;
     }
  }

  @Override
  boolean isFinished() {
     boolean result;
     try {
        // Only the call that finds STATE_READY returns true, and it moves the state on, so a
        // second call returns false.
        if(this.state == STATE_READY) {
           this.state = STATE_DONE;
           result = true;
           return result;
        }
     } catch(DecodeException ex) {
        throw ex;
     }

     result = false;
     return result;
  }

  abstract void transformBlock(int srcPos, byte[] src, int dstPos, byte[] dst);

  @Override
  abstract int getDepth();

  @Override
  int transform(int srcPos, byte[] src, int dstPos, byte[] dst) {
     Attribute2[] attributes = AttributeRegistry.getAttributes();

     int value;
     try {
        value = this.state;
        if(attributes == null) {
           // Once done, the subclass writes the block itself, and the same width of 3 is reported.
           if(value == STATE_DONE) {
              this.transformBlock(srcPos, src, dstPos, dst);
              return 3;
           }

           // Copies the first source byte as is; the offset is then written by ByteUtil.writeShort
           // just after it, at dstPos + 1, which the return value of 3 accounts for.
           dst[dstPos] = src[srcPos];
           value = this.branchOffset;
        }
     } catch(DecodeException ex) {
        throw ex;
     }

     ByteUtil.writeShort(value, dst, dstPos + 1);
     return 3;
  }
}
