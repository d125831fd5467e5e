package selrovo;

import java.util.Comparator;

// Orders methods by name, then by descriptor (the method part of the class digest).
final class FieldComparator implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        MethodWriter m1 = (MethodWriter) first;
        MethodWriter m2 = (MethodWriter) second;
        int order = m1.getName(0, (byte) 0, 0).compareTo(m2.getName(0, (byte) 0, 0));
        if (order != 0) {
            return order;
        }
        return m1.getDescriptor().compareTo(m2.getDescriptor());
    }
}
