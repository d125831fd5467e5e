/*
 * Wraps the raw bytes of an annotations attribute and works on them through reader classes.
 * getAnnotations parses them into annotation objects. copy re-records them against a new pool with
 * classes renamed. remapMembers runs a renaming reader over the bytes with the current pool. Each
 * of these wraps any parser failure in a RuntimeException.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/** The RuntimeVisibleAnnotations and RuntimeInvisibleAnnotations attributes: the annotations of a class, field or method. */
class ConstantInstruction extends Attribute2 {
    static final String VISIBLE = "RuntimeVisibleAnnotations";
    static final String INVISIBLE = "RuntimeInvisibleAnnotations";

    ConstantInstruction(ConstantPool2 pool, int nameIndex, DataInputStream in) throws IOException {
        super(pool, nameIndex, in);
    }

    private ConstantInstruction(ConstantPool2 pool, String name, byte[] info) {
        super(pool, name, info);
    }

    AnnotationInstance[] getAnnotations() {
        try {
            // Parses again on every call with nothing cached, so each toString reparses the bytes.
            return new CodeParser(info, constPool).parseAnnotations();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    @Override
    public Attribute2 copy(ConstantPool2 newPool, Map classMap, byte k1, int k2, int k3) {
        // The recorder reads from the old pool and adds entries to newPool, so the bytes it
        // produces hold indexes that are valid in newPool.
        BytecodeRecorder recorder = new BytecodeRecorder(info, constPool, newPool, classMap);
        try {
            recorder.readAnnotations();
            // The attribute keeps its name; only the body bytes are rebuilt.
            return new ConstantInstruction(newPool, getName(), recorder.finish());
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    @Override
    void renameMembers(String oldName, String newName) {
        // A one-entry map lets a single rename share the remapMembers path.
        remapMembers(Collections.singletonMap(oldName, newName));
    }

    @Override
    void remapMembers(Map classMap) {
        try {
            // The reader runs only for its effects; it returns nothing that is used here.
            new RemappingReader(info, constPool, classMap).readAnnotations();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    void remapAll(Map classMap) {
        remapMembers(classMap);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (AnnotationInstance annotation : getAnnotations()) {
            // Separates annotations with single spaces and adds no leading space.
            text.append(text.length() == 0 ? "" : " ").append(annotation);
        }
        return text.toString();
    }
}
