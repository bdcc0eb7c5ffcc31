// Stand-in for the host's JSON utility (not served): hands on to Jackson.
package cattura.utils.parsing;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public interface JSON {
  ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
      .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
      .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
      .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

  <T> Result<T> parse(String json, Class<T> type);

  Result<String> stringify(Object value);

  /** A value, or the error that kept it from being made. */
  class Result<T> {
    private final T _val;
    private final Exception _error;

    Result(T val, Exception error) {
      _val = val;
      _error = error;
    }

    public T getVal() {
      return _val;
    }

    public T getOrRethrow() {
      if (_error != null) throw new RuntimeException(_error);
      return _val;
    }
  }

  class Default implements JSON {
    public <T> Result<T> parse(String json, Class<T> type) {
      try {
        return new Result<>(MAPPER.readValue(json, type), null);
      } catch (Exception e) {
        return new Result<>(null, e);
      }
    }

    public Result<String> stringify(Object value) {
      try {
        return new Result<>(MAPPER.writeValueAsString(value), null);
      } catch (Exception e) {
        return new Result<>(null, e);
      }
    }
  }
}
