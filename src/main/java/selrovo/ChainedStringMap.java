package selrovo;

import java.util.HashMap;

// Class-name replacement map (old name -> new name, both in internal form "a/b/C") used when
// class files or methods are copied or renamed.
public class ChainedStringMap extends HashMap {

    // Adds a replacement given as Java names ("a.b.C").
    public void putRaw(String oldName, String newName) {
        super.put(TypeUtil.toInternalName(oldName), TypeUtil.toInternalName(newName));
    }
}
