package selrovo;

/**
 * Holds a constant-pool index together with an array of integers.
 */
public class IntBlock {

  public int size;
  /** The integers themselves */
  public int[] values;
  
  /** Constructs a block. */
  public IntBlock(int index, int[] values) {
    this.size = index;
    this.values = values;
  }
}
