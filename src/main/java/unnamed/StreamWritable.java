package unnamed;

import java.io.DataOutputStream;

/** A request body that FrcClient posts to the bridge. */
public interface StreamWritable
{
    /**
     * Writes the body to out; any exception passes to the caller posting it.
     */
    public void writeTo(DataOutputStream out) throws Exception;
}
