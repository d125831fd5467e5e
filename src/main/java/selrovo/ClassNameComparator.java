/*
 * Orders ClassEntry objects by the descriptor of their method info, using the descriptor's
 * compareTo; arguments of any other type throw ClassCastException.
 */
package selrovo;

import java.util.Comparator;

final class ClassNameComparator implements Comparator {
   @Override
   public int compare(Object first, Object second) {
      ClassEntry firstEntry = (ClassEntry)first;
      ClassEntry secondEntry = (ClassEntry)second;
      return firstEntry.getMethodInfo().getDescriptor().compareTo(secondEntry.getMethodInfo().getDescriptor());
   }
}
