// Stand-in for the host's monologue (not served): one speaker's sentences.
package com.cattura.share.processor.data_provider.elements;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data @AllArgsConstructor @NoArgsConstructor
public class Monologue {
  private String _speakerName;
  private List<Sentence> _sentences;
}
