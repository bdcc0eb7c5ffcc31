// Stand-in for the host's data store (not served): keys to JSON values, saved to a file when given one.
package cattura.agents.configuration.model.proxies;

import cattura.utils.parsing.JSON;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class DataStorageProxy {

  public static class Store {
    private final File _file;
    private final Map<String, JsonNode> _values = new TreeMap<>();

    public Store(File file) throws IOException {
      _file = file;
      if (file != null && file.exists()) _values.putAll(JSON.MAPPER.readValue(file, new TypeReference<Map<String, JsonNode>>() {}));
    }

    public synchronized Optional<Object> get(String key) {
      return Optional.ofNullable(_values.get(key));
    }

    public synchronized void set(String key, Object value) {
      _values.put(key, JSON.MAPPER.valueToTree(value));
      save();
    }

    public synchronized void remove(String key) {
      _values.remove(key);
      save();
    }

    /** In a pattern, "*" matches anything and every other character stands for itself. */
    public synchronized void removeSelected(String pattern) {
      _values.keySet().removeIf(toRegex(pattern).asPredicate());
      save();
    }

    public synchronized <T> List<T> select(String pattern, Class<T> type) {
      Pattern regex = toRegex(pattern);
      return _values.entrySet().stream().filter(e -> regex.matcher(e.getKey()).matches())
          .map(e -> JSON.MAPPER.convertValue(e.getValue(), type)).collect(Collectors.toList());
    }

    private static Pattern toRegex(String pattern) {
      String[] parts = pattern.split("\\*", -1);
      StringBuilder regex = new StringBuilder("^");
      for (int i = 0; i < parts.length; i++) regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
      return Pattern.compile(regex.append("$").toString());
    }

    private void save() {
      if (_file == null) return;
      try {
        JSON.MAPPER.writerWithDefaultPrettyPrinter().writeValue(_file, _values);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }
}
