package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

/** The AnnotationDefault attribute of an annotation member method: one element value. */
public class DefaultValueAttribute extends Attribute2 {
    static final String NAME = "AnnotationDefault";

    DefaultValueAttribute(ConstantPool2 pool, int nameIndex, DataInputStream in) throws IOException {
        super(pool, nameIndex, in);
    }

    public BaseValue getValue() {
        try {
            return new CodeParser(this.info, this.constPool).readCodeBlock();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
