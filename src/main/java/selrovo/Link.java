/*
 * Read a source span, and read or replace a target.
 */
package selrovo;

public interface Link {
  public abstract Span getSource();

  public abstract Target getTarget();

  void setTarget(Target target);
}
