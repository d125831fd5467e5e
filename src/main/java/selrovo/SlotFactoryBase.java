/*
 * Splits a method's bytecode into basic blocks and links them into a control-flow graph.
 * makeBlocks marks every block start, numbers the blocks in code order through blockAt, and builds
 * them with the subclass's createElement and createArray. It then adds jump, fall-through and
 * handler edges from each block's last instruction. Edge lists grow by copying into a new array
 * one longer.
 */
package selrovo;

// Factory of control-flow blocks; subclasses choose the block class.
public abstract class SlotFactoryBase
{
    protected abstract Edge createElement(int position);

    protected abstract Edge[] createArray(int length);

    // The blocks of a method's code in code order, each with its successors (jump and switch targets, the next
    // block, the handlers covering it), its predecessors and the catch entries of the handlers covering it.
    Edge[] makeBlocks(byte[] code, ExceptionTable handlers) throws AttributeRegistry
    {
        // the first instruction, jump targets, the instructions after jumps and the try bounds and handlers
        boolean[] starts = new boolean[code.length + 1];
        // code.length is marked so that a block ending at the end of the code still counts as
        // ended; the counting loop never makes a block there.
        starts[0] = starts[code.length] = true;
        for (int i = 0; i < handlers.size(); i++)
        {
            starts[handlers.getStartPc(i)] = starts[handlers.getEndPc(i)] = starts[handlers.getHandlerPc(i)] = true;
        }
        for (int pos = 0; pos < code.length; )
        {
            int[] jumps = jumps(code, pos);
            pos = CodeWriter2.instructionEnd('\0', 0, code, pos, 0);
            for (int i = 0; jumps != null && i < jumps.length; i++)
            {
                starts[jumps[i]] = true;
            }
            // An instruction that jumps, returns or throws ends its block, so the instruction
            // after it starts one; an ordinary instruction (null) leaves the mark as it is.
            starts[pos] |= jumps != null;
        }
        int count = 0;
        int[] blockAt = new int[code.length];
        for (int pos = 0; pos < code.length; pos++)
        {
            count += starts[pos] ? 1 : 0;
            // blockAt gives each byte its block index: starts at 0 and 5 put bytes 0-4 in block 0
            // and bytes 5 onward in block 1.
            blockAt[pos] = count - 1;
        }
        Edge[] blocks = createArray(count);
        for (int pos = 0; pos < code.length; pos++)
        {
            if (starts[pos])
            {
                blocks[blockAt[pos]] = createElement(pos);
                blocks[blockAt[pos]].index = blockAt[pos];
            }
        }
        for (int pos = 0, end; pos < code.length; pos = end)
        {
            end = CodeWriter2.instructionEnd('\0', 0, code, pos, 0);
            // Only a block's last instruction, the one followed by a block start, adds edges;
            // earlier instructions are skipped.
            if (!starts[end])
            {
                continue;
            }
            GraphNode block = (GraphNode) blocks[blockAt[pos]];
            int[] jumps = jumps(code, pos);
            for (int i = 0; jumps != null && i < jumps.length; i++)
            {
                link(block, blocks[blockAt[jumps[i]]]);
            }
            int op = code[pos] & 0xff;
            // Falls through to the next block when the instruction does not jump, or when it is a
            // branch other than goto; switches, returns, athrow and ret do not fall through.
            if (end < code.length && (jumps == null || OpcodeInfo.isBranch(op) && !OpcodeInfo.isGoto(op)))
            {
                link(block, blocks[block.index + 1]);
            }
            for (int i = 0; i < handlers.size(); i++)
            {
                // A block whose start lies in a try range gets an edge to that handler and a catch
                // entry holding the catch-type pool index.
                if (handlers.getStartPc(i) <= block.position && block.position < handlers.getEndPc(i))
                {
                    final GraphNode handler = (GraphNode) blocks[blockAt[handlers.getHandlerPc(i)]];
                    final Target type = new Target(handlers.getCatchType(i));
                    link(block, handler);
                    block.catches.add(new EntryReference(new Link()
                    {
                        private Target target = type;

                        public Span getSource()
                        {
                            return handler;
                        }

                        public Target getTarget()
                        {
                            return target;
                        }

                        public void setTarget(Target target)
                        {
                            this.target = target;
                        }
                    }));
                }
            }
        }
        return blocks;
    }

    private void link(GraphNode from, Edge to)
    {
        from.successors = append(from.successors, to);
        ((GraphNode) to).predecessors = append(((GraphNode) to).predecessors, from);
    }

    private Edge[] append(Edge[] edges, Edge edge)
    {
        Edge[] longer = createArray(edges.length + 1);
        System.arraycopy(edges, 0, longer, 0, edges.length);
        longer[edges.length] = edge;
        return longer;
    }

    // where the instruction at pos jumps: null if it only goes on to the next instruction, none for a return,
    // athrow or ret, else its branch or switch targets
    static int[] jumps(byte[] code, int pos)
    {
        int op = code[pos] & 0xff;
        if (OpcodeInfo.isBranch(op))
        {
            // Branch offsets are relative to the opcode; goto_w and jsr_w (200 and above) take a
            // four-byte offset, and the others a signed two-byte one.
            return new int[] {pos + (op >= 200 ? ByteUtil.readInt(code, pos + 1) : (short) ByteUtil.readUnsignedShort(code, pos + 1))};
        }
        else if (op == 170 || op == 171)
        {
            // Switch operands start at the next four-byte boundary after the opcode: a switch at 5
            // has its default offset at (5 & ~3) + 4 = 8.
            int table = (pos & ~3) + 4;
            // tableswitch holds high - low + 1 offsets, while lookupswitch holds an explicit pair
            // count, each pair being a key and an offset, hence its 8-byte stride.
            int count = op == 170 ? ByteUtil.readInt(code, table + 8) - ByteUtil.readInt(code, table + 4) + 1 : ByteUtil.readInt(code, table + 4);
            int[] targets = new int[count + 1];
            targets[0] = pos + ByteUtil.readInt(code, table);
            for (int i = 0; i < count; i++)
            {
                targets[i + 1] = pos + ByteUtil.readInt(code, op == 170 ? table + 12 + i * 4 : table + 12 + i * 8);
            }
            return targets;
        }
        return OpcodeInfo.isReturn(op) || op == 169 || op == 191 ? new int[0] : null;
    }
}
