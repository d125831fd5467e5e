/*
 * Resolves names or types for expression nodes that may depend on each other in cycles. Until a
 * node is resolved, it passes its queries (render, nullability, type, arity, transform) to its
 * first child. Resolution gives it either a fixed name or a single replacement child. The caller
 * sets each node's level through child, and adjust runs Tarjan's strongly connected component
 * search over the child graph, sharing one stack and a running index counter across calls. When a
 * component's root is found, popComponent reduces every member's children and settles either one
 * common type or a name pattern built by buildPattern and collectPatterns; assignComponent then
 * writes that result into each member.
 */
package selrovo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class SccNode extends Reference {

    /**
     * Child expressions. Every delegating query reads index 0, so the list must not be empty while
     * fixedName is null. The constructor always adds one entry, and assignComponent may clear the
     * list down to a single reduced child.
     */
    protected ArrayList children;
    /**
     * Nodes that list this one as a child, filled in by their visit calls; collectPatterns climbs
     * these links.
     */
    protected ArrayList parents;

    /**
     * Names recorded by store. The list is created on the first store, so null means no name was
     * recorded.
     */
    protected ArrayList names;
    /**
     * Once this is set, render returns it, isLeaf, isNullable and isRef report false, and typeOf
     * gives null.
     */
    protected String fixedName;
    /**
     * Starts as the first child's isLeaf result and is what isLeaf reports while the node is
     * unresolved; popComponent and assignComponent overwrite it.
     */
    private boolean optional;

    /**
     * Search state for adjust. Index 0 marks a node not yet visited, so real indices start at 1.
     */
    private int index = 0;
    private int lowLink = 0;
    private boolean onStack = false;
    /**
     * Set by child and used as the level for reducing members in popComponent; assignComponent
     * reduces with its negation.
     */
    private int level = 0;

    /**
     * The given expression becomes the first child through visit, which also adds this node to the
     * child's parents list when the child is an SccNode.
     */
    public SccNode(short key1, Expr expr, char key2, int key3) {
        super();
        long mangled = ((long) key1 << 48 | (long) key2 << 48 >>> 16 | (long) key3 << 32 >>> 32) ^ KEY ^ 0x28f3890fdb1fL;
        int visitHigh = (int) (mangled >>> 48);
        int visitMid = (int) (mangled << 16 >>> 48);
        int visitLow = (int) (mangled << 32 >>> 32);
        this.names = null;
        this.children = new ArrayList<Expr>(2);
        this.parents = new ArrayList<SccNode>(2);
        visit((short) visitHigh, (short) visitMid, visitLow, expr);
        this.fixedName = null;
        this.optional = expr.isLeaf();
    }

    private static final long KEY = CachedBitKey.create(6821225472158497750L, 1775149226685736122L, null).mix(65012248788168L);

    @Override
    public String render(char key1, char key2, int key3){
        // The three key arguments are packed into one long and split back into the values handed
        // to the child's render.
        long mangled = ((long) key1 << 48 | (long) key2 << 48 >>> 16 | (long) key3 << 32 >>> 32) ^ 0L;
        int childHigh = (int) (mangled >>> 48);
        int childMid = (int) (mangled << 16 >>> 48);
        int childLow = (int) (mangled << 32 >>> 32);
        // Unresolved nodes render through their first child; resolved ones return the stored name.
        if (this.fixedName == null) {
            return ((Expr) this.children.get(0)).render((char) childHigh,
(char) childMid, childLow);
        }
        return this.fixedName;
    }

    @Override
    public boolean isLeaf(){
        if (this.fixedName == null) {
            return this.optional;
        }
        return false;
    }

    @Override
    public boolean isNullable(){
        if (this.fixedName == null) {
            return ((Expr) this.children.get(0)).isNullable();
        }
        return false;
    }

    @Override
    public boolean isRef(){
        if (this.fixedName == null) {
            return ((Expr) this.children.get(0)).isRef();
        }
        return false;
    }

    @Override
    public Successor typeOf(){
        if (this.fixedName == null) {
            return ((Expr) this.children.get(0)).typeOf();
        }
        return null;
    }

    @Override
    public void visit(short key1, short key2, int key3, Expr expr){
        // Only SccNode children get a back link, so every parents list holds only SccNode entries.
        this.children.add(expr);
        if (expr instanceof SccNode) {
            ((SccNode) expr).parents.add(this);
        }
    }

    @Override
    public int arity(){
        if (this.fixedName == null) {
            return ((Expr) this.children.get(0)).arity();
        }
        // Once named, arity comes from the inherited Reference behavior instead of the child.
        return super.arity();
    }

    @Override
    public int transform(short key1, ConstantPool2 pool, int key2, short key3){
        long mangled = (long)key1 << 48 | (long)key2 << 32 >>> 16 | (long)key3 << 48 >>> 48;
        long superKey = 0L;
        superKey = mangled ^ superKey;
        int superHigh = (int)(superKey >>> 48);
        int superMid = (int)(superKey << 16 >>> 32);
        int superLow = (int)(superKey << 48 >>> 48);
        long childKey = 0L;
        childKey = mangled ^ childKey;
        int childHigh = (int)(childKey >>> 48);
        int childMid = (int)(childKey << 16 >>> 32);
        int childLow = (int)(childKey << 48 >>> 48);
        // Unresolved nodes delegate to the first child with the split key; resolved ones use the
        // inherited transform.
        if (this.fixedName == null) {
            return ((Expr) this.children.get(0)).transform((short) childHigh, pool, (int) childMid, (short) childLow);
        }
        return super.transform((short) superHigh, pool, (int) superMid, (short) superLow);
    }

    @Override
    public void store(String name, short key1, char key2, int key3, ClassHolder holder) throws AttributeRegistry {
        // Only the name is kept; the remaining arguments are not read here.
        if (this.names == null) {
            this.names = new ArrayList();
        }
        this.names.add(name);
    }
    
    @Override
    protected SccNode child(int level){
        // Records the level handed down by adjust and returns this node, which makes it a vertex
        // in the search. adjust calls this before checking whether the node was already visited,
        // so a node reached from several parents keeps the level of the last one whose loop
        // reached it.
        this.level = level;
        return this;
    }

    @Override
    public Expr reduce(int level, short key1, short key2, int key3) throws LoaderException {
        long mangled = (long)key1 << 48 | (long)key2 << 48 >>> 16 | (long)key3 << 32 >>> 32;
        long sentinelKey = 0xa5189fac73fL;
        sentinelKey = mangled ^ sentinelKey;
        int sentinelHigh = (int)(sentinelKey >>> 56);
        int sentinelMid = (int)(sentinelKey << 8 >>> 32);
        int sentinelLow = (int)(sentinelKey << 40 >>> 40);
        long typeKey = 0L;
        typeKey = mangled ^ typeKey;
        int typeHigh = (int)(typeKey >>> 48);
        int typeMid = (int)(typeKey << 16 >>> 48);
        int typeLow = (int)(typeKey << 32 >>> 32);
        long renderKey = 0x282fba617de9L;
        renderKey = mangled ^ renderKey;
        int renderHigh = (int)(renderKey >>> 48);
        int renderMid = (int)(renderKey << 16 >>> 48);
        int renderLow = (int)(renderKey << 32 >>> 32);
        long literalKey = 0L;
        literalKey = mangled ^ literalKey;
        int literalHigh = (int)(literalKey >>> 48);
        int literalMid = (int)(literalKey << 16 >>> 48);
        int literalLow = (int)(literalKey << 32 >>> 32);
        // Level 0 returns the node as it is, without resolving anything.
        if (level == 0){
            return this;
        }
        Successor successor = typeOf();
        // A typed node reduces through its type, and an untyped nullable node becomes a
        // SentinelNode. Any other node is rendered to text and reduced as a Literal.
        if (successor != null || (this.isNullable())) {
        	return successor != null ? successor.reduce(level, (short) typeHigh, (short) typeMid, typeLow)
                : new SentinelNode((byte) sentinelHigh, sentinelMid, sentinelLow) ;
        }
        return (new Literal((this.render((char) renderHigh, (char) renderMid, renderLow)))).reduce(level, (short) literalHigh, (short) literalMid, literalLow);
    }

    // Strongly connected component search (index / low-link / stack)
    @Override
    public int adjust(ArrayList stack, int counter, ClassHolder holder) throws LoaderException {
        long km = 0x3957db3c5c84L ^ KEY ^ 0x51c8e2299808L;
        int popHigh = (int)(km >>> 48);
        int popMid = (int)(km << 16 >>> 32);
        int popLow = (int)(km << 48 >>> 48);

        // Already visited nodes are left alone and the counter is returned unchanged.
        if (index > 0) return counter;
            // Incrementing before assignment keeps 0 free as the unvisited marker.
            counter++;
        this.lowLink = counter;
        this.index = counter;
        stack.add(this);
        this.onStack = true;
        int sz = this.children.size();
        for (int i = 0; i < sz; i++) {
            // Children whose child call yields null are not graph vertices and are skipped.
            SccNode next = ((Expr) this.children.get(i)).child(this.level);
            if (next != null) {
                // Tree edge: after the recursive search, the child's lowLink can lower this node's
                // lowLink.
                if (next.index == 0) {
                    counter = next.adjust(stack, counter, holder);
                    if (next.lowLink < this.lowLink) {
                        this.lowLink = next.lowLink;
                    }
                } else if (next.onStack) {
                    if (next.index < this.lowLink) {
                        this.lowLink = next.index;
                    }
                }
            }
        }
        // This node is a component root. Example: with edges A to B and B to A, A gets index 1 and
        // B index 2. B finds A on the stack, so B's lowLink becomes 1 and B stays on the stack.
        // Back at A, index equals lowLink (both 1), so B and then A are popped as one component.
        if (this.index == this.lowLink) {
            ArrayList component = new ArrayList();
            // The loop ends because this node is on the stack below everything pushed after it.
            for (;;) {
                int lastIndex = stack.size() - 1;
                SccNode node = (SccNode) stack.remove(lastIndex);
                node.onStack = false;
                component.add(node);
                if (node == this){
                    popComponent(component, (short) popHigh, holder, popMid, (char) popLow);
                    return counter;
                }
            }

        }
        // A non-root stays on the stack so that an ancestor's pop includes it.
        return counter;
    }

    /**
     * Settles one result for a whole component. Each child of each member is reduced at that
     * member's level and classified. The first typed result fixes the type. A typed result that
     * differs from it by identity, or an untyped child after a typed one, makes the result MIXED.
     * Untyped non-nullable children add their rendered text as candidate names.
     */
    private void popComponent(ArrayList component, short key1, ClassHolder holder, int key2, char key3) throws LoaderException {
    	long km = ((long) key1 << 48 | (long) key2 << 32 >>> 16 | (long) key3 << 48 >>> 48) ^ KEY;
        long reduceKey = 0x7f4889602970L;
        reduceKey ^= km;
        int reduceHigh = (int)(reduceKey >>> 48);
        int reduceMid = (int)(reduceKey << 16 >>> 48);
        int reduceLow = (int)(reduceKey << 32 >>> 32);
        long renderKey = 0x576733015499L;
        renderKey ^= km;
        int renderHigh = (int)(renderKey >>> 48);
        int renderMid = (int)(renderKey << 16 >>> 48);
        int renderLow = (int)(renderKey << 32 >>> 32);
        long patternKey = 0x4c7270172924L;
        patternKey ^= km;
        int patternHigh = (int)(patternKey >>> 32);
        int patternMid = (int)(patternKey << 32 >>> 40);
        int patternLow = (int)(patternKey << 56 >>> 56);
        long assignKey = 0x4c0e4b6611d1L;
        assignKey ^= km;
        int assignHigh = (int)(assignKey >>> 48);
        int assignMid = (int)(assignKey << 16 >>> 48);
        int assignLow = (int)(assignKey << 32 >>> 32);
        HashSet declaredNames = new HashSet();
        boolean typed = false;
        Expr declaredType = null;
        // A break leaves only the current member's children. Later members keep the result MIXED,
        // because typed stays true and any typed child of another type, or any untyped child, sets
        // MIXED again.
        for (Iterator it = component.iterator(); it.hasNext();) {
            SccNode node = (SccNode) it.next();
            ArrayList children = node.children;
            int childCount = children.size();
            for (int i = 0; i < childCount; i++) {
                Expr member = (Expr) children.get(i);
                Expr child = member.reduce(node.level, (short) reduceHigh, (short) reduceMid, reduceLow);
                Successor type = child.typeOf();
                if (declaredType == null) {
                    if (type != null) {
                        typed = true;
                        declaredType = type;
                        continue;
                    }
                    typed = false;
                    // The first untyped child becomes the provisional type. A typed child met
                    // later differs from it, so the component becomes MIXED.
                    declaredType = child;
                    // a reference ends the scan of this node's remaining children
                    if (child.isRef()) {
                        break;
                    }
                } else if (type != null) {
                    // two different types meet: fall back to the shared mixed type
                    if (declaredType != type) {
                        typed = true;
                        declaredType = ExprTypes.MIXED;
                        break;
                    }
                    continue;
                } else if (typed) {
                    declaredType = ExprTypes.MIXED;
                    break;
                }
                // Reached only for untyped children while typed is false; nullable ones add no
                // name.
                if (!child.isNullable()) {
                    declaredNames.add(child.render((char) renderHigh, (char) renderMid, renderLow));
                }
            }
        }
        // All members of a typed component share one type. The root takes its optional flag from
        // that type before every member is assigned.
        if (typed) {
            this.optional = declaredType.isLeaf();
            assignComponent(component, (short) assignHigh, (short) assignMid, declaredType, assignLow);
            return;
        }
        // Otherwise the collected names become a single pattern, wrapped in a Literal for
        // assignment.
        String pattern = buildPattern(component, declaredNames, patternHigh, holder, patternMid, (byte) patternLow);
        assignComponent(component, (short) assignHigh, (short) assignMid, new Literal(pattern), assignLow);
    }

    /**
     * Gives each member the result reduced with the negated member level. An untyped reduction
     * becomes the member's fixed name and leaves its children as they were. A typed one replaces
     * all children with the reduced expression and resets optional from it.
     */
    private void assignComponent(ArrayList component, short key1, short key2, Expr expr, int key3) throws LoaderException {
        long km = ((long) key1 << 48 | (long) key2 << 48 >>> 16 | (long) key3 << 32 >>> 32) ^ KEY;
        long reduceKey = 0x1d07db984d5aL;
        reduceKey ^= km;
        int reduceHigh = (int)(reduceKey >>> 48);
        int reduceMid = (int)(reduceKey << 16 >>> 48);
        int reduceLow = (int)(reduceKey << 32 >>> 32);
        long renderKey = 0x352861f930b3L;
        renderKey ^= km;
        int renderHigh = (int)(renderKey >>> 48);
        int renderMid = (int)(renderKey << 16 >>> 48);
        int renderLow = (int)(renderKey << 32 >>> 32);
        int sz = component.size();
        for (int i = 0; i < sz; i++) {
            SccNode node = (SccNode) component.get(i);
            Expr reduced = expr.reduce(-node.level, (short) reduceHigh, (short) reduceMid, reduceLow);
            if (reduced.typeOf() == null) {
                node.fixedName = reduced.render((char) renderHigh, (char) renderMid, renderLow);
                continue;
            }
            node.children.clear();
            node.children.add(reduced);
            node.optional = reduced.isLeaf();
        }
    }

    /**
     * True only when the type is static and its superclass reports no enclosing type.
     */
    private static boolean isUnambiguous(byte key1, TypeInfo type, long key2) throws LoaderException {
        long mangled = (long) key1 << 56 | key2 << 8 >>> 8;
        long enclosingKey = 0x62534fb845b3L;
        enclosingKey = mangled ^ enclosingKey;
        enclosingKey = enclosingKey ^ KEY;
        int enclosingHigh = (int)(enclosingKey >>> 48);
        int enclosingMid = (int)(enclosingKey << 16 >>> 32);
        int enclosingLow = (int)(enclosingKey << 48 >>> 48);
        return type.isStatic() && type.getSuperclass().getEnclosingType((char)enclosingHigh, (int)enclosingMid, (char)enclosingLow) == null;
    }

    /**
     * Turns the candidate names into one type name. No names gives null, and a single name is
     * returned as is. With more names, each is looked up and they are folded pairwise with merge
     * in the set's iteration order; for example, names p, q and r met in that order give
     * merge(merge(p, q), r).
     */
    private String buildPattern(ArrayList component, HashSet names, int key1, ClassHolder holder, int key2, byte key3) throws LoaderException {
        long mangled = (long) key1 << 32 | (long) key2 << 40 >>> 32 | (long) key3 << 56 >>> 56;
        long mergeKey = 0x1a70e7c704dbL;
        mergeKey = mangled ^ mergeKey;
        mergeKey = mergeKey ^ KEY;
        int mergeHigh = (int)(mergeKey >>> 48);
        int mergeMid = (int)(mergeKey << 16 >>> 48);
        int mergeLow = (int)(mergeKey << 32 >>> 32);
        long unambiguousKey = 0x431eb9ed5e5eL;
        unambiguousKey = mangled ^ unambiguousKey;
        unambiguousKey = unambiguousKey ^ KEY;
        int unambiguousHigh = (int)(unambiguousKey >>> 56);
        long unambiguousLow = (unambiguousKey << 8 >>> 8);
        long collectKey = 0x4a2282c57474L;
        collectKey = mangled ^ collectKey;
        collectKey = collectKey ^ KEY;
        int collectHigh = (int)(collectKey >>> 48);
        int collectMid = (int)(collectKey << 16 >>> 32);
        int collectLow = (int)(collectKey << 48 >>> 48);
        long enclosingKey = 0xf0cefcb6e16L;
        enclosingKey = mangled ^ enclosingKey;
        enclosingKey = enclosingKey ^ KEY;
        int enclosingHigh = (int)(enclosingKey >>> 48);
        int enclosingMid = (int)(enclosingKey << 16 >>> 32);
        int enclosingLow = (int)(enclosingKey << 48 >>> 48);
        Iterator it = names.iterator();
        if (names.size() == 0) {
            return null;
        }
        if (names.size() == 1) {
            return (String) it.next();
        }
        TypeInfo typeInfo = holder.lookupType((String) it.next());
        while (it.hasNext()) {
            TypeInfo next = holder.lookupType((String) it.next());
            typeInfo = merge(typeInfo, (char) mergeHigh, (char) mergeMid, mergeLow, next);
        }
        TypeInfo enclosing = typeInfo.getEnclosingType((char)enclosingHigh, enclosingMid, (char)enclosingLow);
        // The merged type is refined from stored names only when it has no enclosing type or
        // passes isUnambiguous.
        if (enclosing == null || isUnambiguous((byte)unambiguousHigh, typeInfo, unambiguousLow)) {
            typeInfo = collectPatterns(component, holder, (short) collectHigh, new HashSet(), typeInfo, collectMid, (char) collectLow);
        }
        // Static types are named through TypeUtil.nameOf, others through getName2.
        if (typeInfo.isStatic()) {
            return TypeUtil.nameOf(typeInfo);
        }
        return typeInfo.getName2();
    }

    /**
     * Walks the given nodes and, depth first, each node's parents, all sharing one visited set.
     * For every stored name whose looked-up type is sameAs the current type, that looked-up type
     * replaces it, so the last match in walk order wins.
     */
    private TypeInfo collectPatterns(ArrayList nodes, ClassHolder holder, short key1, HashSet visited, TypeInfo type, int key2, char key3) throws LoaderException {
        long mangled = (long) key1 << 48 | (long) key2 << 32 >>> 16 | (long) key3 << 48 >>> 48;
        long sameKey = 0x4116fb50434cL;
        sameKey = mangled ^ sameKey;
        sameKey = sameKey ^ KEY;
        int sameHigh = (int)(sameKey >>> 32);
        int sameMid = (int)(sameKey << 32 >>> 48);
        int sameLow = (int)(sameKey << 48 >>> 48);
        long collectKey = 0x2e41199e75fbL;
        collectKey = mangled ^ collectKey;
        collectKey = collectKey ^ KEY;
        int collectHigh = (int)(collectKey >>> 48);
        int collectMid = (int)(collectKey << 16 >>> 32);
        int collectLow = (int)(collectKey << 48 >>> 48);
        if (nodes == null) {
            return type;
        }
        int i = 0;
        for (int sz = nodes.size(); i < sz; i++) {
            SccNode node = (SccNode) nodes.get(i);
            // A node already seen is skipped; this also ends cycles through parent links.
            if (!visited.add(node)) {
                continue;
            }
            if (node.names != null) {
                int n = node.names.size();
                for (int j = 0; j < n; j++) {
                    String name = (String) node.names.get(j);
                    TypeInfo alt = holder.lookupType(name);
                    if (alt.sameAs(sameHigh, type, (short) sameMid, sameLow)) {
                        type = alt;
                    }
                }
            }
            type = collectPatterns(node.parents, holder, (short) collectHigh, visited, type, collectMid, (char) collectLow);
        }
        return type;
    }

    @Override
    String dump(char key1, int key2, HashSet visited, short key3) {
        long mangled = (long) key1 << 48 | (long) key2 << 32 >>> 16 | (long) key3 << 48 >>> 48;
        int dumpHigh = (int)(mangled >>> 48);
        int dumpMid = (int)(mangled << 16 >>> 32);
        int dumpLow = (int)(mangled << 48 >>> 48);
        // Marking this node first makes a cycle back to it print as a question mark instead of
        // recursing without end.
        visited.add(this);
        // Only the first child is shown. A null or already visited first child, or an empty child
        // list, gives a question mark.
        if (this.children.size() > 0) {
            Expr first = (Expr) this.children.get(0);
            return ((first == null || visited.contains(first)) ? "?" : first.dump((char) dumpHigh, (int) dumpMid, visited, (short) dumpLow));
        }
        return "?";
    }
}
