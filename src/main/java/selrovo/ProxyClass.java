package selrovo;

// A class pool scoped to one ClassLoader: classes it defines go into that loader.
public class ProxyClass extends ClassHolder {

    final ClassLoader loader;

    public ProxyClass(ClassLoader loader, ClassHolder parent) {
        super(parent);
        this.loader = loader;
    }

    @Override
    public ClassLoader getClassLoader(int keyHigh, short keyMid, int keyLow) {
        return loader;
    }
}
