package unnamed;

import java.io.DataOutputStream;

/** The body of an e-mail posted to the bridge: subject, text and the optional drawing. */
public final class EmailBody implements StreamWritable
{
    private final String subject;
    private final String body;
    private final DrawingBoard board;

    public EmailBody(String subject, String body, DrawingBoard board)
    {
        this.subject = subject;
        this.body = body;
        this.board = board;
    }

    public final void writeTo(DataOutputStream out) throws Exception
    {
        out.writeUTF(subject);
        out.writeUTF(body);
        // The flag tells the reader whether a drawing follows; without a drawing the data ends
        // after the text.
        out.writeBoolean(board != null);
        if (board != null)
        {
            board.writeTo(out);
        }
    }
}
