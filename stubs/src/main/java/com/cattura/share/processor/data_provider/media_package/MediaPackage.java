// Stand-in for the host's shared media package types (not served): an output is an element and its file.
package com.cattura.share.processor.data_provider.media_package;

import com.cattura.share.processor.data_provider.Element;

import java.io.File;
import java.util.Optional;

public final class MediaPackage {
  public static class Output {
    private final Element _element;
    private final File _file;

    public Output(Element element, File file) {
      _element = element;
      _file = file;
    }

    public Element getElement() {
      return _element;
    }

    public Optional<File> getFile() {
      return Optional.ofNullable(_file);
    }
  }
}
