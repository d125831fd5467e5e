package selrovo;

// Constructor factory (the constructor-side counterpart of NodeFactory2); bodies are emitted by
// MethodEncoder.buildMethod in its default mode: call super() with no arguments.
final class ClassBuilder {
    private ClassBuilder() {
    }

    // The public no-argument constructor of declaring.
    static ClassEntry assemble(TypeInfo declaring, byte keyHigh, int keyMid, int keyLow) throws ProcessingException {
        return MethodEncoder.buildMethod((short) keyHigh, new TypeInfo[0], keyMid, null, 0, null, null, declaring, (short) keyLow);
    }

    // A constructor taking paramTypes that calls super(); fields read the parameters through their initialisers.
    static ClassEntry assembleWithParameters(TypeInfo[] paramTypes, TypeInfo[] exceptions, TypeInfo declaring) throws ProcessingException {
        return MethodEncoder.buildMethod((short) 0, paramTypes, 0, exceptions, 0, null, null, declaring, (short) 0);
    }
}
