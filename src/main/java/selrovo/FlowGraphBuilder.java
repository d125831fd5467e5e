/*
 * Builds a table that maps each reachable bytecode offset of a method to the BasicBlock it belongs
 * to. buildBlocks walks from offset 0 and then from every exception handler, and visitBlock walks
 * straight-line code until an instruction ends fall-through. visitInstruction follows branches,
 * switches and jsr targets by calling visitBlock again. The fields blocks, subroutines and visited
 * are reset on each buildBlocks call and shared by every recursive step. Each visitBlock restores
 * the iterator position when it finishes, so its callers carry on where they stopped.
 */
package selrovo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FlowGraphBuilder implements BlockAnalyzer {
   private BasicBlock[] blocks;
   /**
    * Maps a subroutine's start offset to the single BasicBlock shared by every jsr that targets
    * it.
    */
   Map subroutines = new HashMap();
   /**
    * Start offsets already walked; without this set, loops and repeated branch targets would
    * recurse without end.
    */
   Set visited = new HashSet();
   /**
    * visitBlock derives its iterator arguments from this value by XOR with fixed constants.
    */
   private static final long KEY = CachedBitKey.create(2098623791303240816L, 5300570285915465957L, null).mix(255597177345104L);

   public BasicBlock[] buildBlocks(int keyHigh, MemberInfo method, char keyMid, short keyLow) throws AttributeRegistry {
      long packed = ((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ KEY ^ 0xa1e97e7c3ccL;
      CodeAttribute2 codeAttr = method.getCodeAttributeAt((int) (packed >>> 32), (byte) ((int) (packed << 32 >>> 56)), (int) (packed << 40 >>> 40));
      CodeWriter2 codeEditor = codeAttr.codeEditor();
      blocks = new BasicBlock[codeAttr.getCodeLength()];
      // Cleared here so offsets and subroutines from a previously analysed method do not carry
      // over.
      subroutines.clear();
      visited.clear();
      visitBlock(0, codeEditor, null);
      ExceptionTable handlerTable = codeAttr.getExceptionTable();

      for(int index = 0; index < handlerTable.size(); ++index) {
         // Handlers are walked after the main path, so blocks[startPc] already holds a block if
         // that offset was reached from 0; otherwise the handler is walked with a null block.
         visitBlock(handlerTable.handlerPc(index), codeEditor, blocks[handlerTable.startPc(index)]);
      }

      return blocks;
   }

   private void visitBlock(int startPos, CodeWriter2 iterator, BasicBlock block) throws AttributeRegistry {
      long key = KEY ^ 0x18e8ddfe87beL ^ 0x26085111634L;
      int nextHigh = (int) (key >>> 32);
      int nextMid = (int) (key << 32 >>> 48);
      int nextLow = (int) (key << 48 >>> 48);
      // An offset that was already visited returns at once, which is what stops cycles.
      if(!visited.contains(new Integer(startPos))) {
         visited.add(new Integer(startPos));
         // The caller's position is saved because the walk moves the shared iterator, and it is
         // restored on exit.
         int savedOffset = iterator.currentIndex();
         iterator.moveTo(startPos);

         while(true) {
            int nextPos = iterator.next(nextHigh, (char)nextMid, (char)nextLow);
            // Stops when the instruction cannot fall through or the code has no more instructions.
            if(!visitInstruction(nextPos, iterator, block) || !iterator.hasNext()) {
               iterator.moveTo(savedOffset);
               return;
            }
         }
      }
   }

   private boolean visitInstruction(int pos, CodeWriter2 iterator, BasicBlock block) throws AttributeRegistry {
      int threshold = OperandStack.threshold();
      // Every visited offset is stamped with the current block, so an offset reached twice keeps
      // the block from the last visit.
      this.blocks[pos] = block;
      int opcode = iterator.byteAt(pos);
      if(threshold == 0) {
         // alternate path taken when the flag is cleared
         if(opcode == 170) {
            visitLookupSwitch(pos, iterator, block);
            return false;
         }
         return OpcodeInfo.isReturn(opcode);
      }
      if(opcode == 170) {
         visitTableSwitch(pos, iterator, block);
         return false;
      } else if(opcode == 171) {
         visitLookupSwitch(pos, iterator, block);
         return false;
      } else {
         // Opcode 169 (ret), opcode 191 (athrow) and any return have no fall-through successor.
         if(OpcodeInfo.isReturn(opcode) || opcode == 169 || opcode == 191) {
            return false;
         }

         if(!OpcodeInfo.isBranch(opcode)) {
            return true;
         }

         int target = OpcodeInfo.resolveTarget(pos, iterator);
         // Opcodes 168 and 201 are jsr and jsr_w; a later call to a known target only records its
         // call site.
         if(opcode == 168 || opcode == 201) {
            // subroutine call: the target gets its own block, shared by all callers
            BasicBlock subroutine = (BasicBlock)this.subroutines.get(new Integer(target));
            if(subroutine == null) {
               subroutine = new BasicBlock(target, pos);
               this.subroutines.put(new Integer(target), subroutine);
               this.visitBlock(target, iterator, subroutine);
            } else {
               subroutine.addCaller(pos);
            }

            // Returns true because execution resumes after the call.
            return true;
         }

         this.visitBlock(target, iterator, block);
         // A conditional branch also falls through, and goto does not.
         return !OpcodeInfo.isGoto(opcode);
      }
   }

   private void visitLookupSwitch(int pos, CodeWriter2 iterator, BasicBlock block) throws AttributeRegistry {
      int wordLength = 4;
      // Operands start at the next 4-byte boundary after the opcode, for example pos 13 gives 12 +
      // 4 = 16.
      int currentOffset = (pos & -4) + wordLength;
      this.visitBlock(pos + iterator.readInt(currentOffset), iterator, block);
      currentOffset += wordLength;
      int pairLength = 8;
      int pairBytes = iterator.readInt(currentOffset) * pairLength;
      currentOffset += wordLength;
      int end = pairBytes + currentOffset;
      // Skips the match half of the first pair, so the loop reads only jump offsets; with npairs 2
      // read at 20, end is 40 and offsets are read at 28 and 36.
      currentOffset += wordLength;

      for(; currentOffset < end; currentOffset += pairLength) {
         this.visitBlock(iterator.readInt(currentOffset) + pos, iterator, block);
      }

   }

   private void visitTableSwitch(int pos, CodeWriter2 iterator, BasicBlock block) throws AttributeRegistry {
      int wordLength = 4;
      int currentOffset = (pos & -4) + wordLength;
      int defaultOffset = iterator.readInt(currentOffset);
      this.visitBlock(defaultOffset + pos, iterator, block);
      currentOffset += wordLength;
      int low = iterator.readInt(currentOffset);
      currentOffset += wordLength;
      int high = iterator.readInt(currentOffset);
      int entryLength = 4;
      currentOffset += wordLength;
      // The table has high − low + 1 entries, so low 1 and high 3 give 12 bytes of offsets.
      int end = currentOffset + (high - low + 1) * entryLength;

      for(int nextOffset = currentOffset; nextOffset < end; nextOffset += entryLength) {
         currentOffset = iterator.readInt(nextOffset);
         this.visitBlock(currentOffset + pos, iterator, block);
      }

   }
}
