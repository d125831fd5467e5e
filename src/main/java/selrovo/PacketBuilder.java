/*
 * Builds one binary image in a fixed order. The constructor writes a marker and the minor and
 * major versions into a shared buffer, and creates the pool, header and method sections, which all
 * use the same constant pool. encode or write then adds access flags, class and super indices,
 * interfaces, fields, methods and a trailing attribute block. encode returns the buffer's bytes,
 * while write streams them to a DataOutputStream.
 */
package selrovo;

import java.io.DataOutputStream;
import java.io.IOException;

public class PacketBuilder
{
	/**
	 * Starts at 512 bytes. The constructor, encode and writeExtension all append to this one
	 * writer.
	 */
	private ByteDataWriter buffer = new ByteDataWriter(512);
	private ConstantPool3 pool;
	private HeaderSection fields;
	private MethodWriter2 methods;
        
	int version;
	int count;
	
	public PacketBuilder(int major, int minor)
	{
		
		// The marker comes first, then minor before major.
		buffer.writeInt(0xCAFEBABE);
		buffer.writeShort(minor);
		buffer.writeShort(major);
		
		pool = new ConstantPool3(buffer);
		fields = new HeaderSection(pool);
		methods = new MethodWriter2(pool);
	}
	
	public ConstantPool3 getPool()
	{
		return pool;
	}

	public HeaderSection getHeader()
	{
		return fields;
	}

	public MethodWriter2 getBody()
	{
		return methods;
	}

	public byte[] encode(int accessFlags, int classIdx, int superIdx, int[] interfaces, BinaryWritable additionalAttr)
	{
		// Both encode and write call this before emitting the flags.
		pool.prepare();
		Attribute2[] flag = AttributeRegistry.getAttributes();
		buffer.writeShort(accessFlags);
		buffer.writeShort(classIdx);
		buffer.writeShort(superIdx);
		sections:
		{
			if(flag == null && interfaces == null)
			{
				buffer.writeShort(0);
			}
			else
			{
				int interfaceCount = interfaces.length;
				buffer.writeShort(interfaceCount);
				for(int i = 0; i < interfaceCount; i++)
				{
					buffer.writeShort(interfaces[i]);
					// with registered attributes only the first interface is written and the sections are skipped
					if(flag != null)
					{
						break sections;
					}
				}
			}
			// Reserves room for both sections plus 6 bytes before they are written.
			buffer.ensureCapacity(fields.getSize() + methods.length() + 6);
			try
			{
				buffer.writeShort(fields.getCount());
				fields.writeTo(buffer);
				buffer.writeShort(methods.getMethodCount());
				methods.writeTo(buffer);
			}
			catch(IOException e)
			{
				
			}
		}
		// Reached both after the sections and after the labeled break, so the attribute count is
		// always appended; extra 0 makes the count equal the attribute's size.
		writeExtension(buffer, additionalAttr, 0);
		return buffer.toByteArray();
	}
	
	public void write(DataOutputStream out, int accessFlags, int classIdx, int superIdx, int[] interfaces, BinaryWritable additionalAttr) throws IOException
	{
		pool.prepare();
		// Sends the bytes buffered so far first, so the constructor's header comes before the
		// flags. Unlike encode, this path ignores registered attributes and lets IOException
		// propagate.
		buffer.writeTo(out);
		out.writeShort(accessFlags);
		out.writeShort(classIdx);
		out.writeShort(superIdx);
		if(interfaces == null)
		{
			out.writeShort(0);
		}
		else
		{
			int interfaceCount = interfaces.length;
			out.writeShort(interfaceCount);
			for(int i = 0; i < interfaceCount; i++)
			{
				out.writeShort(interfaces[i]);
			}
		}
		out.writeShort(fields.getCount());
		fields.writeTo(out);
		out.writeShort(methods.getMethodCount());
		methods.writeTo(out);
		// Uses the same count rule as writeExtension with extra 0: null writes 0, otherwise
		// size().
		if(additionalAttr == null)
		{
			out.writeShort(0);
		}
		else
		{
			out.writeShort(additionalAttr.size());
			additionalAttr.writeTo(out);
		}
	}
	
	/**
	 * The written count is extra plus size, e.g. extra 2 and size 3 write 5.
	 */
	static void writeExtension(ByteDataWriter buffer, BinaryWritable additionalAttr, int extra)
	{
		if(additionalAttr == null)
		{
			buffer.writeShort(extra);
		}
		else
		{
			int size = additionalAttr.size();
			buffer.writeShort(extra + size);
			// Wrapping the buffer lets writeTo use DataOutputStream's big-endian writes. flush
			// pushes out anything held in the stream.
			DataOutputStream out = new DataOutputStream(buffer);
			try
			{
				additionalAttr.writeTo(out);
				out.flush();
			}
			catch(IOException e)
			{
				
			}
		}
	}
	
	
}
