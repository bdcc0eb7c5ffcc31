// Stand-in for the host's settings (not served): keys to values, saved to a properties file when given one.
package cattura.utils.settings;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Optional;
import java.util.Properties;

public interface Settings {
  Optional<String> getString(String key);

  Optional<Boolean> getBoolean(String key);

  Optional<Integer> getInteger(String key);

  void set(String key, Object value);

  void unset(String key);

  class Default implements Settings {
    private final Properties _props = new Properties();
    private final File _file;

    public Default() {
      _file = null;
    }

    public Default(File file) throws IOException {
      _file = file;
      if (file.exists()) try (Reader in = new FileReader(file)) { _props.load(in); }
    }

    public synchronized Optional<String> getString(String key) {
      return Optional.ofNullable(_props.getProperty(key));
    }

    public Optional<Boolean> getBoolean(String key) {
      return getString(key).map(String::trim).map(Boolean::parseBoolean);
    }

    public Optional<Integer> getInteger(String key) {
      return getString(key).map(String::trim).map(Integer::parseInt);
    }

    public synchronized void set(String key, Object value) {
      _props.setProperty(key, String.valueOf(value));
      save();
    }

    public synchronized void unset(String key) {
      _props.remove(key);
      save();
    }

    private void save() {
      if (_file == null) return;
      try (Writer out = new FileWriter(_file)) {
        _props.store(out, null);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }
}
