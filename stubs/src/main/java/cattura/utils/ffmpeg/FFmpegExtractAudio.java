// Stand-in for the host's ffmpeg utility (not served): hands on to the ffmpeg program.
package cattura.utils.ffmpeg;

import java.io.File;
import java.io.IOException;

public class FFmpegExtractAudio {
  private final File _source;

  public FFmpegExtractAudio(File source) {
    _source = source;
  }

  /** Writes the source's audio as AAC into the target (an .m4a file). */
  public void extractAudio(File target) throws IOException, InterruptedException {
    Process process = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", _source.getPath(), "-vn", "-c:a", "aac", target.getPath())
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    if (process.waitFor() != 0) throw new IOException("ffmpeg could not extract the audio of " + _source);
  }
}
