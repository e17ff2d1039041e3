/*
 * Builds a queue entry with default flags from a record stream, keeping the chunk fields as one
 * byte array in payload and handing other fields to the parent.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PayloadReader extends QueueEntry
  implements Record, Sink
{
  public byte[] payload;
  private ByteArrayOutputStream buffer;

  private PayloadReader(PageView page)
  {
    super(page, 0);
  }

  public PayloadReader(PageView page, InputStream in) throws IOException {
    this(page);
    super.setFlags(QueueEntry.DEFAULT_FLAGS);
    // The buffer must exist before the record is read, because readField writes chunks into it.
    // After construction only the joined payload is kept.
    this.buffer = new ByteArrayOutputStream();
    IoUtil.readRecord(in, this);
    this.payload = IoUtil.toBytes(this.buffer);
    this.buffer = null;
  }
  // Fields 1 to 20 are payload chunks, concatenated in order
  public final void readField(byte index, byte[] bytes) throws IOException { if ((index >= 1) && (index <= 20))
      this.buffer.write(bytes);
    else
      super.readField(index, bytes);
  }
}
