/*
 * Builds a table of frames, one per bytecode offset, for one method. Each frame holds the local
 * and operand types at that offset. computeFrames stores the class, the try blocks, the flag
 * registry and the frame array in instance fields, so an instance handles one method at a time. It
 * seeds the entry frame, then drains a worklist through processInstruction. That method executes
 * one instruction and hands the result to mergeFrame, mergeLocals or resolveSwitch, which enqueue
 * a target only when its frame changes. Most calls carry packed numeric keys XORed with seedKey,
 * and error texts come from a DES-encrypted pool decrypted on demand.
 */
package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Computes the per-offset frame table of a method with a worklist walk:
 * each reached instruction is executed on a copy of its frame and the
 * result is merged into its successors, switch targets, subroutine return
 * points and covering exception handlers.
 */
public class FlowAnalyzer implements AttributeOwner {
    /**
     * Builds the per-offset flag registries that computeFrames stores in stackFlags; the same
     * builder instance is reused for every analysed method.
     */
    private final FlowGraphBuilder frameTypes = new FlowGraphBuilder();
    /** Class of the method being analysed, set by {@link #computeFrames}. */
    private TypeInfo classInfo;
    /** Try / catch handlers of the method being analysed. */
    private TryBlock[] tryBlocks;
    /** Per-offset frame table; the analyser's output. */
    private OperandStack[] frames;
    /** Per-offset flag registry built by {@link FlowGraphBuilder}. */
    private IntRegistry[] stackFlags;

    /** Base key from which all scrambled call arguments and string keys are derived. */
    private static final long seedKey = CachedBitKey.create(553684902815599415L, 5831483108086128655L, null).deriveKey(224187104942079L);

    /** Encrypted string pool, decoded chunk by chunk in the static initializer. */
    private static final String[] encryptedStrings;
    /** Slot-keyed plaintext cache, filled lazily by {@link #decryptString}. */
    private static final String[] decryptedStrings;

    /** Per-thread cipher cache. */
    private static final Map cipherCache = new HashMap<>(13);

