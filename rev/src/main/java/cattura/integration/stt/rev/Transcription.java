/*
 * Converts a JSON speech-to-text transcript, made of monologues of timed elements, into a
 * Transcript of monologues, sentences and words, and can flatten a Transcript back into a word
 * list. parseRevTranscription makes three passes over the parsed maps and edits them in place. The
 * first pass drops spaces, folds punctuation, "$" and hyphen fragments into the previous element,
 * and clears zero-length timings. The second fills missing timestamps by spreading time evenly,
 * using findNextStartTimestamp to look ahead; the third builds Word objects and sets each word's
 * end from the next word's start. Between passes, timestamps stay HH:mm:ss,SSS strings, converted
 * by timeStrToMs and msToTimeStr.
 */
package cattura.integration.stt.rev;

import cattura.utils.data_structures.Tuple;
import cattura.utils.parsing.JSON;

import com.cattura.share.processor.data_provider.elements.Monologue;
import com.cattura.share.processor.data_provider.elements.Sentence;
import com.cattura.share.processor.data_provider.elements.Transcript;
import com.cattura.share.processor.data_provider.elements.Word;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Holds only static methods and constants, so calls share no instance state; the logger is the
 * only shared object.
 */
public final class Transcription {

    // ----------------------------------------------------
    // Constants
    // ----------------------------------------------------

    public static final String NAME = Transcription.class.getSimpleName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Lower bound on the per-word step given to trailing untimed words that run to the end of the
     * audio, so a long tail of words cannot get near-zero durations.
     */
    private static final int MIN_END_WORD_DURATION_MS = 50;
    /**
     * Fixed per-word step for trailing untimed words when the last timestamp seen is not before
     * the audio duration, leaving no span to divide.
     */
    private static final int DEFAULT_WORD_DURATION_MS = 150;

    // ----------------------------------------------------
    // Variables & Methods
    // ----------------------------------------------------

    public static List<Word> toWords(Transcript transcript, boolean isIncludeSpaces) {
        // Walks monologues and sentences in order and adds the source Word objects as they are.
        // With isIncludeSpaces, a space Word goes between consecutive words of one sentence but
        // never before a sentence's first word, so sentence boundaries get no separator.
        List<Word> words = new ArrayList<>();
        for (Monologue monologue : transcript.getMonologues()) {
            for (Sentence sentence : monologue.getSentences()) {
                for (int i = 0; i < sentence.getWords().size(); ++i) {
                    if (isIncludeSpaces && i > 0) {
                        Word word = new Word();
                        word.setSpace(true);
                        word.setText(" ");
                        words.add(word);
                    }
                    words.add(sentence.getWords().get(i));
                }
            }
        }

        return words;
    }

    /**
     * returns the number of words before the first element whose timestamp is after prevMs + toleranceMs,
     * and that element (null if none)
     */
    private static Tuple.TwoTuple<Integer, Map<String, Object>> findNextStartTimestamp(List<Map<String, Object>> monologues, int prevMs, int toleranceMs, int monologueIndex, int elemIndex) {
        // An element counts as the next timed one only if its start or its end lies more than
        // toleranceMs past prevMs.
        int minMs = prevMs + toleranceMs;
        int numWords = 0;

        for (int i = monologueIndex; i < monologues.size(); ++i) {
            Map<String, Object> monologue = monologues.get(i);
            List<Map<String, Object>> elems = (List<Map<String, Object>>) monologue.get("elements");

            for (int j = elemIndex; j < elems.size(); j++) {
                Map<String, Object> elem = elems.get(j);

                // Start is tested before end, so an element whose start is within tolerance but
                // whose end is past it is still returned.
                if (elem.get("timestamp") != null) {
                    int startMs = timeStrToMs((String) elem.get("timestamp"));
                    if (startMs > minMs) {
                        return new Tuple.TwoTuple<>(numWords, elem);
                    }
                }

                if (elem.get("end_timestamp") != null) {
                    int endMs = timeStrToMs((String) elem.get("end_timestamp"));
                    if (endMs > minMs) {
                        return new Tuple.TwoTuple<>(numWords, elem);
                    }
                }
                // Only skipped elements are counted, so the returned number excludes the returned
                // element itself.
                ++numWords;
            }

            // Later monologues are scanned from their first element.
            elemIndex = 0;
        }

        // Reaching the end returns the count of every element from the starting position onward,
        // with a null element.
        return new Tuple.TwoTuple<>(numWords, null);
    }

