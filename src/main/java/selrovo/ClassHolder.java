package selrovo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

// The class pool: keeps the class path, finds class files by name and creates and caches the
// TypeInfo of every class it hands out. A pool may have a parent, which is searched first.
public class ClassHolder {

    private static ClassHolder defaultHolder;

    final ClassHolder parent;

    final ArrayList classPath = new ArrayList();

    final Hashtable types = new Hashtable();

    final ArrayList packagePrefixes = new ArrayList();

    public ClassHolder() {
        this(null);
    }

    public ClassHolder(ClassHolder parent) {
        this.parent = parent;
        packagePrefixes.add("java.lang");
    }

    public ClassHolder(char keyHigh, int keyMid, ClassHolder parent, int keyLow) {
        this(parent);
    }

    // The shared pool over the class path of the running program.
    public static synchronized ClassHolder getDefault() {
        if (defaultHolder == null) {
            defaultHolder = new ClassHolder();
            defaultHolder.classPath.add(new ResourceLocator(ClassHolder.class));
        }
        return defaultHolder;
    }

    // Appends a class-path element: a jar file, or a directory whose jar files are searched.
    public void appendClassPath(String path) throws LoaderException {
        appendClassPath(new File(path).isDirectory() ? (ResourceLoader) new DirectoryResourceSet(path) : new JarResourceLoader(path));
    }

    // Appends a class-path element, e.g. new ResourceLocator(c) for the classes c's loader finds.
    public synchronized void appendClassPath(ResourceLoader element) {
        classPath.add(element);
    }

    // ---- class files -------------------------------------------------------------------

    // Opens the class file of the named class, or returns null if no class-path element has it.
    public InputStream openClassfile(String className) throws LoaderException {
        if (parent != null) {
            InputStream in = parent.openClassfile(className);
            if (in != null) return in;
        }
        for (int i = 0; i < classPath.size(); i++) {
            InputStream in = ((ResourceLoader) classPath.get(i)).openStream(className, 0L, 0);
            if (in != null) return in;
        }
        return null;
    }

    // The URL of the class file of the named class, or null.
    public URL find(String className) {
        if (parent != null) {
            URL url = parent.find(className);
            if (url != null) return url;
        }
        for (int i = 0; i < classPath.size(); i++) {
            URL url = ((ResourceLoader) classPath.get(i)).findResource((char) 0, 0, (short) 0, className);
            if (url != null) return url;
        }
        return null;
    }

    // ---- type lookup ---------------------------------------------------------------------

    // The cached TypeInfo for a name (this pool or its parents), or null.
    public synchronized TypeInfo findHolder(String name) {
        TypeInfo type = parent == null ? null : parent.findHolder(name);
        return type != null ? type : (TypeInfo) types.get(name);
    }

    public synchronized void register(long keyHigh, char keyLow, String name, TypeInfo type, boolean replace) {
        if (replace || !types.containsKey(name)) types.put(name, type);
    }

    // Returns the TypeInfo for a class, array or primitive name, creating and caching it on first use.
    public synchronized TypeInfo get(String name) throws LoaderException {
        if (name == null) throw new LoaderException(name);
        TypeInfo type = findHolder(name);
        if (type != null) return type;
        if (TypeInfo.primitives != null) {
            for (int i = 0; i < TypeInfo.primitives.length; i++) {
                if (name.equals(TypeInfo.primitives[i].getName2())) return TypeInfo.primitives[i];
            }
        }
        if (name.endsWith("[]")) {
            get(name.substring(0, name.length() - 2));
            type = new DerivedType(name, this);
        } else if (find(name) != null) {
            type = new ClassTypeDescriptor(name, this);
        } else {
            throw new LoaderException(name);
        }
        types.put(name, type);
        return type;
    }

    public TypeInfo[] forNames(String[] names) throws LoaderException {
        TypeInfo[] result = new TypeInfo[names.length];
        for (int i = 0; i < names.length; i++) result[i] = get(names[i]);
        return result;
    }

    public TypeInfo lookup(String name) throws LoaderException {
        return get(name);
    }

    public TypeInfo lookupType(String name) throws LoaderException {
        return get(name);
    }

    public TypeInfo loadType(String name) throws LoaderException {
        return get(name);
    }

    public TypeInfo resolve(String name) throws LoaderException {
        return get(name);
    }

    public TypeInfo forName(String name) throws LoaderException {
        return get(name);
    }

    public TypeInfo findType(String name) throws LoaderException {
        return get(name);
    }

    public TypeInfo lookupClass(String name) throws LoaderException {
        return get(name);
    }

    public TypeInfo resolveClass(String name) throws LoaderException {
        return get(name);
    }

    public TypeInfo findClass(String name) throws LoaderException {
        return get(name);
    }

    // Packages (and single classes) searched for simple names, "java.lang" first.
    public Iterator getPackagePrefixes() {
        return packagePrefixes.iterator();
    }

    // Creates a new, empty public class in this pool.
    public synchronized TypeInfo defineClass(long keyHigh, String name, TypeInfo superclass, short keyLow) {
        TypeInfo type = new SecureNamedNode(name, (short) (keyHigh >>> 48), this, false, (int) (keyHigh << 16 >>> 32), keyLow, superclass);
        types.put(name, type);
        return type;
    }

    // ---- loading into the VM ------------------------------------------------------------

    public ClassLoader getClassLoader(int keyHigh, short keyMid, int keyLow) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ClassHolder.class.getClassLoader();
    }

    public Class resolveClass(int keyHigh, short keyMid, char keyLow, TypeInfo type) throws ProcessingException {
        return defineClassWith(type, keyHigh, (long) keyMid << 16 | keyLow, getClassLoader(keyHigh, keyMid, keyLow), null);
    }

    public Class defineClassIn(TypeInfo type, int keyHigh, char keyMid, ClassLoader loader, short keyLow) throws ProcessingException {
        return defineClassWith(type, keyHigh, (long) keyMid << 16 | keyLow & 0xffff, loader, null);
    }

    // Writes the class file of type and defines it in loader (through ClassLoader.defineClass
    // when reachable, otherwise in a fresh child loader of loader).
    public Class defineClassWith(TypeInfo type, int keyHigh, long keyLow, ClassLoader loader, ProtectionDomain domain) throws ProcessingException {
        byte[] bytes;
        try {
            bytes = type.toBytes(keyHigh, (int) (keyLow >>> 8), (byte) keyLow);
        } catch (java.io.IOException e) {
            throw new ProcessingException(e.getMessage(), e);
        }
        try {
            Method define = ReflectionHelper.getDeclaredMethod(ClassLoader.class, "defineClass",
                new Class[] {String.class, byte[].class, int.class, int.class, ProtectionDomain.class});
            ReflectionHelper.setAccessible(define, true);
            return (Class) define.invoke(loader, new Object[] {type.getName2(), bytes, 0, bytes.length, domain});
        } catch (Exception | LinkageError notOpen) {
            try {
                return new DefiningLoader(loader).define(type.getName2(), bytes, domain);
            } catch (ClassFormatError e) {
                throw new ProcessingException(e.getMessage(), e);
            }
        }
    }

    private static final class DefiningLoader extends ClassLoader {
        DefiningLoader(ClassLoader parent) {
            super(parent);
        }

        Class define(String name, byte[] bytes, ProtectionDomain domain) {
            return defineClass(name, bytes, 0, bytes.length, domain);
        }
    }
}
