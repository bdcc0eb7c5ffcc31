// Stand-in for the host's media asset element (not served): a recording's type and length.
package com.cattura.share.processor.data_provider.elements;

import cattura.utils.time.Time;

import com.cattura.share.processor.data_provider.Element;

public class MediaAsset extends Element {
  private final String _mimeType;
  private final Time.VO _duration;

  public MediaAsset(String id, String mimeType, Time.VO duration) {
    super(id);
    _mimeType = mimeType;
    _duration = duration;
  }

  public String getMimeType() {
    return _mimeType;
  }

  public Time.VO getDuration() {
    return _duration;
  }
}