    /**
     * True only when both timestamps are present and equal as strings, which marks an element of
     * zero duration; an element missing either one is not treated as zero.
     */
    private static boolean isZeroTimestamp(Map<String, Object> elem) {
        Object start = elem.get("timestamp");
        Object end = elem.get("end_timestamp");
        return start != null && end != null && start.equals(end);
    }

    /**
     * Parse a REV json transcript into cattura format
     */
    public static Transcript parseRevTranscription(String jsonStr, int durationMs) {
        JSON jsonLib = new JSON.Default();
        Map<String, Object> json = jsonLib.parse(jsonStr, Map.class).getOrRethrow();
        // The top level must be an object with a "monologues" list; each monologue carries
        // "elements" and "speaker_name", and each element carries "value", "type", "timestamp" and
        // "end_timestamp".
        List<Map<String, Object>> srcMonologues = (List<Map<String, Object>>) json.get("monologues");

        // ----------------------------------------------------
        // Phase 0: Check for and handle special 0 timestamp scenarios
        // ----------------------------------------------------

        List<Map<String, Object>> filteredMonologues = new ArrayList<>();
        // These counters stay zero through the first two phases and are filled while building
        // words; numWords being zero also marks that no timed text word has been seen yet.
        int numWords = 0, wordDurMs = 0, numErrs = 0;

        // prevElem is the last kept element across all monologues, so punctuation that opens a
        // monologue is merged into the previous monologue's last element.
        Map<String, Object> prevElem = null;
        // Updated only in the keep branch, from the kept element's end or else its start, and read
        // again in Phase 1 when untimed words run to the end of the audio.
        String prevTimestamp = null; // prev timestamp to check for duplicates

        for (int i = 0; i < srcMonologues.size(); i++) {
            boolean isLastMono = i == (srcMonologues.size() - 1);
            Map<String, Object> srcMonologue = srcMonologues.get(i);
            List<Map<String, Object>> elemsJSON = (List<Map<String, Object>>) srcMonologue.get("elements");
            List<Map<String, Object>> elems = new ArrayList<>();

            for (int j = 0; j < elemsJSON.size(); j++) {
                Map<String, Object> elem = elemsJSON.get(j);
                String text = (String) elem.get("value");
                boolean isFstElem = j == 0;
                boolean isLastElem = j == (elemsJSON.size() - 1);
                boolean isSpace = " ".equals(text);

                // Elements whose value is exactly one space are dropped and never reach the
                // output.
                if (isSpace) continue;

                if (prevElem == null) {
                    // the first element is kept and starts at 0
                    prevElem = elem;
                    elems.add(elem);
                    // Forcing the first element to start at zero gives the later phases a timed
                    // anchor; its end timestamp is left as received.
                    prevElem.put("timestamp", msToTimeStr(0));
                } else {
                    // A zero-length element loses its end, and also its start when that start
                    // repeats the last timestamp seen. For example, start and end both
                    // 00:00:05,000 after a word ending at 00:00:05,000 leave the element untimed,
                    // so Phase 1 spreads time over it.
                    if (isZeroTimestamp(elem)) {
                        if (prevTimestamp != null && prevTimestamp.equals(elem.get("timestamp"))) {
                            elem.put("timestamp", null);
                        }
                        elem.put("end_timestamp", null);
                    }

                    // ----------------------------------------------------
                    // Element has no timestamps
                    // ----------------------------------------------------

                    boolean isZeroTimestamps = elem.get("timestamp") == null && elem.get("end_timestamp") == null;

                    String trimmedText = text.trim();
                    String prevText = (String) prevElem.get("value");
                    String prevTrimmedText = prevText.trim();

                    // Only a single ".", ",", "?" or "!" counts as punctuation; "..." does not
                    // match.
                    boolean isPunctuation = Pattern.compile("^[,.?!]$").matcher(trimmedText).find();
                    boolean isPrevDollar = prevText.equals("$");
                    boolean hasAlphaNumeric = Pattern.compile("[a-zA-Z0-9]").matcher(prevTrimmedText).find();
                    // A trailing hyphen joins the next element only within one monologue, because
                    // the first element of a monologue is excluded.
                    boolean isPrevHyphen = prevTrimmedText.endsWith("-") && !isFstElem;
                    if (isPunctuation || isPrevDollar || (hasAlphaNumeric && isPrevHyphen)) {
                        // ----------------------------------------------------
                        // Merge punctuation, a split-off "$" and hyphenated words into the previous element
                        // (For ex: "remove ." => "remove.", ["$" "1000"] => "$1000", "Dr-")
                        // ----------------------------------------------------

                        String mergedText = prevTrimmedText + trimmedText;
                        prevElem.put("value", mergedText);

                        // The merged element keeps its own start when it has one and takes the
                        // fragment's end, so "remove" at 1000–1300 ms plus "." ending at 1400 ms
                        // ends at 1400 ms.
                        if (prevElem.get("timestamp") == null) {
                            String startTsStr = (String) elem.get("timestamp");
                            if (startTsStr != null) {
                                prevElem.put("timestamp", startTsStr);
                            }
                        }

                        String spokenEndTsStr = (String) elem.get("end_timestamp");
                        if (spokenEndTsStr != null) {
                            prevElem.put("end_timestamp", spokenEndTsStr);
                        }

                    } else if (isZeroTimestamps && isLastMono && isLastElem) {
                        // ----------------------------------------------------
                        // Last element of the transcript has no timestamps:
                        // append it to the previous element
                        // ----------------------------------------------------

                        String mergedText = prevTrimmedText + " " + trimmedText;
                        // Only an untimed final element of the whole transcript is appended with a
                        // space; an untimed element anywhere else is kept and timed in Phase 1.
                        prevElem.put("value", mergedText);

                    } else {
                        // ----------------------------------------------------
                        // Keep the element and track the last timestamp seen,
                        // used when processing the zero timestamp edge case
                        // ----------------------------------------------------
                        elems.add(elem);
                        // Only kept elements become prevElem, so a later merge always targets an
                        // element that sits in an output list.
                        prevElem = elem;

                        // End is preferred over start, so the duplicate check above compares
                        // against the latest known time of the last kept element.
                        if (prevElem.get("end_timestamp") != null) {
                            prevTimestamp = (String) prevElem.get("end_timestamp");
                        } else if (prevElem.get("timestamp") != null) {
                            prevTimestamp = (String) prevElem.get("timestamp");
                        }
                    }
                }
            }

            // Monologues left with no kept elements are dropped, so each monologue passed on has
            // at least one element.
            if (!elems.isEmpty()) {
                srcMonologue.put("elements", elems);
                filteredMonologues.add(srcMonologue);
            }
        }

        // ----------------------------------------------------
        // Phase 1: Check for and handle missing timestamps
        // ----------------------------------------------------

        prevElem = null;
        // incrementMs carries across elements and monologues: while positive, each following
        // element without a start is chained to the previous end plus this step.
        int incrementMs = 0;

        for (int i = 0; i < filteredMonologues.size(); i++) {
            Map<String, Object> monologue = filteredMonologues.get(i);
            List<Map<String, Object>> elems = (List<Map<String, Object>>) monologue.get("elements");

            for (int j = 0; j < elems.size(); j++) {
                Map<String, Object> elem = elems.get(j);
                boolean isFstElem = j == 0;
                boolean isLastElem = j == (elems.size() - 1);

                // The first element is only recorded here; Phase 0 already gave it start zero.
                if (prevElem == null) {
                    // ----------------------------------------------------
                    // If prevElem hasn't been initialized, then that's the first thing to do
                    // ----------------------------------------------------
                    prevElem = elem;
                } else {

                    boolean hasStartMs = elem.get("timestamp") != null;
                    boolean hasEndMs = elem.get("end_timestamp") != null;
                    String startMsStr = null, endMsStr = null;
                    int startMs = -1, endMs = -1;

                    if (hasStartMs) {
                        startMsStr = (String) elem.get("timestamp");
                        startMs = timeStrToMs(startMsStr);
                    }

                    if (hasEndMs) {
                        endMsStr = (String) elem.get("end_timestamp");
                        endMs = timeStrToMs(endMsStr);
                    }

                    if (incrementMs > 0) {
                        // ----------------------------------------------------
                        // An earlier iteration computed an increment for words missing timestamps;
                        // apply it until a word with a start timestamp is reached
                        // ----------------------------------------------------
                        if (!hasStartMs) {
                            // The start comes from the previous element's end, which this pass has
                            // already filled, so the chain stays contiguous; any end this element
                            // had is overwritten.
                            elem.put("timestamp", prevElem.get("end_timestamp"));
                            elem.put("end_timestamp",
                                    msToTimeStr(timeStrToMs((String) elem.get("timestamp")) + incrementMs));
                            prevElem = elem;
                            continue; // skip to next iteration
                        }

                        // A start timestamp ends the chain, and the element is then handled as a
                        // fresh case below.
                        incrementMs = 0;
                    }

                    if (!hasEndMs) {
                        // ----------------------------------------------------
                        // Missing end timestamp: spread the time until the next timestamped
                        // element (or the end of the audio) across the words missing timestamps
                        // ----------------------------------------------------

                        if (!hasStartMs) {
                            // Without a start, the element begins at the previous element's end.
                            elem.put("timestamp", prevElem.get("end_timestamp"));
                            startMsStr = (String) elem.get("timestamp");
                            startMs = timeStrToMs(startMsStr);
                        }

                        // ----------------------------------------------------
                        // Records how much extra time and how many words are remaining
                        // in the event that timestamp is missing in the middle
                        // ----------------------------------------------------

                        Tuple.TwoTuple<Integer, Map<String, Object>> nextElemTuple =
                                findNextStartTimestamp(filteredMonologues, startMs, 100, i, j);

                        // The count includes this element, since its start is never more than 100
                        // ms past itself and it has no end, so the divisions below never divide by
                        // zero.
                        int numWordsMissingTimestamps = nextElemTuple.first();
                        Map<String, Object> nextElem = nextElemTuple.second();

                        boolean hasReachedEnd = nextElem == null;
                        if (hasReachedEnd) {
                            // At the end of the transcript the span runs from the last timestamp
                            // kept in Phase 0 to durationMs. For example, a last timestamp of 8000
                            // ms, a duration of 10000 ms and 4 words give 500 ms each, while 2000
                            // ms over 50 words gives 40 ms, raised to 50.
                            boolean hasPrevTimestamp = prevTimestamp != null;
                            int prevMs = hasPrevTimestamp ? timeStrToMs(prevTimestamp) : -1;
                            boolean isDurationGTPrev = prevMs < durationMs;
                            if (isDurationGTPrev) {
                                int diffMs = durationMs - prevMs;
                                incrementMs = Math.max(diffMs / numWordsMissingTimestamps, MIN_END_WORD_DURATION_MS);
                            } else {
                                // When the last timestamp is not before durationMs there is no
                                // span to divide, so the fixed step is used.
                                incrementMs = DEFAULT_WORD_DURATION_MS;
                            }
                        } else {
                            // ----------------------------------------------------
                            // Spread the time until the next timestamped element across the missing words
                            // ----------------------------------------------------

                            Object nextElemTimestamp = nextElem.get("timestamp") == null ? nextElem.get("end_timestamp") : nextElem.get("timestamp");
                            // A start of 1000 ms, a next timestamp of 1600 ms and 3 words give a
                            // 200 ms step: this element takes 1000–1200 ms and the chained words
                            // take 1200–1400 and 1400–1600. Integer division can leave a small gap
                            // before the next element, and a span shorter than the word count
                            // gives a zero step, so no chain starts.
                            int diffMs = timeStrToMs((String) nextElemTimestamp) - startMs;
                            incrementMs = diffMs / numWordsMissingTimestamps;
                        }

                        // Only this element's end is set here; the following untimed elements get
                        // theirs through the incrementMs branch above.
                        elem.put("end_timestamp", msToTimeStr(startMs + incrementMs));
                    }

                    prevElem = elem;
                }
            }
        }

        // ----------------------------------------------------
        // Phase 2: Build transcript
        // ----------------------------------------------------

        Word prevWord = null;
        String prevText = "";
        List<Monologue> monologues = new ArrayList<>();

        for (Map<String, Object> srcMonologue : filteredMonologues) {
            String speakerName = (String) srcMonologue.get("speaker_name");
            List<Map<String, Object>> elems = (List<Map<String, Object>>) srcMonologue.get("elements");
            int numElems = elems.size();
            List<Sentence> sentences = new ArrayList<>();
            List<Word> words = new ArrayList<>();

            boolean hasOneWord = numElems == 1;
            for (int i = 0; i < numElems; i++) {
                boolean isFstWord = i == 0;
                boolean isLastWord = i == (numElems - 1);
                boolean hasPrevWord = prevWord != null;

                Map<String, Object> elem = elems.get(i);
                // Elements whose type is not "text" become tagged words.
                String type = (String) elem.get("type");
                String text = (String) elem.get("value");
                String tsStr = (String) elem.get("timestamp");
                String spokenEndTsStr = (String) elem.get("end_timestamp");

                boolean hasStartTs = tsStr != null;
                boolean hasSpokenEndTs = spokenEndTsStr != null;
                boolean isMergeWord = !hasOneWord && !hasStartTs && !hasSpokenEndTs;
                boolean isText = "text".equals(type);

                Word word = new Word();
                word.setTag(!isText);
                word.setText(text);
                word.setConfidence(1.0f);

                if (!prevText.isEmpty()) {
                    // ----------------------------------------------------
                    // prepend text carried over from the previous element
                    // ----------------------------------------------------
                    word.prependText(prevText);
                    prevText = ""; // wipe the previous words since it is written into current word
                }

                // numWords counts only timed text words, so each word before the first such word,
                // tags and untimed words included, starts at 0.
                if (numWords == 0) {
                    // ----------------------------------------------------
                    // if first word, then set to the earliest possible timestamp
                    // ----------------------------------------------------
                    word.setStartMs(0);
                } else if (hasStartTs) {
                    // ----------------------------------------------------
                    // Use the start timestamp from the transcript
                    // ----------------------------------------------------
                    word.setStartMs(timeStrToMs(tsStr));
                } else if (hasPrevWord) {
                    // ----------------------------------------------------
                    // No start timestamp: start where the previous word's spoken part (or the word) ended
                    // ----------------------------------------------------
                    int prevSpokenEndTs = prevWord.getSpokenEndMs();
                    int prevEndTs = prevWord.getEndMs();
                    word.setStartMs(prevSpokenEndTs > 0 ? prevSpokenEndTs : prevEndTs);
                } else {
                    LOGGER.warning("Can't set startMs b/c none in transcript and doesn't have previous word");
                }

                if (hasSpokenEndTs) {
                    word.setSpokenEndMs(timeStrToMs(spokenEndTsStr));
                }

                // ----------------------------------------------------
                // Count timed text words; everything else counts as an error
                // ----------------------------------------------------
                if (isText && hasSpokenEndTs) {
                    // Duration uses the spoken end, so a start of 1200 ms and a spoken end of 1500
                    // ms add 300 ms; tags and words without an end count as errors.
                    numWords++;
                    wordDurMs += (word.getSpokenEndMs() - word.getStartMs());
                } else {
                    numErrs++;
                }

                // The previous word's end is settled only once this word is known, and this
                // reaches across monologues because prevWord is never reset.
                if (hasPrevWord) {
                    // ----------------------------------------------------
                    // Previous word ends where this one starts, or at its own spoken end
                    // when this word has no start timestamp
                    // ----------------------------------------------------
                    int endMs = hasStartTs ? word.getStartMs() : prevWord.getSpokenEndMs();

                    prevWord.setEndMs(endMs);
                    // A previous word with no positive spoken end takes the computed end as its
                    // spoken end as well.
                    if (prevWord.getSpokenEndMs() <= 0) prevWord.setSpokenEndMs(endMs);
                }

                prevWord = word;
                words.add(word);

                // A word ending in ".", "?" or "!" closes a sentence, except text that is exactly
                // "..."; punctuation merged in Phase 0, as in "remove.", is what usually triggers
                // this.
                boolean isSentenceEnd = !"...".equals(text)
                        && (text.endsWith(".") || text.endsWith("?") || text.endsWith("!"));

                if (isSentenceEnd) {
                    // A new list is started instead of clearing the old one, so the list handed to
                    // the Sentence is not changed afterward.
                    sentences.add(new Sentence(words));
                    words = new ArrayList<>();
                }
            }

            // Words after the last sentence end still form a final sentence of the monologue.
            if (!words.isEmpty()) {
                sentences.add(new Sentence(words));
            }

            if (!sentences.isEmpty()) {
                monologues.add(new Monologue(speakerName, sentences));
            }
        }

        // Integer average over timed text words only; 1000 ms over 3 words gives 333, and zero
        // words give 0.
        int avgWordDurationMs = numWords > 0 ? (wordDurMs / numWords) : 0;
        Transcript.Metadata metadata = new Transcript.Metadata(numWords, numErrs, avgWordDurationMs);
        // Only the last word has no following word to set its end, so it runs to durationMs, or to
        // its spoken end if that is later.
        if (prevWord != null) {
            // ----------------------------------------------------
            // Use spokenEndTs initially if it exists (non-zero)
            // but if the timestamp given by the duration is
            // greater, then use that
            // ----------------------------------------------------

            prevWord.setEndMs(Math.max(prevWord.getSpokenEndMs(), durationMs));
        }
        return new Transcript(metadata, monologues, new ArrayList<>());
    }

    // Convert HH:mm:ss,SSS to ms
    private static int timeStrToMs(String timeStr) {
        // Expects four numeric fields separated by ':' and ','; "01:02:03,456" gives 3600000 +
        // 120000 + 3000 + 456 = 3723456.
        String[] times = timeStr.split("[:,]"); // split into hour,min,sec,ms
        return (Integer.parseInt(times[0]) * 3600 * 1000) +
                (Integer.parseInt(times[1]) * 60 * 1000) +
                (Integer.parseInt(times[2]) * 1000) + Integer.parseInt(times[3]);
    }

    /**
     * Converts time from milliseconds to HH:mm:ss,SSS
     */
    private static String msToTimeStr(int ms) {
        // Peels off hours, minutes and seconds in turn: 3723456 gives 1 h, 2 min, 3 s and 456 ms,
        // formatted as "01:02:03,456", the inverse of timeStrToMs; hours above 99 print with more
        // digits.
        int hr = ms / (3600 * 1000);
        ms -= hr * 3600 * 1000;
        int min = ms / (60 * 1000);
        ms -= min * 60 * 1000;
        int sec = ms / 1000;
        ms -= sec * 1000;
        return String.format("%02d:%02d:%02d,%03d", hr, min, sec, ms);
    }
}
