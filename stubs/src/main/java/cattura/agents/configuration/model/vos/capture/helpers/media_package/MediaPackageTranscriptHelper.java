// Stand-in for the host's transcript helper (not served): the transcript is the package's transcript.json.
package cattura.agents.configuration.model.vos.capture.helpers.media_package;

import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.utils.parsing.JSON;

import com.cattura.share.processor.data_provider.elements.Transcript;

import java.io.File;
import java.util.Objects;
import java.util.function.Consumer;

public class MediaPackageTranscriptHelper {
  private final File _file;

  public MediaPackageTranscriptHelper(MediaPackage mediaPackage) {
    _file = new File(mediaPackage.getRoot().get(), "transcript.json");
  }

  public Result<Transcript> getTranscript() {
    try {
      return new Result<>(_file.exists() ? JSON.MAPPER.readValue(_file, Transcript.class) : null, null);
    } catch (Exception e) {
      return new Result<>(null, e);
    }
  }

  public Result<Transcript> saveTranscript(Transcript transcript) {
    try {
      JSON.MAPPER.writerWithDefaultPrettyPrinter().writeValue(_file, Objects.requireNonNull(transcript, "no transcript"));
      return new Result<>(transcript, null);
    } catch (Exception e) {
      return new Result<>(null, e);
    }
  }

  /** A value, none, or an error. */
  public static final class Result<T> {
    private final T _value;
    private final Throwable _error;

    Result(T value, Throwable error) {
      _value = value;
      _error = error;
    }

    public boolean hasValue() {
      return _value != null;
    }

    public void ifError(Consumer<Throwable> consumer) {
      if (_error != null) consumer.accept(_error);
    }
  }
}
