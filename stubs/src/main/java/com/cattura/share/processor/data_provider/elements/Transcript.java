// Stand-in for the host's transcript (not served): monologues of sentences of words, with metadata.
package com.cattura.share.processor.data_provider.elements;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data @AllArgsConstructor @NoArgsConstructor
public class Transcript {
  private Metadata _metadata;
  private List<Monologue> _monologues;
  private List<Object> _annotations;

  @Data @AllArgsConstructor @NoArgsConstructor
  public static class Metadata {
    private int _numWords;
    private int _numErrs;
    private int _avgWordDurationMs;
  }
}
