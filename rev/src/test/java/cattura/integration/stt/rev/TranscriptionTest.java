/*
 * Checks Transcription.parseRevTranscription, Transcription.toWords and Autocomplete.toTrie on Rev
 * transcript JSON built by hand with elem and monologue. The shared TRANSCRIPT mixes timed and
 * untimed words, punctuation, space elements, a tag and tokens split in two, so one parse covers
 * sentence splitting, merging of tokens, filling in of times, metadata and the autocomplete trie.
 */
package cattura.integration.stt.rev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cattura.share.processor.data_provider.elements.Monologue;
import com.cattura.share.processor.data_provider.elements.Sentence;
import com.cattura.share.processor.data_provider.elements.Transcript;
import com.cattura.share.processor.data_provider.elements.Word;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TranscriptionTest {

  static String elem(String type, String value, String start, String end) {
    // A null start leaves out both time fields; start and end are appended to "00:00:", so
    // "01,500" becomes 00:00:01,500, that is 1500 ms.
    return "{\"type\":\"" + type + "\",\"value\":\"" + value + "\""
        + (start == null ? "" : ",\"timestamp\":\"00:00:" + start + "\",\"end_timestamp\":\"00:00:" + end + "\"") + "}";
  }

  static String monologue(String speaker, String... elems) {
    return "{\"speaker_name\":\"" + speaker + "\",\"elements\":[" + String.join(",", elems) + "]}";
  }

  /**
   * An untimed punctuation element holding one space.
   */
  static final String SPACE = elem("punct", " ", null, null);

  /** Alice: "Hello world. It costs $ 5 well- known." Bob: "[laughter] yes indeed! bye" */
  static final String TRANSCRIPT = "{\"monologues\":[" + monologue("Alice",
      elem("text", "Hello", "00,500", "01,000"), SPACE, elem("text", "world", "01,000", "01,500"), elem("punct", ".", null, null), SPACE,
      elem("text", "It", "02,000", "02,200"), SPACE, elem("text", "costs", "02,200", "02,600"), SPACE,
      elem("text", "$", "02,700", "02,800"), elem("text", "5", "02,800", "03,000"), SPACE,
      elem("text", "well-", "03,000", "03,300"), elem("text", "known", "03,300", "03,600"), elem("punct", ".", null, null))
      + "," + monologue("Bob",
      elem("tag", "[laughter]", "04,000", "04,500"), SPACE, elem("text", "yes", null, null), SPACE,
      elem("text", "indeed", "05,000", "05,400"), elem("punct", "!", null, null), SPACE, elem("text", "bye", null, null))
      + "]}";

  static List<String> texts(Sentence sentence) {
    return sentence.getWords().stream().map(Word::getText).collect(Collectors.toList());
  }

  @Test
  void firstElementIsKept() {
    String json = "{\"monologues\":[" + monologue("A", elem("text", "Hello", "00,100", "00,400"), SPACE,
        elem("text", "world", "00,500", "00,900"), elem("punct", ".", null, null)) + "]}";
    Transcript transcript = Transcription.parseRevTranscription(json, 1000);
    assertEquals(1, transcript.getMonologues().size());
    // The first element of the first monologue must come out as the first word, and the trailing
    // "." is joined to "world".
    assertEquals(List.of("Hello", "world."), texts(transcript.getMonologues().get(0).getSentences().get(0)));
  }

  @Test
  void parsesSpeakersMergesAndFillsTimes() {
    Transcript transcript = Transcription.parseRevTranscription(TRANSCRIPT, 8000);
    List<Monologue> monologues = transcript.getMonologues();
    assertEquals(List.of("Alice", "Bob"), monologues.stream().map(Monologue::getSpeakerName).collect(Collectors.toList()));

    List<Sentence> alice = monologues.get(0).getSentences();
    assertEquals(List.of("Hello", "world."), texts(alice.get(0)));
    // "$" and "5" merge into "$5", and "well-" and "known" merge into "well-known."; the "." after
    // "world" ends the first sentence.
    assertEquals(List.of("It", "costs", "$5", "well-known."), texts(alice.get(1)));
    List<Sentence> bob = monologues.get(1).getSentences();
    assertEquals(1, bob.size());
    // Bob's "!" does not start a new sentence here; "bye" is joined onto "indeed!" with a space.
    assertEquals(List.of("[laughter]", "yes", "indeed! bye"), texts(bob.get(0)));

    Word hello = alice.get(0).getWords().get(0);
    // Hello's timestamp says 500 ms, but the first word starts at 0.
    assertEquals(List.of(0, 1000, 1000), List.of(hello.getStartMs(), hello.getSpokenEndMs(), hello.getEndMs()));
    Word dollars = alice.get(1).getWords().get(2);
    // The merged "$5" takes its start, 2700, from "$" and its spoken end, 3000, from "5".
    assertEquals(List.of(2700, 3000, 3000), List.of(dollars.getStartMs(), dollars.getSpokenEndMs(), dollars.getEndMs()));
    Word costs = alice.get(1).getWords().get(1);
    // costs is spoken until 2600, but its end is stretched to 2700, where "$5" starts.
    assertEquals(2700, costs.getEndMs(), "a word ends where the next one starts");

    Word laughter = bob.get(0).getWords().get(0);
    assertTrue(laughter.isTag());
    Word yes = bob.get(0).getWords().get(1);
    assertFalse(yes.isTag());
    // yes has no times, so it runs from the end of [laughter] at 4500 to the start of indeed at
    // 5000.
    assertEquals(List.of(4500, 5000, 5000), List.of(yes.getStartMs(), yes.getSpokenEndMs(), yes.getEndMs()), "an untimed word fills the gap");
    Word last = bob.get(0).getWords().get(2);
    // The last word ends at 8000, the audio length passed to the parser, not at its spoken end of
    // 5400.
    assertEquals(List.of(5000, 5400, 8000), List.of(last.getStartMs(), last.getSpokenEndMs(), last.getEndMs()), "the last word ends with the audio");

    Transcript.Metadata metadata = transcript.getMetadata();
    assertEquals(8, metadata.getNumWords());
    assertEquals(1, metadata.getNumErrs());
    assertEquals(3900 / 8, metadata.getAvgWordDurationMs());
  }

  @Test
  void toWordsPutsSpacesBetweenWordsOfASentence() {
    Transcript transcript = Transcription.parseRevTranscription(TRANSCRIPT, 8000);
    // Nine words; with spaces added there are 6 more, 1 + 3 + 2 for sentences of 2, 4 and 3 words,
    // and none where a sentence ends, as in "world.|It".
    assertEquals(9, Transcription.toWords(transcript, false).size());
    List<Word> words = Transcription.toWords(transcript, true);
    assertEquals("Hello| |world.|It| |costs| |$5| |well-known.|[laughter]| |yes| |indeed! bye",
        words.stream().map(Word::getText).collect(Collectors.joining("|")));
    assertTrue(words.get(1).isSpace());
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> node(Autocomplete.Trie trie, String path) {
    // Walks the trie one character per level, where keys are one-character strings; it returns
    // null as soon as a character is missing, and an empty map marks the end of a word with
    // nothing deeper.
    Map<String, Object> pos = trie.getChars();
    for (char c : path.toCharArray()) pos = pos == null ? null : (Map<String, Object>) pos.get(String.valueOf(c));
    return pos;
  }

  @Test
  void trieSkipsStopWordsAndKeepsHints() {
    Transcript transcript = Transcription.parseRevTranscription(TRANSCRIPT, 8000);
    Autocomplete.Trie plain = Autocomplete.toTrie(transcript, false);
    // Paths keep punctuation, so the full word "well-known." ends at an empty map.
    assertTrue(node(plain, "well-known.").isEmpty());
    assertTrue(node(plain, "$5").isEmpty());
    assertEquals(null, node(plain, "it"), "stop words are skipped");
    // The top level holds the first letters of the nine words without "it"; "world." and
    // "well-known." share the key w.
    assertEquals(Set.of("h", "w", "c", "$", "[", "y", "i"), plain.getChars().keySet());

    Autocomplete.Trie hinted = Autocomplete.toTrie(transcript, true);
    // With hints, a node lists the full words under its prefix in transcript order, and the words
    // are stored in lower case.
    assertEquals(List.of("world.", "well-known."), node(hinted, "w").get("word"));
    assertEquals(List.of("hello"), node(hinted, "hello").get("word"));
    assertEquals(null, node(hinted, "it"));
  }
}
