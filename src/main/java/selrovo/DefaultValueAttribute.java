/*
 * Holds the raw bytes of an AnnotationDefault attribute and reads its one element value from them
 * only on demand. getValue parses the value, copy rebuilds it against another pool through a
 * BytecodeRecorder, and the remap methods run a RemappingReader over the bytes.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/** The AnnotationDefault attribute of an annotation member method: one element value. */
public class DefaultValueAttribute extends Attribute2 {
    static final String NAME = "AnnotationDefault";

    DefaultValueAttribute(ConstantPool2 pool, int nameIndex, DataInputStream in) throws IOException {
        super(pool, nameIndex, in);
    }

    private DefaultValueAttribute(ConstantPool2 pool, String name, byte[] info) {
        super(pool, name, info);
    }

    public BaseValue getValue() {
        try {
            // Parses anew on each call, with no caching; runtime exceptions pass through
            // unchanged, and checked ones are wrapped.
            return new CodeParser(this.info, this.constPool).parseMemberValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A copy for the new pool: the element value is walked once, its indexes copied and class names renamed. */
    @Override
    public Attribute2 copy(ConstantPool2 newPool, Map classMap, byte k1, int k2, int k3) {
        BytecodeRecorder recorder = new BytecodeRecorder(info, constPool, newPool, classMap);
        try {
            recorder.readMemberValue(0L, (char) 0, 0);
            return new DefaultValueAttribute(newPool, getName(), recorder.finish());
        } catch (Exception e) {
            // Only the message text of the cause is kept, not the cause itself.
            throw new RuntimeException(e.toString());
        }
    }

    @Override
    void renameMembers(String oldName, String newName) {
        // A single rename goes through the same path as a map of renames.
        remapMembers(Collections.singletonMap(oldName, newName));
    }

    @Override
    void remapMembers(Map classMap) {
        try {
            // The value returned by readMemberValue is not used; only the reader's work on info
            // matters here.
            new RemappingReader(info, constPool, classMap).readMemberValue(0L, (char) 0, 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    void remapAll(Map classMap) {
        // Takes the same path as remapMembers.
        remapMembers(classMap);
    }
}
