// Stand-in for the host's media package (not served): a folder and its outputs.
package cattura.agents.configuration.model.vos.capture;

import java.io.File;
import java.util.Map;
import java.util.Optional;

public class MediaPackage {
  private final String _id;
  private final String _title;
  private final File _root;
  private final Map<String, com.cattura.share.processor.data_provider.media_package.MediaPackage.Output> _outputs;

  public MediaPackage(String id, String title, File root, Map<String, com.cattura.share.processor.data_provider.media_package.MediaPackage.Output> outputs) {
    _id = id;
    _title = title;
    _root = root;
    _outputs = outputs;
  }

  public String getID() {
    return _id;
  }

  public String getTitle() {
    return _title;
  }

  public Optional<File> getRoot() {
    return Optional.ofNullable(_root);
  }

  public Map<String, com.cattura.share.processor.data_provider.media_package.MediaPackage.Output> getOutputs() {
    return _outputs;
  }

  @Override
  public String toString() {
    return "MediaPackage[" + _id + "]";
  }

  public static final class Option {
    /** Answered for an id that names no media package. */
    public static final MediaPackage INVALID = new MediaPackage(null, null, null, Map.of());
  }
}
