// Stand-in for the host's time values (not served).
package cattura.utils.time;

public final class Time {
  public static final class VO {
    private final Timestamp _timestamp;

    public VO(long millis) {
      _timestamp = new Timestamp(millis);
    }

    public Timestamp getTimestamp() {
      return _timestamp;
    }

    /** A span of time, in milliseconds. */
    public static final class Timestamp {
      private final long _millis;

      public Timestamp(long millis) {
        _millis = millis;
      }

      public long toMillis() {
        return _millis;
      }

      public long toSeconds() {
        return _millis / 1000;
      }

      public long toMinutes() {
        return _millis / 60000;
      }
    }
  }
}
