/*
 * Calls RevAPI directly against a RevServer in a static temporary folder, covering uploads,
 * transcript and caption attachments built from text files, listing and filtering orders,
 * cancelling and key errors. The server, client and folder are shared by all tests, so orders pile
 * up between tests and each test uses client refs of its own.
 */
package cattura.integration.stt.rev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.utils.parsing.JSON;

import com.cattura.share.processor.data_provider.elements.Transcript;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.RevServer;

class RevAPITest {
  @TempDir static File dir;
  static RevServer server;
  static RevAPI rev;
  static File media;

  @BeforeAll
  static void start() throws Exception {
    server = new RevServer(0, "client", "user", dir);
    // RevAPI takes Rev's address from rev.url, which is set here before the client is created on
    // the next line.
    System.setProperty("rev.url", "http://localhost:" + server.getPort());
    rev = new RevAPI("client", "user", false);
    media = new File(dir, "talk.mp3");
    // The file is 4096 zero bytes; the tests only upload it and pass the 4 s duration themselves.
    Files.write(media.toPath(), new byte[4096]);
  }

  @AfterAll
  static void stop() {
    server.stop();
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> attachment(String clientRef) {
    String orderNum = (String) rev.getOrderForClientRef(clientRef).get(0).get("order_number");
    Map<String, Object> order = new JSON.Default().parse(rev.getOrderForOrderNumber(orderNum).getBody(), Map.class).getOrRethrow();
    return ((List<Map<String, Object>>) order.get("attachments")).get(0);
  }

  @Test
  void uploadsDirectAndMultipart() throws Exception {
    // A one-element array lets the lambda keep the last progress value; with true as the first
    // argument, the reported progress must end at 1.0.
    double[] last = {0};
    assertTrue(rev.upload(true, media, RevAPI.CONTENT_TYPE.AUDIO.MP3, p -> last[0] = p.getProgress()).startsWith("urn:rev:inputmedia:"));
    assertEquals(1.0, last[0]);
    assertTrue(rev.upload(false, media, RevAPI.CONTENT_TYPE.AUDIO.MP3, p -> { }).startsWith("urn:rev:inputmedia:"));
  }

  @Test
  void transcriptAndCaptionsComeFromTheText() throws Exception {
    String uri = rev.upload(true, media, RevAPI.CONTENT_TYPE.AUDIO.MP3, p -> { });
    rev.placeTranscriptionOrder(uri, 4, "words", true, false, false);
    rev.placeCaptionOrder(uri, 4, "captions", List.of(RevAPI.CAPTION.SUB_RIP.FORMAT));
    // Writing <clientRef>.txt completes that ref's order; the text before a colon is the speaker
    // name.
    Files.writeString(new File(dir, "words.txt").toPath(), "Ann: Good morning, all.\n");
    Files.writeString(new File(dir, "captions.txt").toPath(), "Ann: One two.\nBo: Three four!\n");

    Map<String, Object> transcriptMeta = attachment("words");
    assertEquals("transcript", transcriptMeta.get("kind"));
    Transcript transcript = Transcription.parseRevTranscription(rev.getTranscriptionAttachment((String) transcriptMeta.get("id")).getBody(), 4000);
    assertEquals("Ann", transcript.getMonologues().get(0).getSpeakerName());
    // With true, toWords puts a space word between the words of a sentence.
    assertEquals("Good| |morning,| |all.", Transcription.toWords(transcript, true).stream().map(w -> w.getText()).reduce((a, b) -> a + "|" + b).get());

    String captionId = (String) attachment("captions").get("id");
    assertTrue(rev.getAttachmentMetadata(captionId).getBody().contains("\"kind\":\"caption\""));
    // The two caption lines split the 4 s evenly, 0-2 s and 2-4 s, in SubRip times with comma
    // milliseconds, and the speaker labels are dropped.
    assertEquals("1\n00:00:00,000 --> 00:00:02,000\nOne two.\n\n2\n00:00:02,000 --> 00:00:04,000\nThree four!\n\n",
        rev.getCaptionAttachment(captionId, "x-subrip").getBody());
  }

  @Test
  void listsAllPagesAndFiltersByClientRef() throws Exception {
    String uri = rev.upload(true, media, RevAPI.CONTENT_TYPE.AUDIO.MP3, p -> { });
    int before = rev.getAllOrdersForUser().size();
    // i runs from 0 to 100, so bulk1 gets the 50 odd values 1 to 99 and bulk0 gets 51; the total
    // must rise by all 101, so every page of the list has to be read.
    for (int i = 0; i < 101; i++) rev.placeTranscriptionOrder(uri, 4, "bulk" + (i % 2), false, false, false);
    assertEquals(before + 101, rev.getAllOrdersForUser().size());
    List<Map<String, Object>> odd = rev.getOrderForClientRef("bulk1");
    assertEquals(50, odd.size());
    assertTrue(odd.stream().allMatch(order -> "bulk1".equals(order.get("client_ref"))));
  }

  @Test
  void cancelsWith204AndFailsWithTheErrorCode() throws Exception {
    String uri = rev.upload(true, media, RevAPI.CONTENT_TYPE.AUDIO.MP3, p -> { });
    rev.placeTranscriptionOrder(uri, 4, "cancelled", true, false, false);
    String orderNum = (String) rev.getOrderForClientRef("cancelled").get(0).get("order_number");
    RevAPI.Response res = rev.cancelOrder(orderNum);
    assertEquals(204, res.getStatusCode());
    // A 204 answer has an empty body.
    assertEquals("", res.getBody());

    RevAPI wrongKeys = new RevAPI("client", "someone-else", false);
    // A user key the server does not accept fails with a message that starts with the 401 status.
    RuntimeException error = assertThrows(RuntimeException.class, () -> wrongKeys.getOrdersForUser(0));
    assertTrue(error.getMessage().startsWith("401 "), error.getMessage());
  }
}
