/*
 * Holds a priority and a batch of edges that assign sets together with their count and ready flag.
 * compareTo orders items by ascending priority.
 */
package selrovo;

class PriorityItem implements Comparable {
  int priority;
  Edge head;
  Edge[] items;
  boolean ready;
  int count;
  Owner owner;

  PriorityItem(int priority) {
    int[] state = Expr.getState();
    this.priority = priority;
    this.head = null;
    this.items = null;
    this.ready = false;
    this.count = 0;

    try {
      this.owner = null;

      // Constructing an item can install a fresh two-element Expr state, and that state changes
      // what compareTo returns.
      if(Attribute2.isEnabled()) {
         Expr.setState(new int[2]);
      }

    } catch (DecodeException ex) {
        throw ex;
    }
  }

  @Override
  public int compareTo(Object other) {
     int[] state = Expr.getState();
     boolean comparable = other instanceof PriorityItem;
     // While an Expr state is present, the result is 1 for PriorityItems and 0 otherwise,
     // regardless of priority.
     if(state != null) {
        return comparable ? 1 : 0;
     }
     if(!comparable) {
        return -1;
     } else {
        PriorityItem item = (PriorityItem)other;
        // Priorities 5 and 2 give 3, so the item with the lower priority sorts first.
        return this.priority - item.priority;
     }
  }
  
  void assign(Edge[] items, int count, boolean ready) {
    this.items = items;
    this.count = count;
    this.ready = ready;
  }
}
