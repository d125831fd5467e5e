package selrovo;

import java.util.Map;

/** Conversions between descriptors and internal or Java class names, and class renaming inside descriptors. */
final class TypeUtil {

    private TypeUtil() {
    }

    /** java.lang.String to java/lang/String. */
    static String toInternalName(String className) {
        return className.replace('.', '/');
    }

    /** java/lang/String to java.lang.String. */
    static String toClassName(String internalName) {
        return internalName.replace('/', '.');
    }

    static String fromInternalName(String internalName) {
        return toClassName(internalName);
    }

    /** Renames one class (internal names) in a descriptor; returns the same string when nothing changes. */
    static String replaceInDescriptor(String desc, String oldName, String newName) {
        if (desc.indexOf(oldName) < 0) {
            return desc;
        }
        String renamed = desc.replace("L" + oldName + ";", "L" + newName + ";");
        return renamed.equals(desc) ? desc : renamed;
    }

    static String replaceClassName(String desc, String oldName, String newName) {
        return replaceInDescriptor(desc, oldName, newName);
    }

    static String renameType(String desc, String oldName, String newName) {
        return replaceInDescriptor(desc, oldName, newName);
    }

    /** Renames the classes (internal names, old to new) in a descriptor; returns the same string when nothing changes. */
    static String remapDescriptor(String desc, Map classMap) {
        if (desc == null || classMap == null) {
            return desc;
        }
        StringBuilder out = new StringBuilder();
        boolean changed = false;
        int i = 0;
        while (i < desc.length()) {
            char c = desc.charAt(i);
            out.append(c);
            i++;
            if (c == 'L') {
                int end = desc.indexOf(';', i);
                if (end < 0) {
                    out.append(desc, i, desc.length());
                    break;
                }
                String name = desc.substring(i, end);
                String newName = (String) classMap.get(name);
                if (newName != null && !newName.equals(name)) {
                    name = newName;
                    changed = true;
                }
                out.append(name).append(';');
                i = end + 1;
            }
        }
        return changed ? out.toString() : desc;
    }

    static String renameTypes(String desc, Map classMap) {
        return remapDescriptor(desc, classMap);
    }

    static String remap(String desc, Map classMap) {
        return remapDescriptor(desc, classMap);
    }

    /** Whether two method descriptors have the same parameters. */
    static boolean descriptorMatches(String desc1, String desc2) {
        return desc1.substring(0, desc1.indexOf(')') + 1).equals(desc2.substring(0, desc2.indexOf(')') + 1));
    }
}
