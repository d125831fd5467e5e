package selrovo;

import java.io.IOException;
import java.io.OutputStream;

/** The fields section of the streaming class-file writer, buffered apart and spliced in after the interfaces. */
public class HeaderSection
{
	protected ByteDataWriter buffer = new ByteDataWriter(128);
	private int count;

	/** The pool is the one its field entries would use; nothing adds fields yet. */
	HeaderSection(ConstantPool3 pool)
	{
	}

	public int getSize()
	{
		return buffer.size();
	}

	public int getCount()
	{
		return count;
	}

	void writeTo(OutputStream out) throws IOException
	{
		buffer.writeTo(out);
	}
}
