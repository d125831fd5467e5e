package selrovo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Base node of the hierarchy; subclasses supply serialization and printing.
 */
abstract class AbstractNode2 {
    int slot;

    public AbstractNode2(int slot) {
        this.slot = slot;
    }

	public abstract int getSize();

    public String describe(ConstantPool2 pool) {
		return null;
    }

    public void collect(ConstantPool2 pool, String oldName, String newName, HashMap cache) {
	}

    public void collectAll(ConstantPool2 pool, Map classMap, HashMap cache) {
	}

	public abstract int merge(ConstantPool2 source, ConstantPool2 target, Map map);

	/** Streams this node to the binary writer. */
    public abstract void write(DataOutputStream out)
    throws IOException;

	/** Streams this node to the pretty-printed text output. */
    public abstract void print(int k1, char k2, PrintWriter out, int k3);

    @Override
    public String toString() {
		long key = xorKey ^ 0x46B1DE0391FEL ^ 0x1C499988DFEEL;
		int keyHigh = (int) (key >>> 32);
		char keyMid = (char) (key << 32 >>> 48);
		int keyLow = (int) (key << 48 >>> 48);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintWriter out = new PrintWriter(bytes);
		print(keyHigh, keyMid, out, keyLow);
		out.flush();
		return bytes.toString();
	}

	/** Per-class key that the call-site keys are mixed with. */
	private static final long xorKey;

	static {
		xorKey = CachedBitKey.create(4611772863044777285L, 6305577875170441978L, null)
			.mix(222962189072075L);
	}
}