    static {
        try {
            // The pool key is seedKey with a fixed mask XORed in, so it changes whenever seedKey
            // does.
            long key = seedKey ^ 0x432320efa845L;
            // CBC with an all-zero IV and PKCS5 padding; each chunk is decrypted as a whole
            // message with doFinal, so the cipher is reusable across chunks.
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The 64-bit key is split big-endian: byte 0 is the top eight bits and byte i is bits
            // (63-8i)..(56-8i). For example, 0x0102030405060708 becomes 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // DESKeySpec reads the first eight bytes of keyBytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The pool holds at most four strings, matching the size of decryptedStrings; a packed
            // input yielding more chunks would overflow it.
            String[] pool = new String[4];
            int count = 0;
            String packed = "";
            int length = ""
                    .length();
            // The first chunk length comes from this literal char, and later lengths come from the
            // char that follows each chunk.
            char chunkLength = '@';
            int pos = -1;
            // Each chunk is preceded by a char holding its length; a second packed segment follows the first.
            segments: while (true) {
                // pos is advanced past the length char before the chunk is cut, so the chunk spans
                // pos to pos + chunkLength.
                pos++;
                String chunk = packed.substring(pos, pos + chunkLength);
                // state is -1 while the first segment is being read and 0 once the second segment
                // has started; the switch uses it to decide what happens at a segment's end.
                int state = -1;
                while (true) {
                    // Chunks are stored as ISO-8859-1 text so that each char maps back to exactly
                    // one byte before decryption; the plaintext is interned.
                    String plain = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (state) {
                        case 0:
                            pool[count++] = plain;
                            // More chunks remain in the second segment: read the next length and
                            // loop through the inner while.
                            if ((pos += chunkLength) < length) {
                                chunkLength = packed.charAt(pos);
                                break;
                            }
                            // End of the second segment ends the whole decoding loop.
                            break segments;
                        default:
                            pool[count++] = plain;
                            // More chunks remain in the first segment: restart the outer loop,
                            // which advances pos and cuts the next chunk.
                            if ((pos += chunkLength) < length) {
                                chunkLength = packed.charAt(pos);
                                continue segments;
                            }
                            // End of the first segment: switch to the second packed segment and
                            // its first length, then fall into the inner loop with state 0.
                            packed = "";
                            length = ""
                                    .length();
                            chunkLength = '8';
                            pos = -1;
                            break;
                    }
                    pos++;
                    chunk = packed.substring(pos, pos + chunkLength);
                    state = 0;
                }
            }
            // The pool is assigned only after every chunk has decoded; any failure is rethrown
            // from the static initializer and the class fails to initialise.
            encryptedStrings = pool;
            decryptedStrings = new String[4];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns null when the method has no code attribute. Otherwise it returns an array indexed by
     * byte offset in which only reached instruction offsets are non-null. Frames are filled by
     * repeated merging until no frame changes, so termination depends on merge reporting no change
     * once the types are stable.
     */
    public OperandStack[] computeFrames(
            char keyHi,
            TypeInfo classCtx,
            short keyMid,
            MemberInfo methodCtx,
            int keyLo) throws AttributeRegistry {
        try {
            // Packs the three arguments into one long: keyHi fills bits 48-63, keyMid bits 32-47
            // and keyLo bits 0-31. Shifting the short left by 48 drops its sign extension, and the
            // int is zero-extended by the shift pair; for example, keyMid (short) 0xABCD lands as
            // 0xABCD in bits 32-47. XOR with seedKey then gives the base key.
            long bitKey = ((long) keyHi << 48 | (long) keyMid << 48 >>> 16 | (long) keyLo << 32 >>> 32) ^ seedKey;
            // Each derived key is the base key XORed with its own mask, then cut into the widths
            // the callee packs back together; here 32, 8 and 24 bits for getCodeAttributeAt.
            long codeKey = bitKey ^ 0x2e5a25edf7a1L;
            int codeHi = (int) (codeKey >>> 32);
            int codeMid = (int) (codeKey << 32 >>> 56);
            int codeLo = (int) (codeKey << 40 >>> 40);
            long tryKey = bitKey ^ 0x402ebba89108L;
            int tryHi = (int) (tryKey >>> 32);
            int tryMid = (int) (tryKey << 32 >>> 40);
            int tryLo = (int) (tryKey << 56 >>> 56);
            long stepKey = bitKey ^ 0x7aa3ab6cbedfL;
            int stepHi = (int) (stepKey >>> 48);
            int stepMid = (int) (stepKey << 16 >>> 48);
            int stepLo = (int) (stepKey << 32 >>> 32);
            long contextKey = bitKey ^ 0x7f83071b2fa3L;
            int contextHi = (int) (contextKey >>> 32);
            int contextMid = (int) (contextKey << 32 >>> 48);
            int contextLo = (int) (contextKey << 48 >>> 48);
            long entryKey = bitKey ^ 0x508e4a05d7aL;
            int entryHi = (int) (entryKey >>> 32);
            int entryMid = (int) (entryKey << 32 >>> 48);
            int entryLo = (int) (entryKey << 48 >>> 48);
            long blockKey = bitKey ^ 0x2f1170e1f03dL;
            int blockHi = (int) (blockKey >>> 32);
            int blockMid = (int) (blockKey << 32 >>> 48);
            int blockLo = (int) (blockKey << 48 >>> 48);
            // classInfo must be set before buildTryBlocks and newFrame run, because both read it.
            this.classInfo = classCtx;
            CodeAttribute2 body = methodCtx.getCodeAttributeAt(codeHi, (byte) codeMid, codeLo);
            if (body == null) {
                return null;
            }
            int maxLocals = body.getMaxLocals();
            int maxStack = body.getMaxStack();
            int codeLength = body.getCodeLength();
            CodeWriter2 bytes = body.codeEditor();
            IntQueue worklist = new IntQueue();
            // Catch types are resolved once per method here, so handleExceptions can test each
            // instruction against plain offset ranges.
            this.tryBlocks = buildTryBlocks(tryHi, tryMid, methodCtx, (byte) tryLo);
            this.stackFlags = frameTypes.buildBlocks(blockHi, methodCtx, (char) blockMid, (short) blockLo);
            FrameContext ctx = new FrameContext(classCtx.getContext(), contextHi, (short) contextMid, methodCtx.getPool(), (short) contextLo);
            // The frame array is sized by code length, so any branch or switch target inside the
            // code is a valid index.
            this.frames = new OperandStack[codeLength];
            // The entry frame is placed at the reader's starting position; the value from the
            // first readOperand call seeds the worklist.
            this.frames[bytes.position()] = newFrame(methodCtx, maxLocals, maxStack);
            worklist.enqueue(bytes.readOperand(entryHi, (char) entryMid, (char) entryLo));
            // Each iteration dequeues exactly one offset; offsets are enqueued again only when a
            // merge changes their frame.
            while (!worklist.isEmpty()) {
                processInstruction(methodCtx, (char) stepHi, bytes, worklist, ctx, (short) stepMid, stepLo);
            }
            return this.frames;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Delegating overload that derives the key arguments itself. */
    public OperandStack[] computeFrames(MethodWriter writer) throws AttributeRegistry {
        // Splitting bitKey into 16, 16 and 32 bits and repacking them in computeFrames gives back
        // the same 64 bits. The XOR with seedKey then cancels, so the callee's base key is the XOR
        // of the two masks.
        long bitKey = seedKey ^ 0x63a3f49d478aL ^ 0x77768a394f2aL;
        return computeFrames((char) (int) (bitKey >>> 48),
                writer.getClassInfo(),
                (short) (int) (bitKey << 16 >>> 48),
                writer.getMemberInfo(),
                (int) (bitKey << 32 >>> 32));
    }

    /**
     * Handles one worklist entry: it copies the stored frame, executes the instruction on the copy
     * and routes the result to successors by opcode. Those successors are switch targets (170,
     * 171), return sites of callers (169), jsr or goto targets, and the fall-through. Which path
     * runs also depends on the signs of phase, level and keyHi and on whether entryDepth is zero;
     * some paths return before handleExceptions runs.
     */
    private void processInstruction(MemberInfo methodCtx,
                                    char keyHi,
                                    CodeWriter2 bytes,
                                    IntQueue worklist,
                                    FrameContext ctx,
                                    short phase,
                                    int level) throws AttributeRegistry {
        try {
            long bitKey = ((long) keyHi << 48 | (long) phase << 48 >>> 16 | (long) level << 32 >>> 32) ^ seedKey;
            long executeKey = bitKey ^ 0x47f90021023L;
            int opcodeInt = (int) (executeKey >>> 48);
            int operandInt1 = (int) (executeKey << 16 >>> 48);
            int operandInt2 = (int) (executeKey << 32 >>> 32);
            long jsrKey = bitKey ^ 0x798e0b9b2e36L;
            int operandIndex = (int) (jsrKey >>> 32);
            int operandKind = (int) (jsrKey << 32 >>> 32);
            long nextKey = bitKey ^ 0x2309f7cf4456L;
            int operandImm1 = (int) (nextKey >>> 32);
            int operandImm2 = (int) (nextKey << 32 >>> 40);
            int operandImm3 = (int) (nextKey << 56 >>> 56);
            long retKey = bitKey ^ 0x1ea2c61ad2f9L;
            int phaseHi = (int) (retKey >>> 32);
            int phaseMid = (int) (retKey << 32 >>> 48);
            int phaseLo = (int) (retKey << 48 >>> 48);
            long readKey = bitKey ^ 0xbc729f8e0d8L;
            int encHi = (int) (readKey >>> 32);
            int encMid = (int) (readKey << 32 >>> 48);
            int encLo = (int) (readKey << 48 >>> 48);
            // The dequeued offset always has a frame, since offsets are enqueued only after
            // mergeFrame, mergeLocals or resolveSwitch has stored one there.
            int offset = worklist.dequeue();
            // Position the reader on the instruction and step past it.
            bytes.seek(offset);
            bytes.readOperand(encHi, (char) encMid, (char) encLo);
            // entryDepth is read once, before execution, and acts as the gate that several
            // branches below test against zero.
            int entryDepth = OperandStack.threshold();
            // Execution works on a copy so the stored frame stays the merge base; mutating it
            // directly would lose the pre-instruction state later merges compare against.
            OperandStack currentFrame = frames[offset].copy();
            IntRegistry flags = stackFlags[offset];
            try {
                ctx.execute((short) opcodeInt,
                        methodCtx,
                        offset,
                        bytes,
                        currentFrame,
                        flags,
                        (short) operandInt1,
                        operandInt2);
            } catch (RuntimeException e) {
                // Any runtime failure while executing is wrapped in AttributeRegistry, with a
                // decrypted message and the offending offset appended.
                throw new AttributeRegistry(e.getMessage() + decryptString(32721, 0x2cdd16ab5584c7b4L ^ bitKey) + offset + "]", e);
            }
            // The opcode is read back by offset, because execution may have moved the reader.
            int opcode = bytes.opcodeAt(offset);
            done: {
                int test;
                int gate;
                branch: {
                    fallCheck: {
                        int expected;
                        retCheck: {
                            lookupCheck: {
                                notTableSwitch: {
                                    tableMiss: {
                                        test = opcode;
                                        expected = 170; // tableswitch
                                        gate = entryDepth;
                                        if (level > 0) {
                                            break lookupCheck;
                                        }
                                        if (gate == 0) {
                                            break notTableSwitch;
                                        }
                                        if (test != expected) {
                                            break tableMiss;
                                        }
                                        // A tableswitch's successors are its default and each case
                                        // target; the plain fall-through merge below is not used
                                        // for it.
                                        processTableSwitch(worklist, offset, bytes, currentFrame);
                                        if (phase > 0) {
                                            if (entryDepth == 0) {
                                                break tableMiss;
                                            }
                                            break done;
                                        }
                                        return;
                                    }
                                    test = opcode;
                                    expected = 171; // lookupswitch
                                }
                                if (keyHi < '\0') {
                                    break retCheck;
                                }
                                gate = entryDepth;
                            }
                            lookupMiss: {
                                if (gate == 0) {
                                    break retCheck;
                                }
                                if (test != expected) {
                                    break lookupMiss;
                                }
                                // A lookupswitch is routed the same way, through its default and
                                // every pair target.
                                processLookupSwitch(worklist, offset, bytes, currentFrame);
                                if (phase <= 0) {
                                    return;
                                }
                                if (entryDepth != 0) {
                                    break done;
                                }
                            }
                            test = opcode;
                            gate = entryDepth;
                            if (phase < 0) {
                                break branch;
                            }
                            if (gate == 0) {
                                break fallCheck;
                            }
                            expected = 169; // ret
                        }
                        if (test == expected) {
                            // For a ret (169), the frame is pushed to the instruction after every
                            // recorded caller of the subroutine, using the flags stored for this
                            // offset.
                            resolveSwitch(phaseHi, (char) phaseMid, (short) phaseLo, worklist, bytes, offset, currentFrame, flags);
                            if (level >= 0) {
                                return;
                            }
                            if (entryDepth != 0) {
                                break done;
                            }
                        }
                        // From here test holds 1 when the opcode is a branch and 0 otherwise,
                        // rather than an opcode.
                        test = OpcodeInfo.isBranch(opcode) ? 1 : 0;
                    }
                    gate = entryDepth;
                }
                finalCheck: {
                    terminalCheck: {
                        fallThrough: {
                            notBranch: {
                                if (phase <= 0) {
                                    break terminalCheck;
                                }
                                if (gate == 0) {
                                    break fallThrough;
                                }
                                if (test == 0) {
                                    break notBranch;
                                }
                                // The branch target is resolved from the instruction's encoded
                                // offset relative to its own start.
                                int target = OpcodeInfo.resolveTarget(offset, bytes);
                                int jumpKind;
                                merged: {
                                    mergeTarget: {
                                        checkGoto: {
                                            notJsr: {
                                                jumpKind = OpcodeInfo.isJsr(opcode) ? 1 : 0;
                                                if (keyHi < '\0' || entryDepth == 0) {
                                                    break checkGoto;
                                                }
                                                if (jumpKind == 0) {
                                                    break notJsr;
                                                }
                                                // For a jsr, the pre-execution frame at this offset
                                                // is merged into the return site, which is the next
                                                // instruction's offset from requireValidIndex. The
                                                // target's flags decide which locals the subroutine
                                                // owns.
                                                mergeLocals(worklist,
                                                        operandIndex,
                                                        frames[offset],
                                                        operandKind,
                                                        stackFlags[target],
                                                        offset,
                                                        requireValidIndex(operandImm1, bytes, offset, operandImm2, (byte) operandImm3));
                                                jumpKind = entryDepth;
                                                if (level < 0) {
                                                    if (jumpKind == 0) {
                                                        break notJsr;
                                                    }
                                                    break mergeTarget;
                                                }
                                                break merged;
                                            }
                                            // For non-jsr branches, jumpKind becomes 1 only for
                                            // goto.
                                            jumpKind = OpcodeInfo.isGoto(opcode) ? 1 : 0;
                                        }
                                        if (keyHi < '\0') {
                                            break merged;
                                        }
                                        // A conditional branch also falls through, so the next
                                        // instruction receives the frame as well as the target.
                                        if (jumpKind == 0) {
                                            mergeFrame(worklist, currentFrame,
                                                    requireValidIndex(operandImm1, bytes, offset, operandImm2, (byte) operandImm3));
                                        }
                                    }
                                    // Every branch, conditional or goto, merges the executed frame
                                    // into its target.
                                    mergeFrame(worklist, currentFrame, target);
                                    if (phase < 0) {
                                        return;
                                    }
                                    jumpKind = entryDepth;
                                }
                                if (jumpKind != 0) {
                                    break done;
                                }
                            }
                            test = opcode;
                        }
                        if (phase < 0) {
                            break finalCheck;
                        }
                        gate = entryDepth;
                    }
                    if (gate == 0) {
                        break finalCheck;
                    }
                    // athrow (191) has no successor in this method other than exception handlers,
                    // so the fall-through merge is skipped.
                    if (test == 191) { // athrow
                        break done;
                    }
                    // Return instructions likewise have no fall-through; test becomes 1 for them.
                    test = OpcodeInfo.isReturn(opcode) ? 1 : 0;
                }
                if (test == 0) {
                    // Fall through into the next instruction.
                    mergeFrame(worklist, currentFrame,
                            requireValidIndex(operandImm1, bytes, offset, operandImm2, (byte) operandImm3));
                }
            }
            // Reached for every instruction that does not return early: handlers covering this
            // offset receive the executed frame.
            handleExceptions(worklist, methodCtx, offset, currentFrame);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds one TryBlock per exception table entry, in table order, resolving each non-zero catch
     * type through the class context. The three key arguments pack to 32, 24 and 8 bits: keyMid <<
     * 40 >>> 32 keeps its low 24 bits in bits 8-31.
     */
    private TryBlock[] buildTryBlocks(int keyHi, int keyMid, MemberInfo methodCtx, byte keyLo) {
        try {
            long bitKey = ((long) keyHi << 32 | (long) keyMid << 40 >>> 32 | (long) keyLo << 56 >>> 56) ^ seedKey ^ 0x1a18f87165d4L;
            int codeHi = (int) (bitKey >>> 32);
            int codeMid = (int) (bitKey << 32 >>> 56);
            int codeLo = (int) (bitKey << 40 >>> 40);
            ConstantPool2 pool = methodCtx.getPool();
            ClassHolder context = this.classInfo.getContext();
            ExceptionTable table = methodCtx.getCodeAttributeAt(codeHi, (byte) codeMid, codeLo).getExceptionTable();
            TryBlock[] blocks = new TryBlock[table.size()];
            for (int i = 0; i < table.size(); i++) {
                int catchType = table.getCatchType(i);
                Cursor type;
                try {
                    // Catch type 0 catches everything.
                    if (catchType == 0) {
                        type = Cursor.ANY_THROWABLE;
                    } else {
                        // The catch type is a constant pool class index; its name is resolved
                        // through the analysed class's context, so classInfo must already be set.
                        type = Cursor.of(context.resolveClass(pool.getClassName(catchType)));
                    }
                } catch (LoaderException e) {
                    // Loader failures surface as IllegalStateException with only the message kept;
                    // sneakyThrow below passes it on unchanged.
                    throw new IllegalStateException(e.getMessage());
                }
                blocks[i] = new TryBlock(table.getStartPc(i), table.getEndPc(i), table.getHandlerPc(i), type, null);
            }
            return blocks;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds the entry frame: the receiver first, when present, then one slot per parameter, with
     * a second slot for two-word types. For example, a static method with descriptor (IJ)V gets
     * INT in slot 0, long in slot 1 and SECOND in slot 2.
     */
    private OperandStack newFrame(MemberInfo methodCtx, int maxLocals, int maxStack) {
        try {
            long bitKey = seedKey ^ 0x77c746c5eb3aL ^ 0x6cc5e012551cL;
            int parseHi = (int) (bitKey >>> 32);
            int parseMid = (int) (bitKey << 32 >>> 48);
            int parseLo = (int) (bitKey << 48 >>> 48);
            int index = 0;
            OperandStack result = new OperandStack(maxLocals, maxStack);
            // Non-static methods (ACC_STATIC = 8) receive "this" in slot 0, uninitialized in a constructor.
            if ((methodCtx.getAccessFlags() & 8) == 0) {
                Cursor self = Cursor.of(classInfo);
                result.setLocal(index++, methodCtx.getName().equals("<init>")
                        ? self.uninitialized(new MarkerAttribute(classInfo.getName2())) : self);
            }
            TypeInfo[] params;
            try {
                params = TypeUtil.parseParameters(parseHi, methodCtx.getDescriptor(), (short) parseMid, (short) parseLo, classInfo.getContext());
            } catch (LoaderException e) {
                // A parameter type that cannot be loaded aborts the whole analysis as an unchecked
                // exception.
                throw new RuntimeException(e);
            }
            for (int i = 0; i < params.length; i++) {
                // Sub-int parameter types are stored as INT, so entry frames merge cleanly with
                // frames produced by execution.
                Cursor param = normalizeType(Cursor.of(params[i]));
                result.setLocal(index++, param);
                if (param.getSize() == 2) {
                    result.setLocal(index++, Cursor.SECOND);
                }
            }
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Returns the offset following the instruction at {@code offset}, leaving the reader past {@code current}. */
    private int resolveSuccessor(CodeWriter2 bytes, int offset, int current) throws AttributeRegistry {
        // A fixed key, independent of the arguments, is used for both readOperand calls.
        long bitKey = seedKey ^ 0x18dd33c16d17L ^ 0x7d6ccff13bb0L;
        int encHi = (int) (bitKey >>> 32);
        int encMid = (int) (bitKey << 32 >>> 48);
        int encLo = (int) (bitKey << 48 >>> 48);
        bytes.seek(offset);
        bytes.readOperand(encHi, (char) encMid, (char) encLo);
        // The offset after the caller's instruction is where a subroutine return continues.
        int next = bytes.position();
        // The reader is moved back past the current instruction, so later position reads still
        // refer to the instruction being processed.
        bytes.seek(current);
        bytes.readOperand(encHi, (char) encMid, (char) encLo);
        return next;
    }

    /**
     * Returns the reader position, which after processInstruction's step is the offset of the next
     * instruction. It throws AttributeRegistry carrying the current offset when the reader reports
     * an invalid position, so no successor past the code is ever merged.
     */
    private int requireValidIndex(int keyHi, CodeWriter2 bytes, int offset, int keyMid, byte keyLo) throws AttributeRegistry {
        try {
            long bitKey = ((long) keyHi << 32 | (long) keyMid << 40 >>> 32 | (long) keyLo << 56 >>> 56) ^ seedKey;
            if (!bytes.isValid()) {
                throw new AttributeRegistry(decryptString(26164, 0x3327c67eab4a9978L ^ bitKey) + offset + "]");
            }
            return bytes.position();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The first visit stores a copy, so later in-place merges never alter the caller's frame.
     * Later visits merge in place, and only a reported change enqueues the target; this is what
     * makes the worklist reach a fixed point.
     */
    private void mergeFrame(IntQueue worklist, OperandStack incoming, int target) {
        try {
            long bitKey = seedKey ^ 0x262637000586L ^ 0x1245d65058b5L;
            // The 64-bit key is passed as its top 48 bits and its low 16 bits, matching the
            // parameters of merge.
            long mergeKey = bitKey >>> 16;
            int mergeLo = (int) (bitKey << 48 >>> 48);
            OperandStack stored = this.frames[target];
            boolean changed;
            if (stored == null) {
                this.frames[target] = incoming.copy();
                changed = true;
            } else {
                changed = stored.merge(mergeKey, (char) mergeLo, incoming);
            }
            if (changed) {
                worklist.enqueue(target);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void handleExceptions(IntQueue worklist, MemberInfo methodCtx, int offset, OperandStack incoming) {
        try {
            // Every try block is checked, so an instruction inside nested ranges feeds each
            // covering handler.
            for (int i = 0; i < this.tryBlocks.length; i++) {
                TryBlock block = this.tryBlocks[i];
                // Ranges are start-inclusive and end-exclusive: a block with start 0 and end 10
                // covers offsets 0 through 9.
                if (offset < TryBlock.getStart(block) || offset >= TryBlock.getEnd(block)) {
                    continue;
                }
                // The handler is entered with only the caught exception on the stack.
                OperandStack catchFrame = incoming.copy();
                catchFrame.reset();
                catchFrame.push(TryBlock.getType(block));
                mergeFrame(worklist, catchFrame, TryBlock.getHandler(block));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Merges the locals a jsr site holds into the frame at the return site. Locals flagged as used
     * by the subroutine are skipped, because resolveSwitch supplies those from the ret frame. It
     * fails with AttributeRegistry when the jsr target has no flag registry.
     */
    private void mergeLocals(IntQueue worklist,
                             int keyHi,
                             OperandStack incoming,
                             int keyLo,
                             IntRegistry subroutineFlags,
                             int offset,
                             int to) throws AttributeRegistry {
        try {
            long bitKey = ((long) keyHi << 32 | (long) keyLo << 32 >>> 32) ^ seedKey;
            if (subroutineFlags == null) {
                throw new AttributeRegistry(decryptString(27357, 0x16b7363e101e7ff2L ^ bitKey) + offset + "]");
            }
            OperandStack stored = this.frames[to];
            boolean changed = false;
            if (stored != null) {
                // The stored frame is updated in place, one local at a time, and any change is
                // recorded.
                for (int i = 0; i < incoming.localCount(); i++) {
                    // Locals flagged by the subroutine are left alone.
                    if (subroutineFlags.usesLocal(i)) {
                        continue;
                    }
                    Cursor prev = stored.getLocal(i);
                    Cursor next = incoming.getLocal(i);
                    if (prev == null) {
                        stored.setLocal(i, next);
                        changed = true;
                    } else {
                        Cursor merged = prev.merge(next);
                        stored.setLocal(i, merged);
                        // Besides a value change, a merged type that reports isChanged also forces
                        // a revisit.
                        if (!merged.equals(prev) || merged.isChanged()) {
                            changed = true;
                        }
                    }
                }
            } else {
                // With no frame yet at the return site, the whole jsr-side frame is copied, stack
                // included.
                stored = this.frames[to] = incoming.copy();
                changed = true;
            }
            // pending marks that the jsr side has contributed; resolveSwitch enqueues a return
            // site only once this is set.
            if (!stored.getPending()) {
                stored.setPending(true);
                changed = true;
            }
            // The return site is enqueued only after the ret side has also contributed (modified),
            // so it is never processed with half its input.
            if (changed && stored.getModified()) {
                worklist.enqueue(to);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The default target is merged first, then every pair's target; match values are never read,
     * since only the targets matter for flow.
     */
    private void processLookupSwitch(IntQueue worklist, int offset, CodeWriter2 bytes, OperandStack incoming) throws AttributeRegistry {
        // Operands start at the next 4-byte boundary after the opcode.
        int operandOffset = (offset & ~3) + 4;
        mergeFrame(worklist, incoming, offset + bytes.readInt(operandOffset));
        operandOffset += 4;
        // Each match-offset pair takes 8 bytes, so the end bound follows from the pair count read
        // here.
        int pairBytes = bytes.readInt(operandOffset) * 8;
        operandOffset += 4;
        int end = pairBytes + operandOffset;
        // Skips the first pair's match value so that each loop step reads a pair's jump offset;
        // stepping by 8 keeps it aligned on offsets.
        operandOffset += 4;
        for (; operandOffset < end; operandOffset += 8) {
            // Jump offsets are relative to the switch opcode's own offset, not to the operand
            // position.
            mergeFrame(worklist, incoming, bytes.readInt(operandOffset) + offset);
        }
    }

    /**
     * Handles a ret by sending its frame to the instruction after every recorded caller. The stack
     * is merged and the subroutine's locals are overwritten, while other locals keep the values
     * mergeLocals gave them. It fails with AttributeRegistry when no registry is recorded for this
     * offset.
     */
    private void resolveSwitch(int encHi,
                               char encMid,
                               short encLo,
                               IntQueue worklist,
                               CodeWriter2 bytes,
                               int offset,
                               OperandStack incoming,
                               IntRegistry declared) throws AttributeRegistry {
        try {
            long bitKey = ((long) encHi << 32 | (long) encMid << 48 >>> 32 | (long) encLo << 48 >>> 48) ^ seedKey;
            long mergeKey = bitKey ^ 0x1a360ce166c1L;
            int encFlag = (int) (mergeKey >>> 32);
            int encByte1 = (int) (mergeKey << 32 >>> 48);
            int encByte2 = (int) (mergeKey << 48 >>> 48);
            if (declared == null) {
                throw new AttributeRegistry(decryptString(14289, 0x784be1e0071fde33L ^ bitKey) + offset + "]");
            }
            // With no recorded callers, nothing is merged and nothing is enqueued.
            for (Integer caller : declared.getCallers()) {
                // The instruction after each calling site receives the returning frame.
                int returnOffset = resolveSuccessor(bytes, caller.intValue(), offset);
                OperandStack targetFrame = this.frames[returnOffset];
                boolean changed;
                if (targetFrame == null) {
                    // A first visit copies only the stack part of the incoming frame; its locals
                    // are then filled from the subroutine's set below and by mergeLocals.
                    targetFrame = this.frames[returnOffset] = incoming.copyStack();
                    changed = true;
                } else {
                    changed = targetFrame.mergeStack(encFlag, encByte1, (short) encByte2, incoming);
                }
                for (Integer local : declared.getLocals()) {
                    int position = local;
                    Cursor prev = targetFrame.getLocal(position);
                    Cursor next = incoming.getLocal(position);
                    // Locals are compared by reference; a different instance, even if equal,
                    // counts as a change and replaces the stored one.
                    if (prev != next) {
                        targetFrame.setLocal(position, next);
                        changed = true;
                    }
                }
                // modified marks that the ret side has contributed; mergeLocals checks it before
                // enqueueing.
                if (!targetFrame.getModified()) {
                    targetFrame.setModified(true);
                    changed = true;
                }
                // The site is enqueued only when something changed and the jsr side has already
                // set pending; otherwise mergeLocals enqueues it later.
                if (!changed || !targetFrame.getPending()) {
                    continue;
                }
                worklist.enqueue(returnOffset);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The default target is merged first, then one target per case value from low to high
     * inclusive.
     */
    private void processTableSwitch(IntQueue worklist, int offset, CodeWriter2 bytes, OperandStack incoming) throws AttributeRegistry {
        // Operands start at the next 4-byte boundary after the opcode.
        int operandOffset = (offset & ~3) + 4;
        mergeFrame(worklist, incoming, offset + bytes.readInt(operandOffset));
        operandOffset += 4;
        int low = bytes.readInt(operandOffset);
        operandOffset += 4;
        // The jump table has high - low + 1 entries of 4 bytes each; for example, low 1 and high 3
        // give 12 bytes.
        int tableBytes = (bytes.readInt(operandOffset) - low + 1) * 4;
        operandOffset += 4;
        int end = tableBytes + operandOffset;
        for (; operandOffset < end; operandOffset += 4) {
            mergeFrame(worklist, incoming, bytes.readInt(operandOffset) + offset);
        }
    }

    /** Widens the sub-int types to int, as the verifier sees them in locals. */
    private Cursor normalizeType(Cursor type) {
        // BYTE, CHAR, SHORT and BOOLEAN are compared by identity, so only those shared constants
        // are mapped to INT.
        if (type == Cursor.BYTE || type == Cursor.CHAR || type == Cursor.SHORT || type == Cursor.BOOLEAN) {
            return Cursor.INT;
        }
        return type;
    }

    /**
     * Decodes modified UTF-8 with one- to three-byte forms. The char array is sized to the byte
     * count, which can never be exceeded because each char consumes at least one byte.
     */
    private static String decodeModifiedUtf8(byte[] utf) {
        int count = 0;
        int length = utf.length;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            int value = 0xff & utf[i];
            // Values below 192 are taken as one char each.
            if (value < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                chars[count++] = (char) (high | (char) (utf[i] & 0x3f));
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char mid = (char) (high | (char) (utf[i] & 0x3f) << 6);
                i++;
                chars[count++] = (char) (mid | (char) (utf[i] & 0x3f));
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * The cache slot is pos XORed with the low 15 bits of key and a fixed mask. The first request
     * for a slot decrypts it with the full 64-bit key, and later requests return the cached
     * string.
     */
    private static String decryptString(int pos, long key) {
        try {
            int slot = pos ^ (int) (key & 0x7fffL) ^ 0xd66;
            if (decryptedStrings[slot] == null) {
                Object[] ciphers;
                try {
                    // Cipher objects are cached per thread id, so a thread reuses its own Cipher
                    // instead of sharing one mutable instance.
                    Long threadId = Thread.currentThread().getId();
                    ciphers = (Object[]) cipherCache.get(threadId);
                    if (ciphers == null) {
                        ciphers = new Object[3];
                        ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphers[1] = SecretKeyFactory.getInstance("DES");
                        ciphers[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, ciphers);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("selrovo/a7", ex);
                }
                byte[] keyBytes = new byte[8];
                // The key is split into eight bytes big-endian, as in the static initializer.
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(spec);
                ((Cipher) ciphers[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) ciphers[2]);
                byte[] data = encryptedStrings[slot].getBytes("ISO-8859-1");
                // The plaintext is not interned here, unlike the pool strings decoded at class
                // initialization.
                decryptedStrings[slot] = decodeModifiedUtf8(((Cipher) ciphers[0]).doFinal(data));
            }
            return decryptedStrings[slot];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The type parameter is inferred as RuntimeException at each call site, so checked
        // throwables pass through undeclared. It never returns; callers write throw sneakyThrow(t)
        // only so the compiler sees the path end.
        throw (T) thrown;
    }
}
