/*
 * Resolves class names, array and primitive types, and methods for its callers through a
 * ClassHolder. A name cache is shared by every resolver built over the same holder. A class name
 * goes from loadClass to the cache, then to loadNested, which retries with dots turned into '$',
 * and then to findInPackages, which tries the holder's package prefixes; successes and failures
 * are both recorded in the cache. Method lookup starts at findMethod, which ranks each candidate
 * descriptor with matchParameters and lets searchMethod walk the type, its enclosing type and its
 * declared types. Most methods XOR their extra numeric arguments with the class-wide key and split
 * the result into the numeric arguments of the methods they call. Message and name strings come
 * from decrypt, which depends on the static initializer having filled the string tables first.
 */
package selrovo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

// Resolves types and methods through a class holder, caching resolved
// type names per holder.

public class TypeResolver implements ClassLookup
{
    /**
     * The holder behind every lookup, and also the key under which the shared name table is kept
     * in loaderCaches.
     */
    private ClassHolder loader;
    /**
     * Rank that matchParameters gives an exact parameter match; also the starting value of
     * accessFlagsOf.
     */
    private static final int NOT_SET = 0;
    /**
     * Rank meaning the descriptor cannot accept the given arguments.
     */
    private static final int NOT_FOUND = -1;
    /**
     * Final, so it is assigned only once, inside the static initializer, by a decrypt call made
     * after the string tables exist.
     */
    private static final String defaultLabel;

    // Keys are holders, entries are weak handles to their name caches.
    private static WeakHashMap loaderCaches;
    /**
     * This resolver's own strong reference to the shared name table. getCache fills it lazily, and
     * while any resolver holds it, the weak entry in loaderCaches cannot be cleared.
     */
    private Hashtable classCache = null;
    /**
     * Class-wide value XORed into every packed argument value below. It is computed once, at class
     * initialization, from CachedBitKey.
     */
    private static final long key = CachedBitKey.create(2096412253741012553L, -7440664486027314692L, null).mix (219421220821049L);
    /**
     * Table of encoded strings that decrypt reads by index; the static initializer fills it in the
     * order the pieces are read.
     */
    private static final String[] encrypted;
    /**
     * Decoded strings, filled one slot at a time on demand. Once a slot is set, decrypt always
     * returns that same String instance for it.
     */
    private static final String[] decrypted;

    // Per-thread cipher state, keyed by thread id.
    private static final Map cipherCache = new HashMap<> (13);

