package selrovo;

/** Per-class helper that creates synthetic accessor methods (TypeInfo.getSourceInfo()). */
public class AccessorGenerator {
}
