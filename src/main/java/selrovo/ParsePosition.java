package selrovo;

// Cursor of the generic-signature parser in StringPoolEntry2.
public class ParsePosition {
    int index;

    ParsePosition(Object owner) {
    }

    // Returns the position of c at or after the cursor and moves the cursor past it.
    int indexOf(String sig, char c) throws IndexOutOfBoundsException {
        int found = sig.indexOf(c, this.index);
        if (found < 0) {
            throw new IndexOutOfBoundsException();
        }
        this.index = found + 1;
        return found;
    }
}
