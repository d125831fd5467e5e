package selrovo;

/** Result of overload resolution: declaring type, chosen method and rank (0 = exact). */
public class MethodMatch {
   public TypeInfo type;
   public MemberInfo method;
   public int rank;

   public MethodMatch(TypeInfo type, MemberInfo method, int rank) {
      this.type = type;
      this.method = method;
      this.rank = rank;
   }
}
