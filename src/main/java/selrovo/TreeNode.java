package selrovo;

/** A list cell kept in an editing Range (head of pending records). */
public class TreeNode {
	TreeNode next;
}
