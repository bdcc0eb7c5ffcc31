// Stand-in for the host's tuple utility (not served).
package cattura.utils.data_structures;

public final class Tuple {
  public static final class TwoTuple<A, B> {
    private final A _first;
    private final B _second;

    public TwoTuple(A first, B second) {
      _first = first;
      _second = second;
    }

    public A first() {
      return _first;
    }

    public B second() {
      return _second;
    }
  }
}
