// Stand-in for the host's data provider element (not served).
package com.cattura.share.processor.data_provider;

public class Element {
  private final String _id;

  public Element(String id) {
    _id = id;
  }

  public String getID() {
    return _id;
  }
}
