package selrovo;

import java.util.HashMap;

/** Symbol table of declared locals, with an optional enclosing scope. */
public class LocalTable extends HashMap<String, LocalVariable> {
   private final LocalTable parent;

   public LocalTable() { this(null); }

   public LocalTable(LocalTable parent) { this.parent = parent; }

   public LocalVariable lookup(String name) {
      LocalVariable v = get(name);
      return v == null && parent != null ? parent.lookup(name) : v;
   }
}
