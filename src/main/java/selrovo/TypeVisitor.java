/*
 * Declares thirteen visit overloads, one for each node class, so an implementation handles each
 * kind in its own method. Java picks the overload at compile time from the argument's static type,
 * so callers must pass the concrete class for the matching method to run.
 */
package selrovo;

/**
 * Visitor with one <code>visit</code> callback per type node kind.
 */
public interface TypeVisitor {
  public void visit(ClassType classType);

  public void visit(CompositeWriter compositeWriter);

  public void visit(BooleanValue booleanValue);

  public void visit(ArrayType arrayType);

  public void visit(CharReference charReference);


  public void visit(DoubleValue doubleValue);


  public void visit(NamedReference namedReference);


  public void visit(FloatWriter floatWriter);


  public void visit(IntWriter intWriter);


  public void visit(LongWriter longWriter);

  public void visit(InnerClassType innerClassType);


  public void visit(StringWriter stringWriter);


  public void visit(PrimitiveClassResolver primitiveClassResolver);

}
