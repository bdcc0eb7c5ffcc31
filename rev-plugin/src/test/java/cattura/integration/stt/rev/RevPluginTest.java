/*
 * Loads RevPlugin into a Host rooted in a per-test home folder and drives it with text commands
 * against one RevServer shared by the whole class. The tests cover settings validity and balance
 * checks, charging per order, polling for finished orders, cancelling, failure records and pending
 * orders surviving a restart. A static folder holds recordings made once with ffmpeg and the text
 * files that complete orders. Each test's home folder gets settings.properties and a packages
 * folder, and each package id also serves as the order's client ref, so tests use ids of their own
 * because orders pile up on the shared server.
 */
package cattura.integration.stt.rev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.utils.parsing.JSON;

import com.cattura.share.processor.data_provider.elements.Transcript;
import com.cattura.share.processor.data_provider.elements.Word;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.RevServer;

/** The plug-in as the host stand-in loads it, against the Rev stand-in; each test uses its own package ids. */
class RevPluginTest {
  /**
   * shared is static, so the server and the generated recordings last for every test; home is a
   * fresh folder per test, so settings and packages never carry over from one test to the next.
   */
  @TempDir static File shared;
  @TempDir File home;
  static RevServer server;
  static RevAPI rev;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the server pick a free port, read back by getPort; the two keys are the ones it
    // accepts, and the folder is where it looks for the text files that complete orders.
    server = new RevServer(0, "client", "user", shared);
    System.setProperty("rev.url", "http://localhost:" + server.getPort());
    rev = new RevAPI("client", "user", false);
    // A 3 s tone; the charges asserted below come from this length.
    ffmpeg("-f", "lavfi", "-i", "sine=duration=3", new File(shared, "talk.mp3").getPath());
    // The same 3 s tone plus a 32x32 colour picture; -shortest ends the file with the shorter
    // stream.
    ffmpeg("-f", "lavfi", "-i", "sine=duration=3", "-f", "lavfi", "-i", "color=s=32x32:d=3", "-shortest", new File(shared, "film.mp4").getPath());
  }

  @AfterAll
  static void stop() {
    server.stop();
  }

  static void ffmpeg(String... args) throws Exception {
    // -y overwrites earlier output and -loglevel error hides all but errors; a non-zero exit fails
    // setup, so ffmpeg must be on the path.
    List<String> command = new java.util.ArrayList<>(List.of("ffmpeg", "-loglevel", "error", "-y"));
    command.addAll(List.of(args));
    assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
  }

  /** Settings as a user writes them, a balance as only a test sets it, and packages holding a recording. */
  Host host(String settings, String recording, String... packageIds) throws Exception {
    // Opened for appending, so settings from several host calls in one test pile up; tests that
    // need other settings rewrite the file with Files.writeString first and then pass an empty
    // string.
    try (FileWriter out = new FileWriter(new File(home, "settings.properties"), true)) {
      out.write(settings.replace(";", "\n") + "\n");
    }
    for (String id : packageIds) {
      // Each package is a folder named by its id holding its own copy of the recording.
      new File(home, "packages/" + id).mkdirs();
      Files.copy(new File(shared, recording).toPath(), new File(home, "packages/" + id + "/" + recording).toPath());
    }
    // The plug-in is loaded only after the files exist, so it finds its settings and packages when
    // it loads.
    Host host = new Host(home);
    host.load(RevPlugin.class.getName());
    return host;
  }

  static final String KEYS = "clientAPIKey=client;userAPIKey=user;isProd=false";
  /**
   * Ten dollars and no cents, a balance of 1000 cents.
   */
  static final String PAID = KEYS + ";balanceDollars=10;balanceCents=0";

  Properties settings() throws Exception {
    Properties props = new Properties();
    try (FileReader in = new FileReader(new File(home, "settings.properties"))) {
      props.load(in);
    }
    return props;
  }

  File transcriptFile(String id) {
    return new File(home, "packages/" + id + "/transcript.json");
  }

  String transcriptText(String id) throws Exception {
    Transcript transcript = JSON.MAPPER.readValue(transcriptFile(id), Transcript.class);
    // With false, toWords leaves out space words, so the text is the words joined by single
    // spaces.
    return Transcription.toWords(transcript, false).stream().map(Word::getText).collect(Collectors.joining(" "));
  }

  /**
   * RevServer reads <clientRef>.txt from the shared folder as the finished text of that client
   * ref's order.
   */
  void complete(String clientRef, String text) throws Exception {
    Files.writeString(new File(shared, clientRef + ".txt").toPath(), text);
  }

  @Test
  void settingsValidityAndTheBalanceCheck() throws Throwable {
    Host host = host(KEYS, "talk.mp3", "poor");
    // Without balance settings, the plug-in is not valid and its balance is 0 cents.
    assertEquals(false, host.call("isValid"));
    assertEquals(0, host.call("getBalanceCents"));
    RuntimeException refused = assertThrows(RuntimeException.class, () -> host.call("upload poor false false"));
    assertTrue(refused.getMessage().startsWith("Insufficient balance"));
    // The refused upload placed no order on the server.
    assertTrue(rev.getOrderForClientRef("poor").isEmpty(), "no order placed");

    // The file now holds balanceCents twice; Properties keeps the last value, so 10 dollars and 34
    // cents give 1034.
    Files.writeString(new File(home, "settings.properties").toPath(), (PAID + ";balanceCents=34").replace(";", "\n"));
    Host paid = host("", "talk.mp3");
    paid.call("reloadPrivatePluginSettings");
    assertEquals(true, paid.call("isValid"));
    assertEquals(1034, paid.call("getBalanceCents"));

    Files.writeString(new File(home, "settings.properties").toPath(), "clientAPIKey=client\nuserAPIKey=\n");
    Host keyless = host("", "talk.mp3");
    RuntimeException noKey = assertThrows(RuntimeException.class, () -> keyless.call("reloadPrivatePluginSettings"));
    // An empty user key makes the reload throw.
    assertEquals("Client and User API keys must be populated", noKey.getMessage());
  }

  @Test
  void uploadOrdersChargesAndResumesAfterARestart() throws Throwable {
    Host host = host(PAID, "talk.mp3", "up1", "up2", "done");
    host.call("upload up1 false false");
    host.awaitTasks();
    // The order's client_ref is the package id.
    assertEquals(List.of("up1"), rev.getOrderForClientRef("up1").stream().map(o -> o.get("client_ref")).collect(Collectors.toList()));
    assertTrue(server.getInputNames().contains("talk.mp3"), "an mp3 is sent as is");
    // 3 s at 100 cents a minute is 5 cents, plus the one cent that rounds up
    assertEquals(994, host.call("getBalanceCents"));
    // The balance is stored as whole dollars plus a signed cents part: 10 dollars and -6 cents
    // make 1000 - 6 = 994.
    assertEquals(List.of("10", "-6"), List.of(settings().getProperty("balanceDollars"), settings().getProperty("balanceCents")));
    // With false, getPending only lists and does not poll.
    assertEquals(1, ((List<?>) host.call("getPending false")).size());
    assertTrue(settings().containsKey("nextScheduledRefresh"));
    // A package with an order already pending is refused.
    assertThrows(RuntimeException.class, () -> host.call("upload up1 false false"), "already pending");

    host.call("upload up2 true true");
    host.awaitTasks();
    // rush and verbatim: 225 cents a minute, so 11.25 + 1 cents
    assertEquals(982, host.call("getBalanceCents"));

    Files.writeString(transcriptFile("done").toPath(), JSON.MAPPER.writeValueAsString(new Transcript()));
    assertThrows(RuntimeException.class, () -> host.call("upload done false false"), "already has a transcript");
    assertThrows(RuntimeException.class, () -> host.call("upload nowhere false false"), "unknown package");
    // The refused uploads charged nothing.
    assertEquals(982, host.call("getBalanceCents"));

    // A refresh time in the past; the doubled backslash writes an escaped colon, which Properties
    // reads back as a plain colon.
    Files.writeString(new File(home, "settings.properties").toPath(), PAID.replace(";", "\n") + "\nnextScheduledRefresh=2000-01-01T00\\:00");
    // No package ids are given because the packages made earlier in this test are still in home.
    Host restarted = host("", "talk.mp3");
    // A new Host on the same home still sees both orders, up1 and up2, as pending.
    assertEquals(2, ((List<?>) restarted.call("getPending false")).size());
    assertNotEquals("2000-01-01T00:00", settings().getProperty("nextScheduledRefresh"), "the poll is scheduled anew");
  }

  @Test
  void videoIsSentAsExtractedAudio() throws Throwable {
    Host host = host(PAID, "film.mp4", "film");
    host.call("upload film false false");
    host.awaitTasks();
    // The list of input names grows across the class, so only its last entry belongs to this
    // upload.
    assertEquals("tmp.m4a", server.getInputNames().get(server.getInputNames().size() - 1));
    assertFalse(new File(home, "packages/film/tmp.m4a").exists(), "the extracted audio is deleted");
    assertEquals(1, rev.getOrderForClientRef("film").size());
  }

  @Test
  void pollSavesCompletedOrdersAndReloads() throws Throwable {
    Host host = host(PAID, "talk.mp3", "poll1", "poll2");
    host.call("upload poll1 false false");
    host.call("upload poll2 false false");
    host.awaitTasks();
    complete("poll1", "Ann: Hello there.");

    // With true, getPending polls first; poll1's order is complete, so its transcript is saved and
    // it leaves the list.
    List<?> pending = (List<?>) host.call("getPending true");
    assertEquals(List.of("poll2"), pending.stream().map(p -> ((RevPlugin.Pending) p).getClientRef()).collect(Collectors.toList()));
    assertEquals("This is a test transcript. Thank you!", transcriptText("poll1"), "outside production the bundled transcript is saved");
    assertFalse(transcriptFile("poll2").exists());

    // Replacing the file with text that is not a transcript shows that the reload writes it again.
    Files.writeString(transcriptFile("poll1").toPath(), "old");
    host.call("reloadTranscript poll1");
    assertEquals("This is a test transcript. Thank you!", transcriptText("poll1"));
    assertThrows(RuntimeException.class, () -> host.call("reloadTranscript poll2"), "not transcribed yet");
    // poll2 stays pending after its fetch fails.
    assertEquals(1, ((List<?>) host.call("getPending false")).size(), "a failed fetch leaves the package pending");

    List<?> orders = (List<?>) host.call("getAllOrders");
    assertTrue(orders.stream().anyMatch(o -> "poll2".equals(((Map<?, ?>) o).get("client_ref"))));
  }

  @Test
  void pollInProductionSavesTheOrderedText() throws Throwable {
    Host host = host(PAID.replace("isProd=false", "isProd=true"), "talk.mp3", "prod");
    host.call("upload prod false false");
    host.awaitTasks();
    complete("prod", "Ann: Hello there.\nBo: Bye now!");
    assertEquals(List.of(), host.call("getPending true"));
    // Speaker labels are dropped and the two lines are joined by a space.
    assertEquals("Hello there. Bye now!", transcriptText("prod"));
  }

  @Test
  void aPollThatFailsStillSchedulesTheNext() throws Throwable {
    Host host = host(PAID, "talk.mp3", "gone", "wait");
    host.call("upload gone false false");
    host.call("upload wait false false");
    host.awaitTasks();
    complete("gone", "Ann: Hi.");
    // The package folder is removed after its order completes, so the next poll cannot save that
    // transcript.
    for (File file : new File(home, "packages/gone").listFiles()) file.delete();
    new File(home, "packages/gone").delete();
    String first = settings().getProperty("nextScheduledRefresh");
    // outside production the first poll comes a minute after the upload
    Thread.sleep(Duration.between(LocalDateTime.now(), LocalDateTime.parse(first)).toMillis() + 3000);
    // The fallback value first makes a missing key fail as well, so only a newly written,
    // different time passes.
    assertNotEquals(first, settings().getProperty("nextScheduledRefresh", first), "the next poll is scheduled");
  }

  @Test
  void cancelAndClearing() throws Throwable {
    Host host = host(PAID, "talk.mp3", "cancel1", "cancel2");
    // Cancelling a package with no pending order throws.
    assertThrows(RuntimeException.class, () -> host.call("cancel cancel1"), "not pending");
    host.call("upload cancel1 false false");
    host.call("upload cancel2 false false");
    host.awaitTasks();
    // Two uploads at 6 cents each: 1000 - 12 = 988.
    assertEquals(988, host.call("getBalanceCents"));
    assertEquals(204, ((RevAPI.Response) host.call("cancel cancel1")).getStatusCode());
    assertEquals("Cancelled", rev.getOrderForClientRef("cancel1").get(0).get("status"));
    assertEquals(List.of("cancel2"), ((List<?>) host.call("getPending false")).stream().map(p -> ((RevPlugin.Pending) p).getClientRef()).collect(Collectors.toList()));
    // Cancelling gives back that order's 6 cents: 988 + 6 = 994.
    assertEquals(994, host.call("getBalanceCents"), "the cancelled order's cost is given back");

    host.call("clearAllPending");
    assertEquals(List.of(), host.call("getPending false"));
    host.call("clearNextScheduledRefresh");
    assertFalse(settings().containsKey("nextScheduledRefresh"));
  }

  @Test
  void failedUploadsAreRecordedAndCleared() throws Throwable {
    // RevServer answers the wrong user key with 401, so both uploads fail.
    Host host = host(PAID.replace("userAPIKey=user", "userAPIKey=wrong"), "talk.mp3", "fail1", "fail2");
    host.call("upload fail1 false true");
    host.call("upload fail2 false false");
    host.awaitTasks();
    List<?> failed = (List<?>) host.call("getFailed");
    assertEquals(2, failed.size());
    RevPlugin.Failed first = (RevPlugin.Failed) failed.get(0);
    // The third command argument, true for fail1, comes back as isVerbatim; the failure is marked
    // retryable.
    assertEquals(List.of("fail1", "Failed to upload", true, true), List.of(first.getClientRef(), first.getErrMessage(), first.isCanRetry(), first.isVerbatim()));
    assertTrue(first.getException().getMessage().contains("401"));
    // Failed uploads are not left pending.
    assertEquals(List.of(), host.call("getPending false"));

    host.call("clearFailed fail1");
    assertEquals(List.of("fail2"), ((List<?>) host.call("getFailed")).stream().map(f -> ((RevPlugin.Failed) f).getClientRef()).collect(Collectors.toList()));
    host.call("clearAllFailed");
    assertEquals(List.of(), host.call("getFailed"));
  }
}
