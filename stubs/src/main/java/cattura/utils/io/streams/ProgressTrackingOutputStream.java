// Stand-in for the host's stream utility (not served): reports the bytes written so far.
package cattura.utils.io.streams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

public class ProgressTrackingOutputStream extends FilterOutputStream {
  private final Consumer<Long> _onProgress;
  private long _written;

  public ProgressTrackingOutputStream(OutputStream out, Consumer<Long> onProgress) {
    super(out);
    _onProgress = onProgress;
  }

  @Override
  public void write(int b) throws IOException {
    out.write(b);
    _onProgress.accept(++_written);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
    _written += len;
    _onProgress.accept(_written);
  }
}
