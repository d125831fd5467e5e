package selrovo;

/** Shared marker of the classes that handle bytecode (the expression editor's base, the Code attribute, the frame analyzer). */
interface AttributeOwner {
}
