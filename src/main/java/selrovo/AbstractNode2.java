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

    public String describe(ConstantPool2 constantpool) {
		return null;
    }

    public void collect(ConstantPool2 constantpool, String s, String s1, HashMap hashmap) {
	}

    public void collectAll(ConstantPool2 constantpool, Map map, HashMap hashmap) {
	}

	public abstract int merge(ConstantPool2 constantpool, ConstantPool2 constantpool2, Map map);

	/** Streams this node to the binary writer. */
    public abstract void write(DataOutputStream dataoutputstream)
    throws IOException;

	/** Streams this node to the pretty-printed text output. */
    public abstract void print(int i, char c, PrintWriter printwriter, int j);

    @Override
    public String toString() {
		long key = xorKey ^ 0x46B1DE0391FEL ^ 0x1C499988DFEEL;
		int i = (int) (key >>> 32);
		char c = (char) (key << 32 >>> 48);
		int j = (int) (key << 48 >>> 48);
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		PrintWriter printwriter = new PrintWriter(bytearrayoutputstream);
		print(i, c, printwriter, j);
		printwriter.flush();
		return bytearrayoutputstream.toString();
	}

	/** Per-class key that the call-site keys are mixed with. */
	private static final long xorKey;

	static {
		xorKey = CachedBitKey.create(4611772863044777285L, 6305577875170441978L, null)
			.mix(222962189072075L);
	}
}
