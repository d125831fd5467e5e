package selrovo;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Layout follows the class file format: magic, minor, major, constant pool, then the fields
 * written by encode or write.
 */
public class PacketBuilder
{
	private ByteDataWriter buffer = new ByteDataWriter(512);
	private ConstantPool3 pool;
	private HeaderSection header;
	private MethodWriter2 body;
        
	int version;
	int count;
	
	public PacketBuilder(int major, int minor)
	{
		
		buffer.writeInt(0xCAFEBABE);
		buffer.writeShort(minor);
		buffer.writeShort(major);
		
		pool = new ConstantPool3(buffer);
		header = new HeaderSection(pool);
		body = new MethodWriter2(pool);
	}
	
	public ConstantPool3 getPool()
	{
		return pool;
	}

	public HeaderSection getHeader()
	{
		return header;
	}

	public MethodWriter2 getBody()
	{
		return body;
	}

	public byte[] encode(int accessFlags, int classIdx, int superIdx, int[] interfaces, BinaryWritable additionalAttr)
	{
		// Each call appends to the same buffer, so calling encode twice repeats everything after
		// the pool.
		pool.prepare();
		Attribute2[] arr = AttributeRegistry.getAttributes();
		buffer.writeShort(accessFlags);
		buffer.writeShort(classIdx);
		buffer.writeShort(superIdx);
		sections:
		{
			if(arr == null && interfaces == null)
			{
				buffer.writeShort(0);
			}
			else
			{
				int c = interfaces.length;
				buffer.writeShort(c);
				for(int i = 0; i < c; i++)
				{
					buffer.writeShort(interfaces[i]);
					// with registered attributes only the first interface is written and the sections are skipped
					if(arr != null)
					{
						break sections;
					}
				}
			}
			// The 6 covers the two count shorts written here and the attribute count short from
			// writeExtension.
			buffer.ensureCapacity(header.getSize() + body.length() + 6);
			try
			{
				buffer.writeShort(header.getCount());
				header.writeTo(buffer);
				buffer.writeShort(body.getInvocationCount());
				body.writeTo(buffer);
			}
			catch(IOException e)
			{
				
			}
		}
		writeExtension(buffer, additionalAttr, 0);
		return buffer.toByteArray();
	}
	
	/**
	 * Streams the buffered header and pool, then writes the rest directly, without consulting
	 * AttributeRegistry.
	 */
	public void write(DataOutputStream o, int accessFlags, int classIdx, int superIdx, int[] interfaces, BinaryWritable additionalAttr) throws IOException
	{
		pool.prepare();
		buffer.writeTo(o);
		o.writeShort(accessFlags);
		o.writeShort(classIdx);
		o.writeShort(superIdx);
		if(interfaces == null)
		{
			o.writeShort(0);
		}
		else
		{
			int c = interfaces.length;
			o.writeShort(c);
			for(int i = 0; i < c; i++)
			{
				o.writeShort(interfaces[i]);
			}
		}
		o.writeShort(header.getCount());
		header.writeTo(o);
		o.writeShort(body.getInvocationCount());
		body.writeTo(o);
		if(additionalAttr == null)
		{
			o.writeShort(0);
		}
		else
		{
			o.writeShort(additionalAttr.size());
			additionalAttr.writeTo(o);
		}
	}
	
	/**
	 * The written count is extra plus getSize, e.g. extra 2 and size 3 write 5.
	 */
	static void writeExtension(ByteDataWriter buffer, BinaryWritable additionalAttr, int extra)
	{
		if(additionalAttr == null)
		{
			buffer.writeShort(extra);
		}
		else
		{
			int c = additionalAttr.size();
			buffer.writeShort(extra + c);
			DataOutputStream o = new DataOutputStream(buffer);
			try
			{
				additionalAttr.writeTo(o);
				o.flush();
			}
			catch(IOException e)
			{
				
			}
		}
	}
	
	
}
