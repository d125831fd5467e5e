package selrovo;

/** Compile error of the source-snippet compiler; also holds two obfuscator flag arrays (normally null). */
public class VisitException extends Exception {
   private static Attribute2[] attributes;
   private static AttributeType[] attributeTypes;

   public VisitException(String message) { super(message); }

   public VisitException(String message, SourceValue source) { super(message); }

   public static Attribute2[] getAttributes() { return attributes; }
   public static void setAttributes(Attribute2[] a) { attributes = a; }
   public static AttributeType[] getAttributeTypes() { return attributeTypes; }
   public static void setAttributeTypes(AttributeType[] a) { attributeTypes = a; }
}
