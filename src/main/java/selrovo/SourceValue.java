package selrovo;

/** Source text being read, with the current position; getValue() gives the text near it. */
public class SourceValue {
   final String text;
   int pos;

   public SourceValue(String text) { this.text = text; }

   public String getValue() {
      int end = Math.min(text.length(), pos + 20);
      return text.substring(Math.min(pos, end), end);
   }
}
