// Stand-in for the host's word (not served): text, times in milliseconds and flags.
package com.cattura.share.processor.data_provider.elements;

import lombok.Data;

@Data
public class Word {
  private String _text;
  private int _startMs;
  private int _spokenEndMs;
  private int _endMs;
  private float _confidence;
  private boolean _isTag;
  private boolean _isSpace;

  public void prependText(String text) {
    _text = text + _text;
  }
}
