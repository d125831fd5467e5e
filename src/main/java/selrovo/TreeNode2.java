/*
 * Builds a dominator tree over GraphNode payloads, with one TreeNode2 per node, following a
 * SlotResolver's outgoing and incoming edges. assignPostOrder walks depth-first, setting each
 * parent to the walk predecessor and numbering nodes in post-order. updateDominators narrows each
 * parent to the common ancestor of its predecessors and reports whether anything changed. build
 * fills the children arrays from the parents, and childCount, getChild and toString need those
 * arrays. The visited and order arrays are indexed by payload.index, and toString's labels come
 * from DES-decrypted strings cached per slot.
 */
package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TreeNode2 {
   private GraphNode payload;
   /**
    * Holds the depth-first predecessor set by assignPostOrder, then the current dominator
    * estimate; null marks the root or a node not yet reached.
    */
   private TreeNode2 parent;
   /**
    * Stays null until build, which sizes it to the exact child count.
    */
   private TreeNode2[] children;
   /**
    * Base for every decryption key; each use XORs it with a different constant.
    */
   private static final long seed = CachedBitKey.create(-2513863323362598036L, -8976066192661417739L, null).extract(138890742748579L);
   private static final String[] strings;
   /**
    * Decrypted text per slot, filled lazily by decryptString; its five slots match the five
    * entries of strings.
    */
   private static final String[] cache = new String[5];
   /**
    * Keeps a Cipher, a key factory and a zero IV per thread id, so each thread reuses its own
    * Cipher.
    */
   private static final Map threadCipherCache = new HashMap(13);

   TreeNode2(GraphNode payload) {
      this.payload = payload;
      this.parent = null;
   }

   @Override
   public String toString() {
      // Each piece of text pairs its own id with its own constant, and decryptString turns the
      // pair into a cache slot.
      long key = seed ^ 0x77be01f4e396L;
      StringBuffer buffer = new StringBuffer();

      try {
         buffer.append(decryptString(10370, 0x4ee404658edfbcb8L ^ key)).append(this.getPayload().getId());
         buffer.append(decryptString(3710, 0x67dcd172a41e9a45L ^ key));
         // The root has no parent and prints as an asterisk.
         buffer.append(this.parent == null ? "*" : Integer.toString(this.parent.getPayload().getId()));
         buffer.append(decryptString(25504, 0x18e03ae4976bf798L ^ key));

         // Requires build to have run, since children is null before it.
         for(int i = 0; i < this.children.length; ++i) {
            buffer.append(this.children[i].getPayload().getId()).append(decryptString(19489, 0x227da134c970d81eL ^ key));
         }

         buffer.append(decryptString(14936, 0x7cdd985935dd2e61L ^ key));
         return buffer.toString();
      } catch (DecodeException e) {
         throw e;
      }
   }

   public GraphNode getPayload() {
      return this.payload;
   }

   public TreeNode2 getParent() {
      return this.parent;
   }

   public int childCount() {
      return this.children.length;
   }

   public TreeNode2 getChild(int index) {
      return this.children[index];
   }

   int assignPostOrder(TreeNode2 from, boolean[] visited, int counter, int[] order, SlotResolver resolver) {
      // The visited and order arrays need one slot per payload index.
      int index = this.payload.index;

      try {
         if (visited[index]) {
            return counter;
         }
      } catch (DecodeException e) {
         throw e;
      }

      // Marking before recursing stops cycles: a back edge reaches a visited node, which returns
      // the counter unchanged.
      visited[index] = true;
      // The first visit wins, so the parent is the node through which the walk first arrived.
      this.parent = from;
      Edge[] edges = resolver.outgoing(this);
      if (edges != null) {
         for(int i = 0; i < edges.length; ++i) {
            counter = resolver.nodeOf(edges[i]).assignPostOrder(this, visited, counter, order, resolver);
         }
      }

      // Numbering happens after all successors, so for A->B->C started at A, C gets counter, B
      // counter+1 and A counter+2, and the start node ends highest.
      order[index] = counter++;
      return counter;
   }

   boolean updateDominators(boolean[] visited, int[] order, SlotResolver resolver) {
      int index = this.payload.index;

      try {
         if (visited[index]) {
            return false;
         }
      } catch (DecodeException e) {
         throw e;
      }

      visited[index] = true;
      boolean changed = false;
      Edge[] edges = resolver.outgoing(this);
      if (edges != null) {
         for(int i = 0; i < edges.length; ++i) {
            // Successors are updated before this node, and a change anywhere below makes this call
            // return true.
            if (resolver.nodeOf(edges[i]).updateDominators(visited, order, resolver)) {
               changed = true;
            }
         }
      }

      edges = resolver.incoming(this);
      if (edges != null) {
         for(int i = 0; i < edges.length; ++i) {
            try {
               // The root keeps a null parent, so its predecessors are never intersected.
               if (this.parent == null) {
                  continue;
               }
            } catch (DecodeException e) {
               throw e;
            }

            // The estimate is intersected with each predecessor in turn; any different result
            // becomes the new parent and counts as a change.
            TreeNode2 common = intersect(this.parent, resolver.nodeOf(edges[i]), order);
            if (common != this.parent) {
               this.parent = common;
               changed = true;
            }
         }
      }

      return changed;
   }

   private static TreeNode2 intersect(TreeNode2 first, TreeNode2 second, int[] order) {
      // Ancestors in the walk carry higher post-order numbers, so the side with the lower number
      // climbs; with orders 2 and 5, the first side climbs until the numbers meet or cross.
      while(first != second) {
         if (order[first.payload.index] < order[second.payload.index]) {
            first = first.parent;
         } else {
            second = second.parent;
         }

         try {
            // A null on either side means the parent chains never met, and null is returned.
            if (first == null || second == null) {
               return null;
            }
         } catch (DecodeException e) {
            throw e;
         }
      }

      return first;
   }

   private static void linkChildren(TreeNode2[] nodes) {
      // With a nonzero mode, each loop stops after one step and the placing loop returns before
      // placing any node, so linking completes only when getMode returns 0.
      int mode = OperandStack.getMode();
      int length = nodes.length;
      // counts is indexed by payload.index while nodes is walked by position, so
      // nodes[i].payload.index must equal i for the two to line up.
      int[] counts = new int[length];
      int i = 0;

      while(true) {
         if (i < length) {
            counts[i] = 0;
            ++i;
            if (mode != 0) {
               break;
            }

            continue;
         }

         i = 0;
         break;
      }

      // Count the children of each node.
      while(i < length) {
         TreeNode2 parent = nodes[i].parent;
         if (mode != 0) {
            break;
         }

         if (parent != null) {
            ++counts[parent.payload.index];
         }

         ++i;
      }

      i = 0;

      while(true) {
         if (i >= length) {
            i = 0;
            break;
         }

         // For example, nodes 0 to 3 with parents none, 0, 0, 1 give counts 2, 1, 0, 0, so node 0
         // gets two slots and node 1 gets one.
         nodes[i].children = new TreeNode2[counts[i]];
         ++i;
         if (mode != 0) {
            break;
         }
      }

      while(true) {
         if (i >= length) {
            i = 0;
            break;
         }

         // Counts are reset so they act as next-free-slot cursors for the placing loop.
         counts[i] = 0;
         ++i;
         if (mode != 0) {
            break;
         }
      }

      // Place every node into its parent's children array.
      while(i < length) {
         TreeNode2 node = nodes[i];
         TreeNode2 parent = node.parent;
         if (mode != 0) {
            return;
         }

         if (parent != null) {
            // Nodes are placed in position order, so in the example node 0 holds 1 then 2, and
            // node 3 fills node 1's slot 0.
            parent.children[counts[parent.payload.index]++] = node;
         }

         ++i;
      }
   }

   static GraphNode payloadOf(TreeNode2 node) {
      return node.payload;
   }

   static void build(TreeNode2[] nodes) {
      linkChildren(nodes);
   }

   private static String decodeModifiedUtf8(byte[] bytes) {
      char[] chars = new char[bytes.length];
      int count = 0;

      for(int i = 0; i < chars.length; ++i) {
         int value = 255 & bytes[i];
         // Bytes below 192, including stray continuation bytes 128 to 191, map straight to one
         // char.
         if (value < 192) {
            chars[count++] = (char)value;
         } else if (value < 224) {
            // Two-byte form: bytes 0xC3 0xA9 give (3 << 6) | 41 = 233.
            int decoded = ((char)value & 31) << 6;
            decoded |= (char)bytes[++i] & 63;
            chars[count++] = (char)decoded;
         } else if (i < chars.length - 2) {
            value = ((char)value & 15) << 12;
            value |= ((char)bytes[++i] & 63) << 6;
            value = (char)(value | ((char)bytes[++i] & 63));
            chars[count++] = (char)value;
         }
      }

      return new String(chars, 0, count);
   }

   private static String decryptString(int id, long key) {
      try {
         // The slot is id XOR the low 15 bits of key XOR 19699, and it must land in 0 to 4.
         int index = id ^ (int)(key & 32767L) ^ 19699;
         if (cache[index] == null) {
            Object[] cipherState;
            try {
               Long threadId = Thread.currentThread().getId();
               cipherState = (Object[])threadCipherCache.get(threadId);
               if (cipherState == null) {
                  cipherState = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                  threadCipherCache.put(threadId, cipherState);
               }
            } catch (Exception e) {
               throw new RuntimeException("selrovo/x", e);
            }

            // The key's eight bytes are taken most significant first, so 0x0102030405060708 gives
            // bytes 1 through 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
               keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cipherState[1]).generateSecret(spec);
            ((Cipher)cipherState[0]).init(2, secretKey, (IvParameterSpec)cipherState[2]);
            // The cipher was set to mode 2 (decryption) with a zero IV; each stored char becomes
            // one raw byte through ISO-8859-1.
            byte[] encrypted = strings[index].getBytes("ISO-8859-1");
            cache[index] = decodeModifiedUtf8(((Cipher)cipherState[0]).doFinal(encrypted));
         }

         return cache[index];
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * Casting to the type parameter lets checked exceptions, such as those from Cipher, escape
    * unwrapped; the RuntimeException return type only lets callers write throw rethrow(e).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   static {
      try {
         long key = seed ^ 0x20b3e11902b8L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         DESKeySpec spec = new DESKeySpec(keyBytes);
         SecretKey secretKey = factory.generateSecret(spec);
         cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
         String packed = "";
         String[] decoded = new String[5];
         int count = 0;
         int length = packed.length();
         int position = -1;
         char chunkLength = 32;
         boolean lastBlock = false;

         // Two packed blocks of encrypted chunks, each chunk after the first prefixed by its length.
         while(true) {
            // position starts at -1 and steps past each length char, so the first chunk is chars 0
            // to 31, char 32 gives the next length, and that chunk starts at 33.
            ++position;
            String chunk = packed.substring(position, position + chunkLength);
            decoded[count++] = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
            position += chunkLength;
            if (position < length) {
               chunkLength = packed.charAt(position);
               continue;
            }

            if (lastBlock) {
               break;
            }

            // The second block restarts with a 32-char first chunk; when it runs out, lastBlock
            // ends the loop.
            packed = "";
            length = packed.length();
            chunkLength = 32;
            position = -1;
            lastBlock = true;
         }

         strings = decoded;
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }
}
