package selrovo;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Something that can write itself to a {@link DataOutputStream}.
 */
public interface BinaryWritable {

    /**
     * Writes this object's contents to the supplied stream.
     */
    void writeTo(DataOutputStream out) throws IOException;

    int size();
}