    /**
     * Runs once at class load. It decodes the packed string pieces into the table that decrypt
     * reads, then sets defaultLabel and loaderCaches; any failure here fails class initialization.
     */
    static
    {
        try
        {
            // The eight bytes of this value, most significant first, form the DES key used for
            // every piece.
            long seed = key ^ 0x4200850c58b3L;
            Cipher cipher = Cipher.getInstance ("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance ("DES");
            byte[] keyBytes = new byte [8];
            // Shifting left by index*8 and then unsigned right by 56 isolates byte index, so seed
            // 0x0102030405060708 gives key bytes 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte)(int)(seed >>> 56);
            for (int index = 1; index < 8; index++)
                keyBytes[index] = (byte)(int)(seed << index * 8 >>> 56);
            cipher.init (Cipher.DECRYPT_MODE, keyFactory.generateSecret (new DESKeySpec (keyBytes)),
                         new IvParameterSpec (new byte [8]));
            // 21 slots; the index that decrypt computes must fall in 0..20.
            String[] strings = new String [21];
            int count = 0;
            String chunk = "";
            // Length of the current chunk; the walk through the chunk stops once offset reaches
            // it.
            int length = ""
                    .length ();
            // The first piece of the first chunk is 24 characters long. After each piece, the next
            // character gives the length of the piece that follows it.
            char size = '\u0018';
            // Starts at -1 because each read increments offset before taking a substring.
            int offset = -1;
            outer:
            while (true)
            {
                offset++;
                String piece = chunk.substring (offset, offset + size);
                int state = -1;
                while (true)
                {
                    // ISO-8859-1 maps each character to one byte, so the cipher receives the raw
                    // bytes. The result is decoded by decodeUtf8 and interned.
                    String plain = decodeUtf8 (cipher.doFinal (piece.getBytes ("ISO-8859-1"))).intern ();
                    // state is -1 for every piece of the first chunk, which goes to the default
                    // branch, and 0 for every piece of the second chunk.
                    switch (state)
                    {
                        case 0:
                            strings[count++] = plain;
                            if ((offset += size) < length)
                            {
                                size = chunk.charAt (offset);
                                break;
                            }
                            // The tables must be assigned before the decrypt call two lines down,
                            // because decrypt reads both of them.
                            encrypted = strings;
                            decrypted = new String [21];
                            defaultLabel = decrypt (28246, 0x45667487c402415cL ^ seed);
                            // Created here, so getCache and loaderCount rely on class
                            // initialization having finished.
                            loaderCaches = new WeakHashMap<> ();
                            break outer;
                        default:
                            strings[count++] = plain;
                            if ((offset += size) < length)
                            {
                                size = chunk.charAt (offset);
                                continue outer;
                            }
                            // First chunk used up: switch to the second chunk, whose first piece
                            // is 16 characters long, and reset offset so the next read starts at
                            // 0.
                            chunk = "";
                            length = ""
                                    .length ();
                            size = '\u0010';
                            offset = -1;
                            break;
                    }
                    offset++;
                    piece = chunk.substring (offset, offset + size);
                    state = 0;
                }
            }
        }
        catch (Throwable thrown)
        {
            // Rethrows the original throwable, checked or not, so class initialization fails with
            // the real cause.
            throw sneakyThrow (thrown);
        }
    }

    /**
     * Only stores the holder; the shared name table is fetched on the first loadClass.
     */
    public TypeResolver (ClassHolder loader)
    {this.loader = loader;}

    public ClassHolder getLoader ()
    {return (loader);}

    // The static field ({owner class, field name}) recorded for a name; nothing in the project records one yet.
    public Object[] findStaticField (String name)
    {return (null);}

    // Signal an internal error.

    private static void fail (long seed, char salt)
         throws VisitException
    {
        // Packs seed above the low 16 bits of salt, e.g. salt 0xFFFF sits in bits 0..15 with no
        // sign extension. It always throws, so callers treat a call to it as never returning.
        long mixed = (seed << 16 | (long)salt << 48 >>> 48) ^ key;
        throw (new VisitException (decrypt (21359, 0x4229a1a36a7d221bL ^ mixed)));
    }

    // Find the best-matching method for the given argument types, trying
    // the hinted member first.

    public MethodMatch findMethod (long seed, TypeInfo type, TypeInfo hintOwner, short salt,
                                   MemberInfo hint, String name, int[] argTypes, int[] argDims, String[] argClassNames)
         throws VisitException
    {
        // Packs seed above the 16 bits of salt and XORs in key. Each following constant XOR and
        // split gives a callee three parts that it reassembles into exactly that 64-bit value
        // before XORing key in again.
        long mixed = (seed << 16 | (long)salt << 48 >>> 48) ^ key;
        long matchKey = mixed ^ 0x54537d7c62b7L;
        int matchSalt = (int)(matchKey >>> 48);
        int matchSeed = (int)(matchKey << 16 >>> 32);
        int matchTag = (int)(matchKey << 48 >>> 48);
        long searchKey = mixed ^ 0x572ea29b9077L;
        int searchHigh = (int)(searchKey >>> 48);
        int searchSeed = (int)(searchKey << 16 >>> 32);
        int searchLow = (int)(searchKey << 48 >>> 48);
        // Holds the hint's inexact match, if there is one, while the general search runs.
        MethodMatch best = null;

        // Is there an obvious solution?
        if (hint != null && type == hintOwner && hint.getName ().equals (name))
        {
            // The hint is tried only when it belongs to this very TypeInfo object (reference
            // equality) and has the requested name.
            int rank = matchParameters (hint.getDescriptor (), (short)matchSalt,
                                        argTypes, argDims, matchSeed, matchTag, argClassNames);
            if (NOT_FOUND != rank)
            {
                MethodMatch match = new MethodMatch (type, hint, rank);
                // An exact hint ends the lookup without any search.
                if (rank == NOT_SET)
                    return (match);
                best = match;
            }
        }
        // haveMatch is true when the hint matched inexactly. In that case the search can only
        // return an exact match, and the hint's ranked match is otherwise kept.
        MethodMatch found = searchMethod ((char)searchHigh, searchSeed, type, name,
                                          (char)searchLow, argTypes, argDims, argClassNames,
                                          best != null);
        if (found != null)
            return (found);
        // Null when neither the hint nor the search matched.
        return (best);
    }

    // Recursive search for methods.

    private MethodMatch searchMethod (char high, int seed, TypeInfo type, String name,
                                      char low, int[] argTypes, int[] argDims, String[] argClassNames, boolean haveMatch)
         throws VisitException
    {
        // Reassembles the caller's packed high, seed and low parts, the same packing that
        // findMethod produces for this call.
        long mixed = ((long)high << 48 | (long)seed << 32 >>> 16 | (long)low << 48 >>> 48) ^ key;
        long declaredKey = mixed ^ 0x2741b63d5459L;
        int declaredSeed = (int)(declaredKey >>> 32);
        int declaredMid = (int)(declaredKey << 32 >>> 48);
        int declaredLow = (int)(declaredKey << 48 >>> 48);
        long infoKey = mixed ^ 0x37eb6ce0bc04L;
        int infoHigh = (int)(infoKey >>> 48);
        int infoSeed = (int)(infoKey << 16 >>> 32);
        int infoLow = (int)(infoKey << 48 >>> 48);
        long flagsKey = mixed ^ 0x4df482c4b93bL;
        int flagsSeed = (int)(flagsKey >>> 32);
        int flagsMid = (int)(flagsKey << 32 >>> 48);
        int flagsLow = (int)(flagsKey << 48 >>> 48);
        long enclosingKey = mixed ^ 0x31aeefc61e95L;
        int enclosingHigh = (int)(enclosingKey >>> 48);
        int enclosingSeed = (int)(enclosingKey << 16 >>> 32);
        int enclosingLow = (int)(enclosingKey << 48 >>> 48);
        long matchKey = mixed ^ 0x5d9a2656d825L;
        int matchSalt = (int)(matchKey >>> 48);
        int matchSeed = (int)(matchKey << 16 >>> 32);
        int matchTag = (int)(matchKey << 48 >>> 48);
        long searchKey = mixed ^ 0x5ee7f9b12ae5L;
        int searchHigh = (int)(searchKey >>> 48);
        int searchSeed = (int)(searchKey << 16 >>> 32);
        int searchLow = (int)(searchKey << 48 >>> 48);
        MethodMatch best = null;
        // A null class file means no methods are scanned here; the search still moves on to the
        // enclosing and declared types.
        ClassFile2 info = type.lookup ((short)infoHigh, infoSeed, (short)infoLow);
        if (info != null)
        {
            List methods = info.getMethods ();
            int count = methods.size ();
            for (int index = 0; index < count; index++)
            {
                MemberInfo method = (MemberInfo)methods.get (index);

                // Same name only, and no bridge methods.
                if (!method.getName ().equals (name) || (method.getAccessFlags () & 0x40) != 0)
                    continue;
                // Only methods with the requested name that lack the 0x40 access bit get ranked.
                int rank = matchParameters (method.getDescriptor (), (short)matchSalt,
                                            argTypes, argDims, matchSeed, matchTag, argClassNames);
                if (NOT_FOUND != rank)
                {
                    MethodMatch match = new MethodMatch (type, method, rank);
                    // An exact match returns at once and ends the whole recursive search.
                    if (rank == NOT_SET)
                        return (match);
                    // Lower rank wins, and on equal rank the earlier method in the list is kept;
                    // e.g. ranks 2 then 1 leave the second method as best.
                    if (best != null && best.rank <= rank)
                        continue;
                    best = match;
                }
            }
        }
        // When the caller already holds a match, inexact matches found here are dropped, so only
        // an exact match from deeper levels can come back. Otherwise an inexact match here ends
        // the search at this type.
        if (haveMatch)
            best = null;
        else
            if (best != null)
                return (best);
        // This flag result sets the order: an unflagged type searches its enclosing type before
        // its declared types, a flagged one after them.
        boolean flagged = FlagUtil.hasFlags (type.getAccessFlags (flagsSeed, (char)flagsMid, flagsLow));
        try
        {
            if (!flagged)
            {
                // A LoaderException while getting or searching the enclosing type is ignored, so
                // the declared types are still searched.
                TypeInfo enclosing = type.getEnclosingType ((char)enclosingHigh, enclosingSeed, (char)enclosingLow);
                if (enclosing != null)
                {
                    MethodMatch match = searchMethod ((char)searchHigh, searchSeed, enclosing, name,
                                                      (char)searchLow, argTypes, argDims, argClassNames, haveMatch);
                    if (match != null)
                        return (match);
                }
            }
        }
        catch (LoaderException e)
        {}
        try
        {
            // Each declared type is searched recursively with the same haveMatch; the first match
            // found wins.
            TypeInfo[] declared = type.getDeclaredTypes (declaredSeed, (char)declaredMid, (char)declaredLow);
            int length = declared.length;
            for (int index = 0; index < length; index++)
            {
                MethodMatch match = searchMethod ((char)searchHigh, searchSeed, declared[index], name,
                                                  (char)searchLow, argTypes, argDims, argClassNames, haveMatch);
                if (match != null)
                    return (match);
            }
            // Flagged types reach their enclosing type only after all declared types failed.
            if (flagged)
            {
                TypeInfo enclosing = type.getEnclosingType ((char)enclosingHigh, enclosingSeed, (char)enclosingLow);
                if (enclosing != null)
                {
                    MethodMatch match = searchMethod ((char)searchHigh, searchSeed, enclosing, name,
                                                      (char)searchLow, argTypes, argDims, argClassNames, haveMatch);
                    if (match != null)
                        return (match);
                    // best is always null at this point: a non-null best either returned earlier
                    // or was cleared by haveMatch, so reaching here means nothing was found.
                    return (best);
                }
            }
            return (best);
        }
        catch (LoaderException e)
        {
            // A LoaderException on the declared types, or on the enclosing type in the flagged
            // order, ends this level with null.
            return (best);
        }
    }

    // Match argument sorts, array dimensions and class names against a
    // method descriptor, returning 0 for an exact match, -1 for no match,
    // and the number of needed conversions otherwise.

    private int matchParameters (String descriptor, short salt, int[] argTypes, int[] argDims,
                                 int seed, int tag, String[] argClassNames)
         throws VisitException
    {
        // Unlike the other methods, the branches below test the signs of salt, seed and tag, which
        // come from the caller's derived key.
        long mixed = ((long)salt << 48 | (long)seed << 32 >>> 16 | (long)tag << 48 >>> 48) ^ key;
        long sortKey = mixed ^ 0x2b1cb23983ccL;
        int sortSalt = (int)(sortKey >>> 56);
        long sortSeed = sortKey << 8 >>> 8;
        long sameKey = mixed ^ 0x18aabfe1c080L;
        int sameSeed = (int)(sameKey >>> 32);
        int sameSalt = (int)(sameKey << 32 >>> 48);
        int sameTag = (int)(sameKey << 48 >>> 48);
        long countKey = mixed ^ 0x619b6bb4eb57L;
        int countSeed = (int)(countKey >>> 32);
        int countSalt = (int)(countKey << 32 >>> 48);
        int countTag = (int)(countKey << 48 >>> 48);
        long resolveKey = mixed ^ 0x446048394502L;
        long resolveSeed = resolveKey >>> 8;
        int resolveSalt = (int)(resolveKey << 56 >>> 56);
        // When this is non-null, the parameter-count check is skipped, and the first pass through
        // the loop returns the descriptor character after '(' as its result.
        AttributeType[] guard = VisitException.getAttributeTypes ();
        int conversions = 0;
        // Position 1 skips the descriptor's opening '('.
        int position = 1;
        int argCount = argTypes.length;
        int end;
        if (guard != null)
            end = argCount;
        else
        {
            // A wrong argument count is rejected before any parameter is read; e.g. "(IJ)V" with
            // three arguments returns NOT_FOUND here.
            if (argCount != TypeUtil.countParams (countSeed, countSalt, descriptor, countTag))
                return (NOT_FOUND);
            end = descriptor.length ();
        }
        int argIndex = 0;
        outer:
        while (position < end)
        {
            int current = descriptor.charAt (position++);
            if (guard != null)
                return (current);
            int checked;
            int bound;
            if (tag >= 0)
            {
                // ')' ends the parameter list: the result is the conversion count if every
                // argument was consumed, and NOT_FOUND otherwise.
                if (current == ')')
                    return (argIndex == argCount ? conversions : NOT_FOUND);
                checked = argIndex;
                bound = argCount;
            }
            else
            {
                checked = current;
                bound = ')';
            }
            // More parameters than arguments gives NOT_FOUND, which also keeps argIndex inside the
            // argument arrays.
            if (checked >= bound)
                return (NOT_FOUND);
            // Counts '[' prefixes, so "[[I" gives dims 2 with current ending at 'I'.
            int dims = 0;
            while (true)
            {
                int probe;
                int expected;
                if (current == '[')
                {
                    dims++;
                    probe = descriptor.charAt (position++);
                    if (seed >= 0)
                    {
                        current = probe;
                        continue;
                    }
                    expected = dims;
                }
                else
                {
                    probe = argTypes[argIndex];
                    expected = 412;
                    if (seed >= 0)
                    {
                        // Arguments of sort 412 are taken by any class or array parameter.
                        if (probe == expected)
                        {
                            // With tag positive, a sort-412 argument cannot fill a primitive,
                            // non-array parameter. For a class parameter the descriptor is skipped
                            // past its ';'; array element codes were already consumed.
                            if (dims == 0 && tag > 0 && current != 'L')
                                return (NOT_FOUND);
                            if (current == 'L')
                                position = descriptor.indexOf (';', position) + 1;
                            argIndex++;
                            continue outer;
                        }
                        // Any other argument must have the same number of array dimensions as the
                        // parameter.
                        probe = argDims[argIndex];
                        expected = dims;
                    }
                }

                // Dimension mismatch: only acceptable for one particular class parameter.
                if (probe != expected)
                {
                    if (dims != 0)
                        return (NOT_FOUND);
                    if (current != 'L')
                        return (NOT_FOUND);
                    // A mismatch is allowed only for a non-array 'L' parameter whose name starts
                    // with the string from decrypt; it costs one conversion, and position moves
                    // past the ';'.
                    int matched = descriptor.startsWith (decrypt (19775, 0x6cef3e644a840a7fL ^ mixed), position) ? 1 : 0;
                    if (salt >= 0)
                    {
                        if (matched == 0)
                            return (NOT_FOUND);
                        matched = descriptor.indexOf (';', position) + 1;
                        position = matched;
                        conversions++;
                    }
                    if (seed >= 0)
                    {
                        if (matched > 0)
                        {
                            argIndex++;
                            continue outer;
                        }
                        matched = NOT_FOUND;
                    }
                    return (matched);
                }

                // Class parameter: compare names, else ask the type system.
                if (current == 'L')
                {
                    int semicolon = descriptor.indexOf (';', position);
                    // A class parameter needs an argument of sort 307. The parameter name is a
                    // substring of the descriptor, and the argument's name is given as is.
                    if (semicolon < 0 || argTypes[argIndex] != 307)
                        return (NOT_FOUND);
                    String paramClass = descriptor.substring (position, semicolon);
                    if (seed >= 0)
                    {
                        if (!paramClass.equals (argClassNames[argIndex]))
                        {
                            // Different names: both are resolved through resolveClassName, which
                            // accepts slash or dot form, and compared with sameAs. A successful
                            // comparison costs one conversion, and so does a LoaderException,
                            // which does not reject the candidate.
                            TypeInfo argClass = resolveClassName (resolveSeed, (byte)resolveSalt, argClassNames[argIndex]);
                            try
                            {
                                if (!argClass.sameAs (sameSeed, resolveClassName (resolveSeed, (byte)resolveSalt, paramClass),
                                                      (short)sameSalt, sameTag))
                                    return (NOT_FOUND);
                                conversions++;
                            }
                            catch (LoaderException e)
                            {
                                conversions++;
                            }
                        }
                        // Skips the class name and its ';' whether the names were equal or not.
                        position = semicolon + 1;
                    }
                    argIndex++;
                    continue outer;
                }

                // Maps the primitive parameter code to a sort number; an unknown code makes
                // typeSortOf throw.
                int paramSort = typeSortOf ((char)current, (byte)sortSalt, sortSeed);
                int argSort = argTypes[argIndex];
                if (salt < 0)
                    continue outer;
                // An identical sort costs no conversion.
                if (paramSort == argSort)
                {
                    argIndex++;
                    continue outer;
                }

                // Only an int parameter takes a narrower argument.
                if (paramSort != 324)
                    return (NOT_FOUND);
                // An int parameter also takes sort 334 (short), sort 306 (char), or sort 303
                // (byte) when tag is positive; each costs one conversion. E.g. "(IJ)V" with
                // argument sorts [334, 326] and dims [0, 0] returns 1.
                if (argSort != 334 && (tag <= 0 || argSort != 303) && argSort != 306)
                    return (NOT_FOUND);
                conversions++;
                argIndex++;
                continue outer;
            }
        }
        // The descriptor ended without a ')' being reached.
        return (NOT_FOUND);
    }

    public FieldInfo lookupMemberRef (char high, char mid, String owner, MemberRef ref,
                                        int seed, AbstractNode context)
         throws RemoteCallException
    {
        // The owner is converted to dotted form and loaded with exact true, so no '$' retries are
        // made.
        long mixed = ((long)high << 48 | (long)mid << 48 >>> 16 | (long)seed << 32 >>> 32) ^ key;
        long errorKey = mixed ^ 0x262b506e882dL;
        long errorSeed = errorKey >>> 8;
        int errorSalt = (int)(errorKey << 56 >>> 56);
        long methodKey = mixed ^ 0x713402d04fe9L;
        long methodSeed = methodKey >>> 32;
        int methodSalt = (int)(methodKey << 32 >>> 32);
        long loadKey = mixed ^ 0x36b6fad23719L;
        int loadHigh = (int)(loadKey >>> 48);
        int loadMid = (int)(loadKey << 16 >>> 48);
        int loadLow = (int)(loadKey << 32 >>> 32);
        String name = ref.getName ();
        TypeInfo type;
        try
        {
            type = loadClass (toBinaryName (owner), (short)loadHigh, (char)loadMid, loadLow, true);
        }
        catch (VisitException e)
        {
            // A load failure is reported with the owner and member joined by '/'.
            throw (new RemoteCallException (errorSeed, owner + "/" + name, context, (byte)errorSalt));
        }
        try
        {
            return (type.getMethod (name, methodSeed, methodSalt));
        }
        catch (LoaderException e)
        {
            // A missing member is reported using the loaded type's name in slash form, joined to
            // the member name by '$'.
            String internalName = toInternalName (type.getName2 ());
            throw (new RemoteCallException (errorSeed, internalName + "$" + name, context, (byte)errorSalt));
        }
    }

    public FieldInfo lookupMethod (String owner, int high, int low, MemberRef ref)
         throws VisitException
    {
        // Folds a constant into the key and forwards, with the owner's slashes turned into dots.
        long mixed = ((long)high << 32 | (long)low << 32 >>> 32) ^ key ^ 0x33875ac2b74dL;
        return (lookupMemberOf (toBinaryName (owner), ref, mixed >>> 8, (byte)(int)(mixed << 56 >>> 56)));
    }

    public FieldInfo lookupMemberOf (String owner, MemberRef ref, long seed, byte salt)
         throws VisitException
    {
        // Loads without exact, so nested-class retries and package prefixes both apply to the
        // owner.
        long mixed = (seed << 8 | (long)salt << 56 >>> 56) ^ key;
        long methodKey = mixed ^ 0x6439b503a4f2L;
        long methodSeed = methodKey >>> 32;
        int methodSalt = (int)(methodKey << 32 >>> 32);
        long loadKey = mixed ^ 0x23bb4d01dc02L;
        TypeInfo type = loadClass (owner, (short)(int)(loadKey >>> 48), (char)(int)(loadKey << 16 >>> 48),
                                   (int)(loadKey << 32 >>> 32), false);
        try
        {
            return (type.getMethod (ref.getName (), methodSeed, methodSalt));
        }
        catch (LoaderException e)
        {
            // The message is a decrypted prefix followed by the member name.
            throw (new VisitException (decrypt (12145, 0x7aaa37d7a46f3695L ^ mixed) + ref.getName ()));
        }
    }

    public TypeInfo resolveType (long seed, int low, ConsCell name)
         throws VisitException
    {
        long mixed = (seed << 32 | (long)low << 32 >>> 32) ^ key ^ 0x4613f96b63c5L;
        return (loadClass (LocalVariable.toDotted (name, '.'), (short)(int)(mixed >>> 48),
                           (char)(int)(mixed << 16 >>> 48), (int)(mixed << 32 >>> 32), false));
    }

    public TypeInfo resolveClassName (long seed, byte salt, String name)
         throws VisitException
    {
        // Accepts either form of name, because slashes are turned into dots before loading.
        long mixed = (seed << 8 | (long)salt << 56 >>> 56) ^ key ^ 0x4cf2f18e6d46L;
        return (loadClass (toBinaryName (name), (short)(int)(mixed >>> 48), (char)(int)(mixed << 16 >>> 48),
                           (int)(mixed << 32 >>> 32), false));
    }

    public TypeInfo resolveQualified (int high, int low, LocalVariable name)
         throws VisitException
    {
        // Passes getOwner as the sort and getKind as the dimension count.
        long mixed = ((long)high << 32 | (long)low << 32 >>> 32) ^ key ^ 0x2a825519f36aL;
        return (resolveDescribed (name.getOwner (), name.getKind (), (short)(int)(mixed >>> 48),
                                  name.getName (), (int)(mixed << 16 >>> 32), (int)(mixed << 48 >>> 48)));
    }

    // Resolve a type from its sort, class name and array dimensions.

    public TypeInfo resolveDescribed (int sort, int dims, short salt, String name, int seed, int tag)
         throws VisitException
    {
        long mixed = ((long)salt << 48 | (long)seed << 32 >>> 16 | (long)tag << 48 >>> 48) ^ key;
        long loadKey = mixed ^ 0x4cc92547b1e3L;
        int loadHigh = (int)(loadKey >>> 48);
        int loadMid = (int)(loadKey << 16 >>> 48);
        int loadLow = (int)(loadKey << 32 >>> 32);
        long descriptorKey = mixed ^ 0x799817b74fdeL;
        int descriptorHigh = (int)(descriptorKey >>> 48);
        int descriptorMid = (int)(descriptorKey << 16 >>> 48);
        int descriptorLow = (int)(descriptorKey << 32 >>> 32);
        long resolveKey = mixed ^ 0x5edc2d78f640L;
        long resolveSeed = resolveKey >>> 8;
        int resolveSalt = (int)(resolveKey << 56 >>> 56);
        String typeName;
        // Sort 307 is the class sort; with no dimensions, the resolved class is returned directly.
        if (sort == 307)
        {
            TypeInfo type = resolveClassName (resolveSeed, (byte)resolveSalt, name);
            if (dims <= 0)
                return (type);
            // With dimensions, the resolved class's own name is used, so the result of nested and
            // prefix resolution carries over into the array type.
            typeName = type.getName2 ();
        }
        else
            typeName = typeDescriptorOf (sort, (char)descriptorHigh, (char)descriptorMid, descriptorLow);
        // Appends one decrypted suffix per dimension and then loads the whole name; the
        // post-decrement runs the loop dims times, and not at all when dims is 0 or less.
        while (dims-- > 0)
            typeName = typeName + decrypt (661, 0x55b000e03556769eL ^ mixed);
        return (loadClass (typeName, (short)loadHigh, (char)loadMid, loadLow, false));
    }

    // Map a primitive sort to its type name.

    static String typeDescriptorOf (int sort, char high, char mid, int low)
         throws VisitException
    {
        // Reassembles the packed high, mid and low parts and XORs in key.
        long mixed = ((long)high << 48 | (long)mid << 48 >>> 16 | (long)low << 32 >>> 32) ^ key;
        long failKey = mixed ^ 0x37d183374ab7L;
        long failSeed = failKey >>> 16;
        int failSalt = (int)(failKey << 48 >>> 48);
        String result = "";
        // The cases use the sort numbers that typeSortOf returns: 301 Z, 303 B, 306 C, 312 D, 317
        // F, 324 I, 326 J, 334 S, 344 V. Class sort 307 has no case.
        switch (sort)
        {
            case 301:
                result = decrypt (17656, 0x779038ac3f97d5c5L ^ mixed);
                break;
            case 303:
                result = decrypt (1642, 0x1395d39d67079756L ^ mixed);
                break;
            case 306:
                result = decrypt (3969, 0x26c34c45581a1eb6L ^ mixed);
                break;
            case 312:
                result = decrypt (9878, 0x708ec2047268b7b3L ^ mixed);
                break;
            case 317:
                result = decrypt (5396, 0x13a264a3c8cf042cL ^ mixed);
                break;
            case 324:
                result = decrypt (11752, 0x632db465f7a53cc9L ^ mixed);
                break;
            case 326:
                result = decrypt (5635, 0x661fc7c0e50e873cL ^ mixed);
                break;
            case 334:
                result = decrypt (31192, 0x52072d59ae2ae8ffL ^ mixed);
                break;
            case 344:
                result = decrypt (27021, 0x603606669186f8bfL ^ mixed);
                break;
            default:
                // fail always throws, so an unknown sort never returns the empty result.
                fail (failSeed, (char)failSalt);
                break;
        }
        return (result);
    }

    // Load a class, with and without nested-name munging, through the
    // per-holder name cache.

    public TypeInfo loadClass (String name, short salt, char mid, int seed, boolean exact)
         throws VisitException
    {
        // Same packing as resolveDescribed's load arguments; the search parts derived below go to
        // findInPackages.
        long mixed = ((long)salt << 48 | (long)mid << 48 >>> 16 | (long)seed << 32 >>> 32) ^ key;
        long searchKey = mixed ^ 0x457698aaaa5dL;
        int searchSeed = (int)(searchKey >>> 32);
        int searchMid = (int)(searchKey << 32 >>> 40);
        int searchSalt = (int)(searchKey << 56 >>> 56);
        // The table is shared by all resolvers over this holder, so entries made by one are seen
        // by the others.
        Hashtable cache = getCache ();
        Object cached = cache.get (name);

        // A cached marker records an earlier failed lookup.
        if (cached == decrypt (19778, 0x140d24e35089a24eL ^ mixed))
            throw (new VisitException (decrypt (23789, 0x62397e49790c33ebL ^ mixed) + name));
        if (cached != null)
        {
            try
            {
                // The cached value is the full name from an earlier success. If that lookup now
                // fails, resolution starts over below.
                return (loader.lookupClass ((String)cached));
            }
            catch (LoaderException e)
            {}
        }
        // loadNested runs first; only its LoaderException leads to the package search, which
        // either returns a type or records the failure and throws.
        TypeInfo type;
        try
        {type = loadNested (name, exact);}
        catch (LoaderException e)
        {type = findInPackages (searchSeed, name, searchMid, (byte)searchSalt);}
        // Stores the resolved full name under the requested one, e.g. "Foo" resolved as "a.b.Foo",
        // so a later "Foo" goes straight to lookupClass("a.b.Foo").
        cache.put (name, type.getName2 ());
        return (type);
    }

    /**
     * Synchronized on the class, like the block in getCache. It counts the holders still present,
     * including those whose table has already been collected.
     */
    public static synchronized int loaderCount ()
    {return (loaderCaches.size ());}

    private Hashtable getCache ()
    {
        // The fast path reads only the instance field; the shared map is consulted just once per
        // resolver.
        Hashtable cache = classCache;
        if (cache == null)
        {
            synchronized (TypeResolver.class)
            {
                // The class lock guards the WeakHashMap, which does no locking of its own.
                WeakReference reference = (WeakReference)loaderCaches.get (loader);
                if (reference != null)
                    cache = (Hashtable)reference.get ();
                // A missing or cleared reference leads to a new table being registered, so later
                // resolvers over the same holder share it.
                if (cache == null)
                {
                    cache = new Hashtable<> ();
                    loaderCaches.put (loader, new WeakReference<> (cache));
                }
            }
            // Holding the table strongly keeps the weak entry alive for as long as this resolver
            // lives.
            classCache = cache;
        }
        return (cache);
    }

    // Try a simple name against each prefix the holder knows; remember
    // failures in the cache.

    private TypeInfo findInPackages (int seed, String name, int mid, byte salt)
         throws VisitException
    {
        // Reassembles the search parts that loadClass derived.
        long mixed = ((long)seed << 32 | (long)mid << 40 >>> 32 | (long)salt << 56 >>> 56) ^ key;
        // A name that contains a dot skips the prefix search and goes straight to recording the
        // failure.
        if (name.indexOf ('.') < 0)
        {
            Iterator prefixes = loader.getPackagePrefixes ();
            while (prefixes.hasNext ())
            {
                String prefix = (String)prefixes.next ();
                // E.g. prefix "a.b" and name "Foo" give "a.b.Foo".
                String qualified = prefix + '.' + name;
                try
                {
                    return (loader.lookupClass (qualified));
                }
                catch (LoaderException e)
                {
                    try
                    {
                        // A prefix ending in ".Foo" names the class itself, so "a.b.Foo" is tried
                        // once "a.b.Foo.Foo" fails. Any other failure moves on to the next prefix.
                        if (!prefix.endsWith ("." + name))
                            continue;
                        return (loader.lookupClass (prefix));
                    }
                    catch (LoaderException innerE)
                    {}
                }
            }
        }
        // Records the failure marker, so the next loadClass of this name throws without asking the
        // holder.
        getCache ().put (name, decrypt (4441, 0x824174a1cc1fef8L ^ mixed));
        throw (new VisitException (decrypt (21897, 0x3df85301511bba38L ^ mixed) + name));
    }

    // Unless exact, retry with the last dots turned into '$' for nested classes.

    private TypeInfo loadNested (String name, boolean exact)
         throws LoaderException
    {
        // Each failure replaces the rightmost remaining dot, so "a.b.C.D" is tried as "a.b.C.D",
        // "a.b.C$D", "a.b$C$D" and then "a$b$C$D".
        TypeInfo type = null;
        do
        {
            try
            {type = loader.lookupClass (name);}
            catch (LoaderException e)
            {
                int lastDot = name.lastIndexOf ('.');
                // With exact set, or with no dot left, the last attempt's exception is rethrown.
                if (exact || lastDot < 0)
                    throw e;
                StringBuffer buffer = new StringBuffer (name);
                buffer.setCharAt (lastDot, '$');
                name = buffer.toString ();
            }
        }
        while (type == null);
        return (type);
    }

    public String describeType (ConsCell name)
         throws VisitException
    {
        // Keys come from constants only; a null name returns null before any resolution.
        long mixed = key ^ 0x40e9012043e4L ^ 0x67fc373b3890L;
        long seed = mixed >>> 32;
        int low = (int)(mixed << 32 >>> 32);
        if (name == null)
            return (null);
        // Returns the resolved name in slash form.
        return (toInternalName (resolveType (seed, low, name).getName2 ()));
    }

    public String resolveInternalName (String name)
         throws VisitException
    {
        long mixed = key ^ 0x50582547cc7eL ^ 0x7dac1bb9b989L;
        long seed = mixed >>> 8;
        int salt = (int)(mixed << 56 >>> 56);
        if (name == null)
            return (null);
        // Accepts dotted or slash form and returns the resolved name in slash form.
        return (toInternalName (resolveClassName (seed, (byte)salt, name).getName2 ()));
    }

    // Return the enclosing type, failing if there is none.

    public static TypeInfo requireMethod (int high, TypeInfo type, int low)
         throws VisitException
    {
        // Packs high above the 32 bits of low. A LoaderException and a null enclosing type both
        // end in the same VisitException.
        long mixed = ((long)high << 32 | (long)low << 32 >>> 32) ^ key;
        long enclosingKey = mixed ^ 0x7de6f0c51440L;
        int enclosingHigh = (int)(enclosingKey >>> 48);
        int enclosingSeed = (int)(enclosingKey << 16 >>> 32);
        int enclosingLow = (int)(enclosingKey << 48 >>> 48);
        try
        {
            TypeInfo enclosing = type.getEnclosingType ((char)enclosingHigh, enclosingSeed, (char)enclosingLow);
            if (enclosing != null)
                return (enclosing);
        }
        catch (LoaderException e)
        {}
        throw (new VisitException (decrypt (3267, 0x6714d12b6bf8339cL ^ mixed) + type.getName2 ()));
    }

    public static TypeInfo findNested (short salt, TypeInfo type, int seed, int tag, String name)
         throws VisitException
    {
        // Reassembles the packed parts used to ask for the declared types.
        long mixed = ((long)salt << 48 | (long)seed << 32 >>> 16 | (long)tag << 48 >>> 48) ^ key;
        long declaredKey = mixed ^ 0x5abf7c6ac133L;
        int declaredSeed = (int)(declaredKey >>> 32);
        int declaredMid = (int)(declaredKey << 32 >>> 48);
        int declaredLow = (int)(declaredKey << 48 >>> 48);
        try
        {
            TypeInfo[] declared = type.getDeclaredTypes (declaredSeed, (char)declaredMid, (char)declaredLow);
            for (int index = 0; index < declared.length; index++)
            {
                // Requires exact equality with getName2, so the name must be given in the same
                // form that getName2 returns.
                if (declared[index].getName2 ().equals (name))
                    return (declared[index]);
            }
        }
        catch (LoaderException e)
        {}
        // A LoaderException while listing declared types ends here too, with the searched name and
        // the type's name in the message.
        throw (new VisitException (decrypt (17838, 0x77913958f956e547L ^ mixed) + name
                                   + decrypt (30991, 0x5eb5cef0feac59eaL ^ mixed) + type.getName2 ()));
    }

    /**
     * E.g. "java.lang.String" becomes "java/lang/String".
     */
    public static String toInternalName (String name)
    {return (name.replace ('.', '/'));}

    /**
     * E.g. "java/lang/String" becomes "java.lang.String".
     */
    public static String toBinaryName (String name)
    {return (name.replace ('/', '.'));}

    // Map a descriptor character to its type sort.

    public static int typeSortOf (char code, byte salt, long seed)
         throws VisitException
    {
        // Reassembles salt and the 56-bit seed, and folds in a constant; the parts are used only
        // if the code is unknown.
        long mixed = ((long)salt << 56 | seed << 8 >>> 8) ^ key ^ 0x7fe943f835e7L;
        long failSeed = mixed >>> 16;
        int failSalt = (int)(mixed << 48 >>> 48);
        // The codes are the JVM descriptor characters; 'L' and '[' share sort 307.
        switch (code)
        {
            case 'B':
                return (303);
            case 'C':
                return (306);
            case 'D':
                return (312);
            case 'F':
                return (317);
            case 'I':
                return (324);
            case 'J':
                return (326);
            case 'L':
            case '[':
                return (307);
            case 'S':
                return (334);
            case 'V':
                return (344);
            case 'Z':
                return (301);
            default:
                break;
        }
        // Reached only for unknown codes. fail always throws, so 344 is never returned from here.
        fail (failSeed, (char)failSalt);
        return (344);
    }

    // Fold a list of modifier tags into JVM access flags.

    public static int accessFlagsOf (ConsCell modifiers)
    {
        // An empty (null) list gives 0.
        int flags = NOT_SET;
        while (modifiers != null)
        {
            TaggedValue modifier = (TaggedValue)modifiers.getHead ();
            modifiers = modifiers.getTail ();
            // Unknown tags are ignored, and repeated tags do no harm because bits are ORed; e.g.
            // tags 332 and 335 give 0x1 | 0x8 = 0x9.
            switch (modifier.getTag ())
            {
                case 300:
                    flags |= 0x400;             // abstract
                    continue;
                case 315:
                    flags |= 0x10;              // final
                    continue;
                case 330:
                    flags |= 2;                 // private
                    continue;
                case 331:
                    flags |= 4;                 // protected
                    continue;
                case 332:
                    flags |= 1;                 // public
                    continue;
                case 335:
                    flags |= 8;                 // static
                    continue;
                case 338:
                    flags |= 0x20;              // synchronized
                    continue;
                case 342:
                    flags |= 0x80;              // transient
                    continue;
                case 345:
                    flags |= 0x40;              // volatile
                    continue;
                case 347:
                    flags |= 0x800;             // strictfp
                    continue;
                default:
                    continue;
            }
        }
        return (flags);
    }

    /**
     * Returns its argument unchanged.
     */
    private static Exception passThrough (Exception e)
    {return (e);}

    private static String decodeUtf8 (byte[] bytes)
    {
        int count = 0;
        int length;
        // The buffer is sized to the byte count, an upper bound because each character takes at
        // least one byte; the result is trimmed to count.
        char[] chars = new char [length = bytes.length];
        for (int index = 0; index < length; index++)
        {
            int lead;
            // Bytes below 192 are taken as char values as they are, including 0x80–0xBF
            // continuation bytes that appear alone.
            if ((lead = 0xff & bytes[index]) < 192)
                chars[count++] = (char)lead;
            else if (lead < 224)
            {
                // Two-byte form, e.g. C3 A9: (0x03 << 6) | 0x29 gives 0xE9.
                char high = (char)((char)(lead & 0x1f) << 6);
                index++;
                char value = (char)(high | (char)(bytes[index] & 0x3f));
                chars[count++] = value;
            }
            else if (index < length - 2)
            {
                // Three-byte form, used only when two more bytes remain, else the lead byte is
                // dropped; e.g. E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
                char high = (char)((char)(lead & 0xf) << 12);
                index++;
                char middle = (char)(high | (char)(bytes[index] & 0x3f) << 6);
                index++;
                char value = (char)(middle | (char)(bytes[index] & 0x3f));
                chars[count++] = value;
            }
        }
        return (new String (chars, 0, count));
    }

    // Decrypt and cache one of the class's strings.

    private static String decrypt (int id, long seed)
    {
        try
        {
            // The slot is id XOR the low 15 bits of seed XOR a constant; it must lie within the
            // 21-entry tables.
            int index = id ^ (int)(seed & 0x7fffL) ^ 0x5d5c;
            if (decrypted[index] == null)
            {
                Object[] state;
                try
                {
                    // Each thread keeps its own Cipher, factory and IV, keyed by thread id,
                    // because a Cipher holds mutable state between init and doFinal.
                    Long threadId = Thread.currentThread ().getId ();
                    state = (Object[])cipherCache.get (threadId);
                    if (state == null)
                    {
                        state = new Object[3];
                        state[0] = Cipher.getInstance ("DES/CBC/PKCS5Padding");
                        state[1] = SecretKeyFactory.getInstance ("DES");
                        state[2] = new IvParameterSpec (new byte [8]);
                        cipherCache.put (threadId, state);
                    }
                }
                catch (Exception e)
                {
                    // A failure to create the cipher objects is wrapped with a fixed label.
                    throw new RuntimeException ("selrovo/d3", e);
                }
                // Key bytes come from seed, most significant first, exactly as in the static
                // initializer.
                byte[] keyBytes = new byte [8];
                keyBytes[0] = (byte)(int)(seed >>> 56);
                for (int position = 1; position < 8; position++)
                    keyBytes[position] = (byte)(int)(seed << position * 8 >>> 56);
                DESKeySpec spec = new DESKeySpec (keyBytes);
                SecretKey secretKey = ((SecretKeyFactory)state[1]).generateSecret (spec);
                ((Cipher)state[0]).init (Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)state[2]);
                // ISO-8859-1 turns each stored character back into one byte before decryption.
                byte[] bytes = encrypted[index].getBytes ("ISO-8859-1");
                decrypted[index] = decodeUtf8 (((Cipher)state[0]).doFinal (bytes));
            }
            // Later calls for the same slot return this same instance.
            return (decrypted[index]);
        }
        catch (Throwable thrown)
        {
            // Any failure, checked or not, is rethrown unchanged.
            throw sneakyThrow (thrown);
        }
    }

    // Rethrow any throwable without declaring it.

    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so a checked throwable passes out without being
        // declared. The method never returns; its return type only lets callers write throw
        // sneakyThrow(...).
        throw (T)thrown;
    }
}
