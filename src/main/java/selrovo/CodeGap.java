package selrovo;

/** Result of inserting a gap into bytecode: where it starts and how many bytes were inserted. */
public class CodeGap {
	public int position;
	public int offset;
	public int length;

	CodeGap(int position, int length) {
		this.position = position;
		this.offset = position;
		this.length = length;
	}
}
