// Stand-in for the host's media package proxy (not served): each folder under the packages folder is a media
// package, and its one recording (any file but *.json and tmp.m4a) is its primary output, timed by ffprobe.
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.utils.time.Time;

import com.cattura.share.processor.data_provider.elements.MediaAsset;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Map;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class MediaPackageProxy extends Proxy {
  public static final String NAME = MediaPackageProxy.class.getSimpleName();

  private static final Map<String, String> MIME_TYPES = Map.of("mp3", "audio/mpeg", "m4a", "audio/x-m4a", "aac", "audio/aac", "mp4", "video/mp4");

  private final File _packagesDir;

  public MediaPackageProxy(File packagesDir) {
    super(NAME);
    _packagesDir = packagesDir;
  }

  public MediaPackage getMediaPackage(String id) {
    File root = new File(_packagesDir, id);
    File[] recordings = root.listFiles(f -> f.isFile() && !f.getName().endsWith(".json") && !f.getName().equals("tmp.m4a"));
    if (recordings == null || recordings.length == 0) return MediaPackage.Option.INVALID;
    Arrays.sort(recordings);
    File recording = recordings[0];
    String extension = recording.getName().substring(recording.getName().lastIndexOf('.') + 1).toLowerCase();
    String mimeType = MIME_TYPES.getOrDefault(extension, URLConnection.guessContentTypeFromName(recording.getName()));
    MediaAsset asset = new MediaAsset("primary:" + recording.getName(), mimeType, new Time.VO(durationMs(recording)));
    return new MediaPackage(id, id, root, Map.of("primary", new com.cattura.share.processor.data_provider.media_package.MediaPackage.Output(asset, recording)));
  }

  private static long durationMs(File recording) {
    try {
      Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", recording.getPath()).start();
      String out = CharStreams.toString(new InputStreamReader(process.getInputStream())).trim();
      if (process.waitFor() != 0) throw new IOException("ffprobe could not read " + recording);
      return Math.round(Double.parseDouble(out) * 1000);
    } catch (IOException | InterruptedException | NumberFormatException e) {
      throw new RuntimeException(e);
    }
  }
}
