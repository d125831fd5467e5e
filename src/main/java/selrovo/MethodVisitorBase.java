package selrovo;

/** The method context an instruction filter (AbstractVisitor) works for. */
class MethodVisitorBase {
}
