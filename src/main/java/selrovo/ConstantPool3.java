package selrovo;

import java.util.HashMap;

/**
 * The write-only constant pool of the streaming class-file writer: entries are appended to the class
 * buffer as they are added, without duplicates; {@link #prepare} fills in the entry count.
 */
public class ConstantPool3
{
	private final ByteDataWriter out;
	private final int countPos;
	private int count = 1;
	private final HashMap indexes = new HashMap();
	private final HashMap descriptors = new HashMap();

	public ConstantPool3(ByteDataWriter out)
	{
		this.out = out;
		this.countPos = out.size();
		out.writeShort(0);
	}

	/** Writes the entry count in front of the entries. */
	public void prepare()
	{
		out.setShort(countPos, count);
	}

	private Integer known(String key)
	{
		return (Integer) indexes.get(key);
	}

	private int added(String key)
	{
		indexes.put(key, count);
		return count++;
	}

	public int addUtf8(String value)
	{
		Integer existing = known("1" + value);
		if(existing != null)
			return existing;
		out.write(1);
		out.writeString(0L, value);
		return added("1" + value);
	}

	public int addClass(String name)
	{
		int nameIndex = addUtf8(name.replace('.', '/'));
		Integer existing = known("7" + nameIndex);
		if(existing != null)
			return existing;
		out.write(7);
		out.writeShort(nameIndex);
		return added("7" + nameIndex);
	}

	public int[] addClasses(String[] names)
	{
		int[] result = new int[names.length];
		for(int existing = 0; existing < names.length; existing++)
			result[existing] = addClass(names[existing]);
		return result;
	}

	public int addNameAndType(String name, String type)
	{
		int nameIndex = addUtf8(name);
		int typeIndex = addUtf8(type);
		String key = "12 " + nameIndex + " " + typeIndex;
		Integer existing = known(key);
		if(existing != null)
			return existing;
		out.write(12);
		out.writeShort(nameIndex);
		out.writeShort(typeIndex);
		int index = added(key);
		descriptors.put(index, type);
		return index;
	}

	/** A field or method reference, by the descriptor of the name-and-type entry. */
	public int addMemberRef(int classIndex, int nameAndType)
	{
		int tag = ((String) descriptors.get(nameAndType)).startsWith("(") ? 10 : 9;
		String key = tag + " " + classIndex + " " + nameAndType;
		Integer existing = known(key);
		if(existing != null)
			return existing;
		out.write(tag);
		out.writeShort(classIndex);
		out.writeShort(nameAndType);
		return added(key);
	}
}
