/*
 * Builds a character trie over a transcript's words so that typed prefixes can be looked up.
 * toTrie walks monologues, sentences and words in order and lowercases each word. It drops the
 * filler words in NON_SEARCHABLE, then descends one nested map per character, creating nodes as it
 * goes, and returns the root map together with the hint flag.
 */
package cattura.integration.stt.rev;

import com.cattura.share.processor.data_provider.elements.Transcript;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import lombok.Value;
import lombok.val;

public final class Autocomplete {

	public static final String NAME = Autocomplete.class.getSimpleName();
	public static final Logger LOGGER = Logger.getLogger(NAME);

	/**
	 * Only whole-token matches against the lowercased text are skipped, so a token that differs by
	 * even one character is still indexed.
	 */
	public static final String[] NON_SEARCHABLE = {
		"a", "an", "as", "at", "and", "or", "the",
		"it", "its", "it's", "this", "that", "to",
		"has", "of", "on", "are", "in", "with", "is", "..."
	};

	/**
	 * Character trie: each character of a word maps to the nested map of the following characters.
	 * If {@code isIncludeWordHint} is set, every node also keeps the words passing through it under the "word" key.
	 */
	@Value
	public static class Trie {
		public Map<String, Object> _chars;
		public boolean _isIncludeWordHint;
	}

	public static Trie toTrie(Transcript transcript, boolean isIncludeWordHint) {
		val res = new Trie(new HashMap<>(), isIncludeWordHint);

		for (val monologue : transcript.getMonologues()) {
			for (val sentence : monologue.getSentences()) {
				for (val word : sentence.getWords()) {
					Map<String, Object> pos = res.getChars();
					val text = word.getText().toLowerCase();
					if (Arrays.asList(NON_SEARCHABLE).indexOf(text) >= 0) continue;

					for (int i = 0; i < text.length(); ++i) {
						val c = Character.toString(text.charAt(i));

						if (pos.containsKey(c)) {
							pos = (Map<String, Object>) pos.get(c);
						} else {
							Map<String, Object> next = new HashMap<String, Object>();
							pos.put(c, next);
							pos = next;
						}

						// With hints on, each node along the path gets the word appended, repeats
						// included: indexing "cat" twice and "car" once leaves ["cat","cat","car"]
						// under c and under a, and ["cat","cat"] under t. Child keys are single
						// characters, so the key "word" never collides with one.
						if (isIncludeWordHint) {
							if (!pos.containsKey("word")) {
								pos.put("word", new ArrayList<String>());
							}

							List<String> words = (List<String>) pos.get("word");
							words.add(text);
						}
					}
				}
			}
		}

		return res;
	}
}
