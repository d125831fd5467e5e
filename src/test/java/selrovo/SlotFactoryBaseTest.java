/*
 * Builds basic blocks from a small method with one branch, one goto and an exception handler. It
 * then checks the block start offsets and the successor and predecessor lists that the two helpers
 * render as text.
 */
package selrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SlotFactoryBaseTest {

    @Test
    public void blocksLinkBranchesFallThroughAndCoveringHandlers() throws Exception {
        // iload_0; ifeq 8; iconst_1; goto 9; 8: iconst_2; 9: ireturn; 10: astore_1; iconst_0; ireturn
        byte[] code = {0x1a, (byte) 0x99, 0, 7, 4, (byte) 0xa7, 0, 4, 5, (byte) 0xac, 0x4c, 3, (byte) 0xac};
        ExceptionTable handlers = new ExceptionTable(null);
        // The handler covers offsets 0 to 7 and starts at 10, so blocks 0 and 1 gain an edge to
        // block 4, while block 2 at offset 8 does not.
        handlers.add(0, 8, 10, 0);
        Edge[] blocks = new NodeFactory().makeBlocks(code, handlers);
        assertEquals("0 4 8 9 10", positions(blocks));
        // Block 0 branches to index 2, falls through to index 1 and reaches the handler; block 1
        // jumps to index 3 and reaches the handler; block 2 falls into index 3; both returning
        // blocks have none.
        assertEquals("2 1 4|3 4|3||", edges(blocks, true));
        assertEquals("|0|0|1 2|0 1", edges(blocks, false));
        assertSame(blocks[4], ((GraphNode) blocks[1]).getCatches()[0].getSource());
    }

    private static String positions(Edge[] blocks) {
        StringBuilder text = new StringBuilder();
        for (Edge block : blocks) {
            text.append(text.length() == 0 ? "" : " ").append(block.position);
        }
        return text.toString();
    }

    private static String edges(Edge[] blocks, boolean successors) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < blocks.length; i++) {
            Edge[] edges = successors ? ((GraphNode) blocks[i]).successors : ((GraphNode) blocks[i]).predecessors;
            for (int j = 0; j < edges.length; j++) {
                text.append(j == 0 ? "" : " ").append(edges[j].index);
            }
            text.append(i < blocks.length - 1 ? "|" : "");
        }
        return text.toString();
    }
}
