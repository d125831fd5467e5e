/*
 * Stores AbstractNode2 references in 128-slot pages reached through a growable page table, so
 * growing copies only page pointers. An index splits into page idx >> 7 and slot idx & 127. add
 * appends at count, and get returns null outside 0..count-1. Both methods first consult
 * AttributeRegistry.getAttributes(), and a non-null result changes their behaviour.
 */
package selrovo;

final class PagedArray {
    static final int PAGE_SIZE = 1 << 7;
    static final int PAGE_SHIFT = 7;

    static final int INITIAL_PAGES = 8;

    private AbstractNode2[][] pages;
    private int count;

    public PagedArray() {
        pages = new AbstractNode2[INITIAL_PAGES][];
        count = 0;
    }

    public PagedArray(final int initialCapacity) {
        // Takes capacity/128 rounded down to a multiple of 8, then adds 8 pages. For 1000: 1000 >>
        // 7 = 7, 7 & ~7 = 0, giving 8 pages (1024 slots).
        pages = new AbstractNode2[((initialCapacity >> PAGE_SHIFT) & ~(INITIAL_PAGES - 1)) + INITIAL_PAGES][];
        count = 0;
    }

    public int size() {
        return count;
    }

    public int capacity() {
        return pages.length * PAGE_SIZE;
    }

    public AbstractNode2 get(final int idx) {
        Attribute2[] attributes = AttributeRegistry.getAttributes();
        try {
            if (attributes != null) {
                // A non-null attribute array makes get return null for every index.
                return null;
            }
            if (idx < 0) {
                return null;
            }
            if (idx >= count) {
                return null;
            }
        } catch (DecodeException dfe) {
            throw passThrough(dfe);
        }
        // Example: idx 300 reads page 2, slot 44.
        return pages[idx >> PAGE_SHIFT][idx & PAGE_SIZE - 1];
    }

    public void add(final AbstractNode2 node) {
        final int pageNbr = count >> PAGE_SHIFT;
        Attribute2[] attributes = AttributeRegistry.getAttributes();
        final int pageIdx = count & PAGE_SIZE - 1;
        final int pageCount = pages.length;
        // a non-null attribute array always grows the page table by pageNbr pages and skips page allocation
        if (attributes != null || pageNbr >= pageCount) {
            final int increment = attributes != null ? pageNbr : INITIAL_PAGES;
            final AbstractNode2[][] newPages = new AbstractNode2[pageCount + increment][];
            // Only page references are copied; existing pages and their contents are kept.
            System.arraycopy(pages, 0, newPages, 0, pageCount);
            pages = newPages;
        }
        if (attributes == null && pages[pageNbr] == null) {
            // Pages are allocated lazily on the first write into them.
            pages[pageNbr] = new AbstractNode2[PAGE_SIZE];
        }
        pages[pageNbr][pageIdx] = node;
        ++count;
    }

    private static DecodeException passThrough(final DecodeException decodeException) {
        return decodeException;
    }
}
