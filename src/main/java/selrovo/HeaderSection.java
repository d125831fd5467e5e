package selrovo;

import java.io.IOException;
import java.io.OutputStream;

/** The fields section of the streaming class-file writer, buffered apart and spliced in after the interfaces. */
public class HeaderSection
{
	protected ByteDataWriter buffer = new ByteDataWriter(128);
	protected ConstantPool3 pool;
	private int count;

	HeaderSection(ConstantPool3 pool)
	{
		this.pool = pool;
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
