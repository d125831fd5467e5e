package selrovo;

/**
 * Field initializer of the class model: emits the code that stores the initial value into a new field
 * (in constructors or in the static initializer), checks the field descriptor, and may give a ConstantValue.
 * Each step has several names (subclasses override one of them); each default passes on to the next name.
 */
public abstract class ExprVisitor {

    /** Instance field: emits this; value; putfield. Returns the max stack. */
    int evalWithStack(TypeInfo type, String field, CodeWriter code, TypeInfo[] params, BytecodeBuilder builder, int k1, long k2) throws ProcessingException {
        return emitCall(type, field, code, params, builder, k1, k2);
    }

    int emitCall(TypeInfo type, String field, CodeWriter code, TypeInfo[] params, BytecodeBuilder builder, int k1, long k2) throws ProcessingException {
        return emitIndexed(type, field, code, params, builder, k1, k2);
    }

    int emitIndexed(TypeInfo type, String field, CodeWriter code, TypeInfo[] params, BytecodeBuilder builder, int k1, long k2) throws ProcessingException {
        return writeInvoke(type, field, code, params, builder, k1, k2);
    }

    int writeInvoke(TypeInfo type, String field, CodeWriter code, TypeInfo[] params, BytecodeBuilder builder, int k1, long k2) throws ProcessingException {
        return emitCode(type, field, code, params, builder, k1, k2);
    }

    int emitCode(TypeInfo type, String field, CodeWriter code, TypeInfo[] params, BytecodeBuilder builder, int k1, long k2) throws ProcessingException {
        return 0;
    }

    /** Static field: emits value; putstatic. Returns the max stack. */
    int evalWithLong(TypeInfo type, long k1, byte k2, String field, CodeWriter code, BytecodeBuilder builder) throws ProcessingException {
        return emitField(type, k1, k2, field, code, builder);
    }

    int emitField(TypeInfo type, long k1, byte k2, String field, CodeWriter code, BytecodeBuilder builder) throws ProcessingException {
        return emitSimple(type, k1, k2, field, code, builder);
    }

    int emitSimple(TypeInfo type, long k1, byte k2, String field, CodeWriter code, BytecodeBuilder builder) throws ProcessingException {
        return writeFieldRef(type, k1, k2, field, code, builder);
    }

    int writeFieldRef(TypeInfo type, long k1, byte k2, String field, CodeWriter code, BytecodeBuilder builder) throws ProcessingException {
        return emitSimpleCall(type, k1, k2, field, code, builder);
    }

    int emitSimpleCall(TypeInfo type, long k1, byte k2, String field, CodeWriter code, BytecodeBuilder builder) throws ProcessingException {
        return 0;
    }

    /** Checks that the initializer fits the field descriptor. */
    void checkBracket(short k1, int k2, String descriptor, char k3) throws ProcessingException {
        checkChar(k1, k2, descriptor, k3);
    }

    void checkChar(short k1, int k2, String descriptor, char k3) throws ProcessingException {
        writeOp(k1, k2, descriptor, k3);
    }

    void writeOp(short k1, int k2, String descriptor, char k3) throws ProcessingException {
    }

    /** The constant pool index of the ConstantValue of a static final field, or 0. */
    int visit(ConstantPool2 pool, int k1, TypeInfo type, char k2, char k3) {
        return resolveIndex(pool, k1, type, k2, k3);
    }

    int resolveIndex(ConstantPool2 pool, int k1, TypeInfo type, char k2, char k3) {
        return matchesOwner(pool, k1, type, k2, k3);
    }

    int matchesOwner(ConstantPool2 pool, int k1, TypeInfo type, char k2, char k3) {
        return 0;
    }
}
