package selrovo;

/**
 * Holds a count together with an array of integers.
 */
public class IntBlock {

  public int size;
  /** The integers themselves */
  public int[] values;
  
  /** Constructs a block. */
  public IntBlock(int size, int[] values) {
    this.size = size;
    this.values = values;
  }
}
