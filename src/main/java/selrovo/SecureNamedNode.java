package selrovo;

/** A class created in memory: a new public class file with the given name, interface flag and superclass. */
public class SecureNamedNode extends ClassTypeDescriptor {

    public SecureNamedNode(String name, short k1, ClassHolder pool, boolean isInterface, int k2, short k3, TypeInfo superclass) {
        super(name, pool);
        String superName = isInterface || superclass == null ? null : superclass.getName2();
        classFile = new ClassFile2((long) k1 << 32 | k2 & 0xffffffffL, (byte) k3, isInterface, name, superName);
        classFile.setAccessFlags(classFile.getAccessFlags() | 0x1);
        if (isInterface && superclass != null) {
            classFile.addInterface(superclass.getName2());
        }
    }
}
