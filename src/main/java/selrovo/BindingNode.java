/*
 * Tracks a value whose type is known only as a set of candidate interfaces, keyed by name, and
 * narrows that set as other cursors meet it. combine and addOrMerge intersect the candidates with
 * the interfaces of the other side. When a single candidate remains and no fallback is kept, the
 * node fixes a target cursor, and from then on resolve, combine and addOrMerge defer to it. Nodes
 * linked through next share state: narrowing done by addOrMerge and by combine's
 * non-zero-threshold path is copied forward along that chain. The changed flag records narrowing
 * until consumeChanged or hasPending reads and clears it.
 */
package selrovo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BindingNode
  extends Cursor
{
  /**
   * Candidate interfaces by name; propagateBindings hands this same map object to every node down
   * the next chain.
   */
  private Map bindings;
  /**
   * Once non-null, the node counts as resolved, and resolve, combine, addOrMerge, equals and
   * toString all defer to it.
   */
  private Cursor target;
  /**
   * Optional alternative kept beside the candidates; it becomes the target when the intersection
   * leaves no candidate.
   */
  private Cursor fallback;
  /**
   * Singly linked chain of nodes that receive this node's bindings, fallback and target;
   * isAncestor keeps it from forming a cycle.
   */
  private BindingNode next;
  /**
   * Set when the candidates or fallback narrow, and cleared only by consumeChanged (which
   * hasPending also calls).
   */
  private boolean changed = false;
  private static final long key = CachedBitKey.create(-488466857611831615L, 5538754369138712169L, null).mix(172194375887092L);
  private static final String[] encryptedStrings;
  /**
   * Lazily filled cache parallel to encryptedStrings, indexed the same way decryptString computes
   * its index.
   */
  private static final String[] decryptedStrings;
  /**
   * Holds one cipher, key factory and zero IV per thread, keyed by thread id, so each thread
   * reuses its own Cipher instance.
   */
  private static final java.util.Map cipherCache = new java.util.HashMap(13);
  public BindingNode(Map bindings)
  {
    this(bindings, null);
  }
  public BindingNode(Map bindings, Cursor fallback)
  {
    super(null);
    this.bindings = bindings;
    this.fallback = fallback;
  }
  @Override
  public TypeInfo resolve()
  {
    // While unresolved the node reports DEFAULT's type rather than any candidate.
    return this.target != null ? this.target.resolve() : DEFAULT.resolve();
  }
  @Override
  public Cursor getParent()
  {
    return null;
  }
  @Override
  public int kind()
  {
    return 1;
  }
  @Override
  public boolean isLeaf()
  {
    return false;
  }
  @Override
  boolean consumeChanged()
  {
    boolean result = this.changed;
    this.changed = false;
    return result;
  }
  @Override
  public boolean matches(Cursor other, int k1, char k2, char k3)
  {
    // The three arguments are packed into one long, high int in the top 32 bits and the two chars
    // in the low 32, then XORed with a constant to form the message seed.
    throw new UnsupportedOperationException(decryptString(9733, 0x6b34ffde91580d38L ^ ((long)k1 << 32 | (long)k2 << 48 >>> 32 | (long)k3 << 48 >>> 48)));
  }
  /**
   * Tests whether other is compatible with this node and, if so, narrows the node; returns false
   * only when nothing survives and there is no fallback.
   */
  public boolean addOrMerge(int keyHigh, int keyMid, short keyLow, Cursor other)
  {
    long salt = 0xf34e262341bL;
    long packed = (long)keyHigh << 32 | (long)keyMid << 48 >>> 32 | (long)keyLow << 48 >>> 48;
    long mixed = packed ^ key ^ salt;
    int matchHigh = (int)(mixed >>> 32);
    int matchMid = (int)(mixed << 32 >>> 48);
    int matchLow = (int)(mixed << 48 >>> 48);
    if (this.target != null) {
      return other.matches(this.target, matchHigh, (char)matchMid, (char)matchLow);
    }
    if (DEFAULT.equals(other))
    {
      return true;
    }
    if (this.fallback != null)
    {
      if (!other.matches(this.fallback, matchHigh, (char)matchMid, (char)matchLow)) {
        this.fallback = null;
      }
    }
    Map merged = mergeWith(this, other);
    // With candidates {A, B} and other implementing only B, merged is {B}; with no fallback the
    // node resolves to Cursor.of(B); if a fallback exists it falls through and keeps {B} as
    // bindings instead.
    if ((merged.size() == 1) && (this.fallback == null))
    {
      this.target = Cursor.of((TypeInfo)merged.values().iterator().next());
      propagateTarget();
      return true;
    }
    if (merged.size() >= 1)
    {
      this.bindings = merged;
      propagateBindings();
      return true;
    }
    if (this.fallback != null)
    {
      this.target = this.fallback;
      propagateTarget();
      return true;
    }
    return false;
  }
  /**
   * Shares the map reference rather than copying entries, so later changes to one node's map
   * object are visible to the linked nodes too.
   */
  private void propagateBindings()
  {
    BindingNode node = this.next;
    while (node != null)
    {
      node.bindings = this.bindings;
      node.fallback = this.fallback;
      node = node.next;
    }
  }
  private void propagateTarget()
  {
    BindingNode node = this.next;
    while (node != null)
    {
      node.target = this.target;
      node = node.next;
    }
  }
  @Override
  public boolean isComplex()
  {
    return true;
  }
  /**
   * Builds a name-to-type index of every candidate plus the supertypes collectBindings accepts for
   * it, so intersections match at any level of the hierarchy.
   */
  private Map indexBindings(BindingNode node)
  {
    long salt = 0x7e8043760c64L ^ 0xcbe4adf1056L;
    long collectKey = salt ^ key;
    int collectHigh = (int)(collectKey >>> 32);
    long collectLow = collectKey << 32 >>> 32;
    Map result = new HashMap();
    Iterator iter = node.bindings.values().iterator();
    while (iter.hasNext())
    {
      TypeInfo type = (TypeInfo)iter.next();
      result.put(type.getName2(), type);
      collectBindings(collectHigh, type, result, collectLow);
    }
    return result;
  }
  /**
   * Keeps first's indexed entries whose names also appear in second's index; the result's values
   * come from first.
   */
  private Map mergeBindings(BindingNode first, BindingNode second)
  {
    long salt = 0x45f54348b4e5L ^ 0x66a2b8101414L;
    long mergeKey = salt ^ key;
    byte mergeHigh = (byte)(int)(mergeKey >>> 56);
    Map firstBindings = indexBindings(first);
    int mergeMid = (int)(mergeKey << 8 >>> 32);
    Map secondBindings = indexBindings(second);
    int mergeLow = (int)(mergeKey << 40 >>> 40);
    return intersect(mergeHigh, firstBindings, mergeMid, secondBindings, mergeLow);
  }
  /**
   * Intersects this node's index with the accepted supertypes of other's resolved type, which for
   * an unresolved BindingNode is DEFAULT's type.
   */
  private Map mergeWith(BindingNode node, Cursor other)
  {
    long mixed = key ^ 0x4f3b9fca9c6dL;
    long collectKey = mixed ^ 0x3d059663805fL;
    int collectHigh = (int)(collectKey >>> 32);
    long collectLow = collectKey << 32 >>> 32;
    long mergeKey = mixed ^ 0x6c6c64923c9cL;
    byte mergeHigh = (byte)(int)(mergeKey >>> 56);
    Map ownBindings = indexBindings(node);
    int mergeMid = (int)(mergeKey << 8 >>> 32);
    TypeInfo type = other.resolve();
    Map otherBindings = collectBindings(collectHigh, type, null, collectLow);
    int mergeLow = (int)(mergeKey << 40 >>> 40);
    return intersect(mergeHigh, ownBindings, mergeMid, otherBindings, mergeLow);
  }
  /**
   * Walks from node along next and reports whether this node is reached; combine skips linking
   * when it is, since the propagation loops would otherwise never end.
   */
  private boolean isAncestor(BindingNode node)
  {
    while (node != null)
    {
      if (node == this) {
        return true;
      }
      node = node.next;
    }
    return false;
  }
  @Override
  public Cursor combine(Cursor other)
  {
    int threshold = OperandStack.threshold();
    // a zero threshold takes the short path: link to other and keep the current state
    if (threshold == 0)
    {
      // In this path combining a node with itself yields Cursor.NO, unlike the main path, which
      // returns this.
      if (this == other) {
        return Cursor.NO;
      }
      // Here other must be a BindingNode, or the cast throws ClassCastException; the mergeBindings
      // result on the next line is discarded.
      BindingNode otherNode = (BindingNode)other;
      otherNode.mergeBindings(otherNode, this);
      this.next = otherNode;
      Map bindings = mergeWith(this, other);
      // Only marks a change; neither target nor bindings is updated in this path.
      if (bindings.size() != 1) {
        this.changed = true;
      }
      return this;
    }
    if (this == other) {
      return this;
    }
    if (other == Cursor.ANY) {
      return this;
    }
    if (other == Cursor.NO) {
      return Cursor.NO;
    }
    if (other == null) {
      return this;
    }
    if (this.target != null) {
      return this.target.combine(other);
    }
    if (this.fallback != null)
    {
      Cursor combined = this.fallback.combine(other);
      // The fallback is replaced when combining changed it or the combined cursor still reports an
      // unread change; a fallback that collapses to DEFAULT is cleared.
      if ((!combined.equals(this.fallback)) ||
        (combined.consumeChanged()))
      {
        if (DEFAULT.equals(combined)) {
          combined = null;
        }
        this.fallback = combined;
        this.changed = true;
      }
    }
    Map bindings;
    if (!(other instanceof BindingNode)) {
      bindings = mergeWith(this, other);
    }
    else
    {
      BindingNode otherNode = (BindingNode)other;
      if (otherNode.target != null) {
        bindings = mergeWith(this, otherNode.target);
      }
      else
      {
        bindings = mergeBindings(otherNode, this);
        // Links other after this node so it receives later narrowing, unless this node is already
        // reachable from other.
        if (!isAncestor(otherNode)) {
          this.next = otherNode;
        }
      }
    }
    // Resolves when no candidate remains, or when exactly one remains and there is no fallback:
    // one candidate becomes the target, otherwise the fallback, otherwise DEFAULT.
    if ((bindings.size() <= 1) && ((bindings.size() != 1) || (this.fallback == null)))
    {
      if (bindings.size() == 1) {
        this.target = Cursor.of((TypeInfo)bindings.values().iterator().next());
      } else if (this.fallback != null) {
        this.target = this.fallback;
      } else {
        this.target = DEFAULT;
      }
      propagateTarget();
      return this.target;
    }
    // A different size, or any new name absent from the old map, marks a change; equal key sets
    // leave the flag as it was.
    if (bindings.size() != this.bindings.size())
    {
      this.changed = true;
    }
    else if (!this.changed)
    {
      Iterator iter = bindings.keySet().iterator();
      while (iter.hasNext())
      {
        if (!this.bindings.containsKey(iter.next()))
        {
          this.changed = true;
          break;
        }
      }
    }
    this.bindings = bindings;
    propagateBindings();
    return this;
  }
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof BindingNode)
    {
      BindingNode other = (BindingNode)o;
      if (this.target != null) {
        return this.target.equals(other.target);
      }
      if (other.target != null) {
        return false;
      }
      // Unresolved nodes are equal when their candidate names match, regardless of fallback or the
      // TypeInfo values.
      return this.bindings.keySet().equals(other.bindings.keySet());
    }
    return false;
  }
  @Override
  public String toString()
  {
    long salt = 0x30d760a9c42eL;
    long seed = salt ^ key;
    if (this.target != null) {
      return this.target.toString();
    }
    StringBuffer sb = new StringBuffer();
    sb.append("{");
    Iterator iter = this.bindings.keySet().iterator();
    while (iter.hasNext())
    {
      sb.append(iter.next());
      long stringKey = 0x71591152d350fa01L ^ seed;
      sb.append(decryptString(6640, stringKey));
    }
    // Removes the two characters appended after the final key.
    sb.setLength(sb.length() - 2);
    if (this.fallback != null)
    {
      long stringKey = 0x7f2f60a35b047e37L ^ seed;
      sb.append(decryptString(7623, stringKey)).append(this.fallback.toString());
    }
    sb.append("}");
    return sb.toString();
  }
  /**
   * Decodes one-, two- and three-byte sequences; bytes below 0xC0 pass through as single chars,
   * and a three-byte lead too close to the end is skipped. For C3 A9: (0x03 << 6) | 0x29 = 0xE9.
   */
  private static String decodeUtf8(byte[] bytes)
  {
    int count = 0;
    int value = 0;
    int length = bytes.length;
    char[] chars = new char[length];
    for (int i = 0; i < length; i++)
    {
      if ((value = 0xFF & bytes[i]) < 192) {
        chars[(count++)] = ((char)value);
      } else if (value < 224) {
        char high = (char)(value & 0x1F);
        high = (char)(high << '\006');
        char low = (char)(bytes[(++i)] & 0x3F);
        chars[(count++)] = ((char)(high | low));
      } else if (i < length - 2)
      {
        char high = (char)(value & 0xF);
        high = (char)(high << '\f');
        char low = (char)((bytes[(++i)] & 0x3F) << 6);
        low = (char)(low | (char)(bytes[(++i)] & 0x3F));
        chars[(count++)] = ((char)(high | low));
      }
    }
    return new String(chars, 0, count);
  }
  private static String decryptString(int id, long seed)
  {
    try
    {
      // The low 15 bits of seed, XORed with id and a constant, pick the table slot; each slot is
      // decrypted once and then served from decryptedStrings.
      int index = (int)(seed & 0x7FFF) ^ id ^ 0x6F82;
      if (decryptedStrings[index] == null)
      {
        Long threadId = new Long(Thread.currentThread().getId());
        Object[] ciphers;
        try
        {
          ciphers = (Object[])cipherCache.get(threadId);
          if (ciphers == null)
          {
            ciphers = new Object[3];
            ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
            ciphers[1] = SecretKeyFactory.getInstance("DES");
            ciphers[2] = new IvParameterSpec(new byte[8]);
            cipherCache.put(threadId, ciphers);
          }
        }
        catch (Exception e)
        {
          throw new RuntimeException("selrovo/e7", e);
        }
        long shift;
        byte[] keyBytes = new byte[8];
        // The key bytes are the seed's eight bytes in big-endian order, the same layout the static
        // initializer uses.
        keyBytes[0] = (byte)(int)(seed >>> 56);
        for (int i = 1; i < 8; ++i)
        {
          shift = (long)i * 8;
          keyBytes[i] = (byte)(int)(seed << (int)shift >>> 56);
        }
        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(keySpec);
        ((Cipher)ciphers[0]).init(2, secretKey, (IvParameterSpec) ciphers[2]);
        byte[] data = encryptedStrings[index].getBytes("ISO-8859-1");
        byte[] plain = ((Cipher)ciphers[0]).doFinal(data);
        decryptedStrings[index] = decodeUtf8(plain);
      }
      return decryptedStrings[index];
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }
  /**
   * Rethrows any Throwable, checked ones included, without wrapping; the declared return type lets
   * callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
  // decrypts the string table
  static
  {
    try
    {
      long salt = 0x2c7181b8448aL;
      long seed = salt ^ key;
      Cipher desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(seed >>> 56);
      for (int j = 1; j < 8; ++j)
      {
        long shift = (long)j * 8;
        keyBytes[j] = (byte)(int)(seed << (int)shift >>> 56);
      }
      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      SecretKey secretKey = keyFactory.generateSecret(keySpec);
      desCipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
      String[] table = new String[3];
      int count = 0;
      String packed = "";
      int length = packed.length();
      int position = -1;
      // The first chunk is 16 characters; after each chunk, the char at the next position gives
      // the following chunk's length.
      int chunkLength = 16;
      while (true)
      {
        ++position;
        byte[] chunk = packed.substring(position, position + chunkLength).getBytes("ISO-8859-1");
        chunk = desCipher.doFinal(chunk);
        String decoded = decodeUtf8(chunk).intern();
        table[(count++)] = decoded;
        position += chunkLength;
        if (position >= length) {
          break;
        }
        chunkLength = packed.charAt(position);
      }
      encryptedStrings = table;
      decryptedStrings = new String[3];
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  // adds the interfaces type implements (directly or through supertypes) to into, by name; the int/long only carry keys
  Map collectBindings(int k1, TypeInfo type, Map into, long k2)
  {
    // Entries with the same name overwrite earlier ones, so a type reached through several
    // supertypes appears once.
    Map result = into == null ? new HashMap() : into;
    Map all = Cursor.supertypes(type, null);
    for (Object name : all.keySet())
    {
      TypeInfo t = (TypeInfo)all.get(name);
      if (t.supports(0, 0, (short) 0)) {
        result.put(name, t);
      }
    }
    return result;
  }

  // the entries of first whose names are also in second; the byte/int only carry keys
  Map intersect(byte k1, Map first, int k2, Map second, int k3)
  {
    Map result = new HashMap();
    Iterator iter = first.entrySet().iterator();
    while (iter.hasNext())
    {
      Map.Entry e = (Map.Entry)iter.next();
      if (second.containsKey(e.getKey())) {
        result.put(e.getKey(), e.getValue());
      }
    }
    return result;
  }

  @Override
  boolean hasPending()
  {
    // Reading the pending state also clears it, so a second call returns false until another
    // change.
    return consumeChanged();
  }
}
