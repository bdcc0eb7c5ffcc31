package cattura.integration.stt.rev;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.agents.configuration.model.proxies.TaskQueueProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.helpers.media_package.MediaPackageTranscriptHelper;
import cattura.agents.configuration.model.vos.events.media_package.MediaPackageUpdatedEvent;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.utils.ffmpeg.FFmpegExtractAudio;
import cattura.utils.parsing.JSON;
import cattura.utils.settings.Settings;
import cattura.utils.time.Time;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.MediaAsset;
import com.cattura.share.processor.data_provider.elements.Transcript;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * A media package is uploaded and ordered from Rev, then tracked under pending[id]. The hourly
 * poll turns completed orders into saved transcripts, and errors are kept under failed[id].
 */
@PluginImplementation
public class RevPlugin implements Plugin {/**********************************************************************************/
  /******************************************************************************** SYSTEM KEYS */
  /**
   * System settings
   */
  private static final class SYSTEM_KEYS {
    public static final String CLIENT_API_KEY = "clientAPIKey";
    public static final String USER_API_KEY = "userAPIKey";
    public static final String IS_PROD = "isProd";
    public static final String BALANCE_DOLLARS = "balanceDollars";
    public static final String BALANCE_CENTS = "balanceCents";
    /**
     * This holds the time of the next poll. Its presence alone suppresses further scheduling.
     */
    public static final String NEXT_SCHEDULED_REFRESH = "nextScheduledRefresh";
  }

  /**
   * Plugin name
   */
  public static final String NAME = RevPlugin.class.getName();

  /**
   * What's waiting for Rev return?
   */
  private static final String PENDING_KEY = "pending[%s]";

  /**
   * What has failed?
   */
  private static final String FAILED_KEY = "failed[%s]";

  /**
   * Key for per-task metadata
   */
  private static final String METADATA_KEY = "metadata[%s]";

  /**********************************************************************************/
  /****************************************************************************** INJECTION */
  /**
   * System settings (persisted between sessions)
   */
  @Plugin.Inject.SystemSettings
  private final Settings _systemSettings = new Settings.Default();


  /**
   * User settings (persisted between sessions)
   */
  @Plugin.Inject.UserSettings
  private final Settings _userSettings = new Settings.Default();

  /**
   * Inject facade
   */
  @Plugin.Inject.Facade
  private Facade _facade;

  /**
   * Plugin info
   */
  @Plugin.Inject.Info
  private PluginInfo.Configuration _info;

  /**
   * Used to store and retrieve key-value pairs
   */
  @Plugin.Inject.DataStore
  private DataStorageProxy.Store _store;

  /**********************************************************************************/
  /****************************************************************************** VARIABLES */
  /**
   * This Plugins gateway into Rev's REST API
   */
  private RevAPI _rev;

  /**
   * Running in mode is production?
   */
  private boolean _isProd;

  /**
   * API key assigned to client that's bought the Rev
   */
  private String _clientAPIKey;

  /**
   * API key assigned to the user that's bought the Rev
   */
  private String _userAPIKey;

  /**
   * Part of the client's remaining balance
   */
  private int _balanceDollars;

  /**
   * Part of the client's remaining balance
   */
  private int _balanceCents;

  /**
   * Reusable JSON library
   */
  private final JSON _jsonLib = new JSON.Default();

  /**********************************************************************************/
  /*************************************************************************** LIFECYCLE */
  @Plugin.On.Load
  public void onLoad() {
    // Settings may be incomplete. Any failure leaves the remaining fields at their earlier values,
    // and with missing keys isValid reports false.
    try {
      reloadPrivatePluginSettings();
    } catch (Exception e) {

    }

    // The key is cleared at load because a value persisted from an earlier session has no live
    // timer behind it. Left in place, it would block all scheduling.
    clearNextScheduledRefresh();
    // Polling resumes after a restart whenever pending entries survived in the store.
    if (!getPending(false).isEmpty()) scheduleNextRefresh();
  }

  /**********************************************************************************/
  /**************************************************************************** FUNCTIONS */
  /**
   * Get all orders with the API key
   */
  @Processor.Factory.Service
  public List<Map<String, Object>> getAllOrders() {
    return _rev.getAllOrdersForUser();
  }

  /**
   * Completely wipe out all the pending transcription requests
   */
  @Processor.Factory.Service
  public void clearAllPending() {
    // The "*" pattern selects every pending entry regardless of media package ID.
    _store.removeSelected(String.format(PENDING_KEY, "*"));
  }

  /**
   * Completely wipe out all the failed transcription requests
   */
  @Processor.Factory.Service
  public void clearAllFailed() {
    _store.removeSelected(String.format(FAILED_KEY, "*"));
  }

  /**
   * Clears the next scheduled refresh
   */
  @Processor.Factory.Service
  public void clearNextScheduledRefresh() {
    _systemSettings.unset(SYSTEM_KEYS.NEXT_SCHEDULED_REFRESH);
  }

  /**
   * Clear from failed database
   */
  @Processor.Factory.Service
  public void clearFailed(@Processor.Factory.Service.Parameter(name = "mediaPackageId") String mediaPackageId) {
    // The failed key is removed once for each failed entry whose client reference matches the ID.
    for (Failed failed : getFailed()) {
      if (!failed.getClientRef().equals(mediaPackageId)) continue;
      _store.removeSelected(String.format(FAILED_KEY, mediaPackageId));
    }
  }

  /**
   * Reload or re-examine a pending order
   */
  @Processor.Factory.Service
  public void reloadTranscript(@Processor.Factory.Service.Parameter(name = "mediaPackageId") String mediaPackageId) throws IOException {

    // A failure to clear the current transcript is ignored, and the reload proceeds anyway.
    try { _facade.sendNotification("CLEAR_TRANSCRIPT", mediaPackageId);} catch (Exception e) { }

    MediaPackage mediaPackage = getMediaPackage(mediaPackageId);

    // === Check for primary file/output
    com.cattura.share.processor.data_provider.media_package.MediaPackage.Output primaryOutput = getPrimaryOutput(mediaPackage);

    MediaAsset mediaAsset = (MediaAsset) primaryOutput.getElement();
    Time.VO.Timestamp duration = mediaAsset.getDuration().getTimestamp();
    List<Map<String, Object>> orders = _rev.getOrderForClientRef(mediaPackageId);
    // The first order returned for the client reference is taken as the one to reload. An empty
    // list throws here.
    Map<String, Object> order = orders.get(0);
    String orderNumber = (String) order.get("order_number");

    // The submission time is not known here, so the current time stands in for any failure record.
    processComplete(mediaPackageId, orderNumber, duration.toMillis(), LocalDateTime.now());

  }

  /**
   * Is a valid connection
   */
  @Processor.Factory.Service
  public boolean isValid() {
    boolean hasClientKey = _clientAPIKey != null && !_clientAPIKey.isEmpty();
    boolean hasUserKey = _userAPIKey != null && !_userAPIKey.isEmpty();
    boolean hasMoney = _balanceDollars > 0 || _balanceCents > 0;
    return hasClientKey && hasUserKey && hasMoney;
  }

  /**
   * Reload the private settings
   */
  @Processor.Factory.Service
  public void reloadPrivatePluginSettings() {
    _clientAPIKey = _systemSettings.getString(SYSTEM_KEYS.CLIENT_API_KEY).get();
    _userAPIKey = _systemSettings.getString(SYSTEM_KEYS.USER_API_KEY).get();
    // The keys are checked before a RevAPI client is built, so no client is created with a missing
    // or empty key.
    assureKeys();
    _isProd = _systemSettings.getBoolean(SYSTEM_KEYS.IS_PROD).get();
    _rev = new RevAPI(_clientAPIKey, _userAPIKey, this._isProd);
    _balanceDollars = _systemSettings.getInteger(SYSTEM_KEYS.BALANCE_DOLLARS).get();
    _balanceCents = _systemSettings.getInteger(SYSTEM_KEYS.BALANCE_CENTS).get();
  }

  /**
   * Upload to Rev
   */
  @Processor.Factory.Service
  public void upload(@Processor.Factory.Service.Parameter(name = "mediaPackageId") String mediaPackageId,
                     @Processor.Factory.Service.Parameter(name = "isRush") boolean isRush,
                     @Processor.Factory.Service.Parameter(name = "isVerbatim") boolean isVerbatim) throws InterruptedException, UnsupportedEncodingException, IOException {
    // An existing pending entry means an order is already out for this package, so no second order
    // is placed.
    if (_store.get(String.format(PENDING_KEY, mediaPackageId)).isPresent())
      throw new RuntimeException("Already waiting on media package [id: " + mediaPackageId + "])");

    assureKeys();

    MediaPackage mediaPackage = getMediaPackage(mediaPackageId);

    // === Check for JSON
    MediaPackageTranscriptHelper helper = new MediaPackageTranscriptHelper(mediaPackage);
    // Packages that already hold a transcript are refused, so no order is paid for twice.
    if (helper.getTranscript().hasValue()) throw new RuntimeException("Can't process media package [" + mediaPackageId + "] because it already has a valid JSON transcription.");

    // === Check for primary file/output
    com.cattura.share.processor.data_provider.media_package.MediaPackage.Output primaryOutput = getPrimaryOutput(mediaPackage);

    // === Get media package details
    MediaAsset mediaAsset = (MediaAsset) primaryOutput.getElement();
    String mimeType = mediaAsset.getMimeType();
    Time.VO.Timestamp duration = mediaAsset.getDuration().getTimestamp();
    long durationMin = duration.toMinutes();
    long durationSec = duration.toSeconds();
    File file = primaryOutput.getFile().get();

    // === Check balance
    int balanceCents = getBalanceCents();
    int totalCostCents = getCostCents(isRush, isVerbatim, durationSec);
    if (balanceCents < totalCostCents) throw new RuntimeException("Insufficient balance ($" + _balanceDollars + ":" + _balanceCents + ") for this recording (id: " + mediaPackageId + ", duration: " + durationMin + " [min], is rush: " + isRush + ", is verbatim: " + isVerbatim + ", total cost: $" + totalCostCents);

    // === Duplicate file and/or convert format for Rev
    File audioFile;
    // The check is on the file name only. An aac, m4a or mp3 file is sent as is with its own MIME
    // type. Anything else has its audio extracted to m4a first.
    final boolean isAudioFile = file.getName().endsWith("aac") || file.getName().endsWith("m4a") || file.getName().endsWith("mp3");
    if (isAudioFile) {
      audioFile = file;
    } else {
      mimeType = "audio/x-m4a"; // We make an m4a audio file
      // The temporary audio file is written into the source file's directory and deleted in both
      // callbacks below.
      audioFile = new File(file.getAbsoluteFile().getParent() + File.separator + "tmp.m4a");
      FFmpegExtractAudio extractor = new FFmpegExtractAudio(file);
      extractor.extractAudio(audioFile);
    }

    // === Queue the upload
    TaskQueueProxy queue = (TaskQueueProxy) _facade.retrieveProxy(TaskQueueProxy.NAME);
    // With directExecutor the callbacks run on whichever thread completes the upload future.
    Futures.addCallback(
      queue.submitProcessingTask(new MediaPackageUploadTask(mediaPackage, _rev, mimeType,
        audioFile, NAME)),

      new FutureCallback<String>() {
        @Override
        public void onSuccess(String location) {
          if (!isAudioFile) audioFile.delete(); // If this is temp, nuke it!


          // === Request the transcription
          try {
            // The order is placed only after the upload succeeds. If it fails, no pending entry is
            // stored and no balance is deducted, and the failure is marked as retryable.
            _rev.placeTranscriptionOrder(location, (int) durationSec, mediaPackageId, true, isVerbatim, isRush);
          } catch (Exception e) {
            dispatchFailed(mediaPackage, LocalDateTime.now(), isVerbatim, isRush, true, "Failed to submit transcription order", e);
            throw new RuntimeException(e);
          }

          // === Save how long the work should take
          int turnaroundMin = _isProd ? computeTurnaroundMin(durationMin) : 5; // 5 min if sandbox
          LocalDateTime now = LocalDateTime.now();
          LocalDateTime estCompleteAt = now.plusMinutes(turnaroundMin);
          // The order number stays null here and is filled in by getComplete once Rev reports the
          // order complete.
          RevPlugin.Pending pending = new RevPlugin.Pending(mediaPackageId, duration.toMillis(), turnaroundMin, now, estCompleteAt, null, totalCostCents);
          _store.set(String.format(PENDING_KEY, mediaPackageId), pending);

          // === Update cost
          int costDollars = totalCostCents / 100;
          // The cost is split to match the two stored fields. 151 cents becomes 1 dollar and 51
          // cents. _balanceCents can go negative (10 dollars 20 cents minus 151 leaves 9 and -31),
          // so only the sum from getBalanceCents is meaningful.
          int costCents = totalCostCents % 100;
          _balanceDollars -= costDollars;
          _balanceCents -= costCents;
          _systemSettings.set(SYSTEM_KEYS.BALANCE_DOLLARS, _balanceDollars);
          _systemSettings.set(SYSTEM_KEYS.BALANCE_CENTS, _balanceCents);

          // The refresh is scheduled only after the pending entry is saved, so the first poll
          // finds it.
          scheduleNextRefresh();
          _facade.sendNotification("EMIT_EVENT", new MediaPackageUpdatedEvent(mediaPackage));
        }

        public void onFailure(Throwable throwable) {
          if (!isAudioFile) audioFile.delete(); // If this is temp, nuke it!
          dispatchFailed(mediaPackage, LocalDateTime.now(), isVerbatim, isRush, true, "Failed to upload", throwable); // Possible to retry
          throw new RuntimeException(throwable);
        }
      }, MoreExecutors.directExecutor());

  }

  /**
   * Get all pending. If isRefreshRev, first process the orders Rev reports as complete
   */
  @Processor.Factory.Service(description = "All pending requests from the data store and/or from Rev")
  public List<Pending> getPending(@Processor.Factory.Service.Parameter(name = "isRefreshRev") boolean isRefreshRev) {
    if (isRefreshRev) {
      assureKeys();
      List<Pending> complete = getComplete();
      for (Pending pending : complete) {
        String mediaPackageId = pending.getClientRef();
        String orderNum = pending.getOrderNum();
        long durationMs = pending.getDurationMs();
        processComplete(mediaPackageId, orderNum, durationMs, pending.getSubmittedAt());
      }
    }

    return pendingList();
  }

  /**
   * All failed transcriptions
   */
  @Processor.Factory.Service(description = "All failed transcriptions")
  public List<Failed> getFailed() {
    return _store.select(String.format(FAILED_KEY, "*"), Failed.class);
  }

  /**
   * Cancel
   */
  @Processor.Factory.Service(description = "Cancel a transcription request. If work has already begun it can't be cancelled.")
  public RevAPI.Response cancel(@Processor.Factory.Service.Parameter(name = "mediaPackageId") String mediaPackageId) {
    if (!_store.get(String.format(PENDING_KEY, mediaPackageId)).isPresent())
      throw new RuntimeException("Not waiting on media package [id: " + mediaPackageId + "] so it can't be canceled.");

    assureKeys();
    List<Map<String, Object>> orders = _rev.getOrderForClientRef(mediaPackageId);
    Map<String, Object> order = orders.get(0);
    String orderNumber = (String) order.get("order_number");

    RevAPI.Response res = _rev.cancelOrder(orderNumber);

    // === No longer waiting on this media package, and what it cost goes back to the balance
    Pending pending = _store.select(String.format(PENDING_KEY, mediaPackageId), Pending.class).get(0);
    _store.remove(String.format(PENDING_KEY, mediaPackageId));
    _balanceCents += pending.getCostCents();
    _systemSettings.set(SYSTEM_KEYS.BALANCE_CENTS, _balanceCents);
    return res;
  }

  /**
   * Get Rev client account
   */
  @Processor.Factory.Service(description = "Get current balance [cents]")
  public int getBalanceCents() {
    // The balance is held as two ints. For example, 9 dollars and 69 cents gives 969.
    return _balanceDollars * 100 + _balanceCents;
  }

  /**********************************************************************************/
  /***************************************************************************** HELPERS */
  /**
   * Get the primary output - there can be several but here we simply pick one.
   * Returns non-null always
   */
  private com.cattura.share.processor.data_provider.media_package.MediaPackage.Output getPrimaryOutput(MediaPackage mediaPackage) {
    com.cattura.share.processor.data_provider.media_package.MediaPackage.Output primaryOutput = null;
    for (Map.Entry<String, com.cattura.share.processor.data_provider.media_package.MediaPackage.Output> entry : mediaPackage.getOutputs().entrySet()) {
      Element elem = entry.getValue().getElement();
      if (!(elem instanceof MediaAsset)) continue;
      // A null element ID is treated as empty so that startsWith cannot fail. If several outputs
      // qualify, map iteration order decides.
      String elemId = MoreObjects.firstNonNull(elem.getID(), "");
      if (elemId.startsWith("primary:")) {
        primaryOutput = entry.getValue();
        break;
      }
    }
    if (primaryOutput == null)
      throw new RuntimeException("Can't find valid output to upload for media package [id:" + mediaPackage.getID() + "]");
    return primaryOutput;
  }

  /**
   * Process a completed transcription request
   */
  private void processComplete(String mediaPackageId, String orderNum, long durationMs, LocalDateTime submittedAt) {
    MediaPackage mediaPackage = getMediaPackage(mediaPackageId);

    // === Get transcription text
    String json = getTranscription(orderNum);

    // === No longer waiting on this media package (a failed fetch leaves it pending for the next poll)
    _store.remove(String.format(PENDING_KEY, mediaPackageId));

    // === Save transcription
    Transcript transcript = null;
    // Outside production, the body fetched from Rev is replaced by the bundled test transcript
    // before parsing.
    if (_isProd) {
      try {
        // durationMs is narrowed to int here, which holds up to about 24.8 days of milliseconds.
        transcript = Transcription.parseRevTranscription(json, (int) durationMs);
      } catch (Exception ex) {
        // === Write out to disk
        File backupFile = new File(getMediaPackage(mediaPackageId).getRoot().get(), "transcript.rev-backup.json");
        try {
          Files.write(json, backupFile, Charsets.UTF_8);
        } catch (IOException e) {
          throw new RuntimeException(e);
        } finally {
          // This runs in finally, so the failure is recorded whether or not the backup write
          // succeeded.
          dispatchFailed(mediaPackage, submittedAt, false, false, false, "Failed to read transcript", ex);
        }
        throw new RuntimeException(ex);
      }

    } else {
      try {
        json = Resources.toString(Resources.getResource(RevPlugin.class, "/files/test_transcript.json"), Charsets.UTF_8);
        transcript = Transcription.parseRevTranscription(json, (int) durationMs);
      } catch (Exception ex) {
        dispatchFailed(mediaPackage, submittedAt, false, false, false, "Failed to read transcript", ex);
        throw new RuntimeException(ex);
      }
    }

    // === Save out the transcript
    MediaPackageTranscriptHelper helper = new MediaPackageTranscriptHelper(mediaPackage);
    helper.saveTranscript(transcript).ifError(error -> {
      dispatchFailed(mediaPackage, submittedAt, false, false, false, "Failed to save transcript.json", error);
      throw new RuntimeException(error);
    });

    // === Cause a refresh
    _facade.sendNotification("EMIT_EVENT", new MediaPackageUpdatedEvent(mediaPackage));
  }

  /**
   * Failed
   */
  private void dispatchFailed(MediaPackage mediaPackage, LocalDateTime submittedAt, boolean isVerbatim, boolean isRush, boolean canRetry, String msg, Throwable ex) {
    RevPlugin.Failed failed = new RevPlugin.Failed(mediaPackage.getID(), submittedAt, isVerbatim, isRush, canRetry, msg, ex);
    _store.set(String.format(FAILED_KEY, mediaPackage.getID()), failed);
    _facade.sendNotification("EMIT_EVENT", new MediaPackageUpdatedEvent(mediaPackage));
  }

  /**
   * Compute an estimated cost based on media package
   */
  private int getCostCents(boolean isRush, boolean isVerbatim, long durationSec) {
    // 100 cents/minute, 200 if rush, plus 25 if verbatim
    int costPerMinCents = (isRush ? (100 * 2) : 100) + (isVerbatim ? 25 : 0);
    double ratioMin = durationSec / 60.0;
    // Truncating to int alone would round fractional cents down, so one cent is added first and
    // the cast then truncates. 90 s at 100 cents/min gives 150 + 1 = 151. An exact minute still
    // gets the extra cent: 60 s gives 101.
    return (int) ((ratioMin * costPerMinCents) + 1.0); // Or else we ROUND DOWN!
  }

  /**
   * Test keys
   */
  private void assureKeys() {
    boolean hasClientKey = _clientAPIKey != null && !_clientAPIKey.isEmpty();
    boolean hasUserKey = _userAPIKey != null && !_userAPIKey.isEmpty();
    if (!hasClientKey || !hasUserKey)
      throw new RuntimeException("Client and User API keys must be populated");
  }

  /**
   * Estimated turnaround time [min] for a recording of this duration [min]
   */
  private static int computeTurnaroundMin(long durMin) {
    final double x = durMin;

    // The brackets are estimated turnaround minutes keyed on whole recording minutes. For example,
    // 4 min maps to 60 and 29 min maps to 480.
    if (x <    5) return   60;
    if (x <   10) return  180;
    if (x <   30) return  480;
    if (x <   60) return 1260;
    // This applies to recordings of 60 min or more. At 60 min the fit gives ceil(1258.06) = 1259,
    // close to the 1260 bracket below it. At 120 min it gives 3705.
    return (int) Math.ceil((0.1688044693 * (x * x) + 10.38636872 * x + 27.17765363)); // Quadratic fit for longer recordings
  }

  /**
   * Everything that has completed and returned
   */
  private List<Pending> getComplete() {
    List<Pending> complete = Lists.newArrayList();
    pendingList().forEach(pending -> {
      List<Map<String, Object>> orders = _rev.getOrderForClientRef(pending.getClientRef());
      // === Inner most order
      Map<String, Object> order = orders.get(0);
      String status = (String) order.get("status");
      String orderNumber = (String) order.get("order_number");
      // Only the exact status "Complete" counts. Every other status leaves the package pending.
      boolean isComplete = "Complete".equals(status);
      if (!isComplete) return;
      // The order number is set on the listed copy only and is not written back to the store.
      pending.setOrderNum(orderNumber);
      complete.add(pending);
    });
    return complete;
  }

  /**
   * Fetch the body of the transcript attachment for an order
   */
  @SuppressWarnings("unchecked")
  private String getTranscription(String orderNumber) {
    // === Get the order
    RevAPI.Response orderRes = _rev.getOrderForOrderNumber(orderNumber);
    Map<String, Object> orderJSON = _jsonLib.parse(orderRes.getBody(), Map.class).getOrRethrow();

    // === Get the attachments
    if (orderJSON.get("attachments") == null)
      throw new RuntimeException("There aren't any attachments with this order number (" + orderNumber + ")");

    // === Get the list of attachments from the order response
    List<Map<String, Object>> attachments = (List<Map<String, Object>>) orderJSON.get("attachments");
    if (attachments.isEmpty())
      throw new RuntimeException("There aren't any attachments with this order number (" + orderNumber + ")");

    // === Look in attachments for the key we want
    for (Map<String, Object> attachment : attachments) {
      String kind = (String) attachment.get("kind");
      String id = (String) attachment.get("id");
      // The first attachment of kind "transcript" wins, and any others are ignored.
      if (!"transcript".equals(kind)) continue;
      // === Get the JSON body payload
      return _rev.getTranscriptionAttachment(id).getBody();
    }

    throw new RuntimeException("No attachments found with this order number (" + orderNumber + ")");
  }

  /**
   * All the pending requests
   */
  private List<Pending> pendingList() {
    return _store.select(String.format(PENDING_KEY, "*"), Pending.class);
  }

  /**
   * Schedule a poll at the next full hour (every minute outside production); it reschedules itself while work is pending
   */
  private void scheduleNextRefresh() {
    // The persisted key is the only guard against starting a second timer while one is already
    // waiting.
    if (_systemSettings.getString(SYSTEM_KEYS.NEXT_SCHEDULED_REFRESH).isPresent()) return;

    LocalDateTime now = LocalDateTime.now();

    long totalSec = 60; // check every minute in development mode
    if (_isProd) {
      // This is the number of seconds to the next full hour. At 14:25:30 it gives 3600 - 1500 - 30
      // = 2070 s, so the poll fires at 15:00:00. At exactly 14:00:00 it waits a full 3600 s.
      totalSec = (60 * 60 - (now.getMinute() * 60) - now.getSecond());
    }
    LocalDateTime scheduledAt = now.plus(totalSec, ChronoUnit.SECONDS);
    _systemSettings.set(SYSTEM_KEYS.NEXT_SCHEDULED_REFRESH, scheduledAt);

    Duration duration = Duration.ofSeconds(totalSec);
    // The timer is a daemon, so a waiting poll does not keep the JVM alive.
    Timer timer = new Timer("Transcript Poll", true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // The key is cleared before polling so that the scheduleNextRefresh call below is not
        // blocked by its own guard.
        clearNextScheduledRefresh();
        // Polling stops once nothing remains pending after completed orders are processed. A poll
        // that throws still schedules the next one.
        boolean isDone = false;
        try {
          isDone = getPending(true).isEmpty();
        } finally {
          if (!isDone) scheduleNextRefresh(); // else we stop
        }
      }
    }, duration.toMillis());
  }


  /**
   * Get media package by ID; throws if it is not valid
   */
  private MediaPackage getMediaPackage(String mediaPackageId) {
    MediaPackageProxy mediaPackageProxy = (MediaPackageProxy) _facade.retrieveProxy(MediaPackageProxy.NAME);
    MediaPackage mediaPackage = mediaPackageProxy.getMediaPackage(mediaPackageId);
    // This is an identity comparison against the INVALID sentinel that the proxy returns.
    if (mediaPackage == MediaPackage.Option.INVALID)
      throw new RuntimeException("Could not add Transcript JSON media package [" + mediaPackageId + "] because it is not valid.");
    return mediaPackage;
  }

  /**********************************************************************************/
  /****************************************************************************** PENDING */
  /**
   * Currently in process and waiting on completion
   */
  @Data @AllArgsConstructor() @NoArgsConstructor
  public static class Pending {
    /**
     * _clientRef holds the media package ID that was sent to Rev as the order's client reference.
     */
    private String _clientRef;
    private long _durationMs;
    private int _turnaroundMin;
    private LocalDateTime _submittedAt;
    private LocalDateTime _estCompleteAt;
    private String _orderNum;
    /**
     * What the order cost the balance, given back if it is cancelled
     */
    private int _costCents;
  }

  /**********************************************************************************/
  /******************************************************************************* FAILED */
  /**
   * Failed
   */
  @Data @AllArgsConstructor() @NoArgsConstructor
  public static class Failed {
    private String _clientRef;
    private LocalDateTime _submittedAt;
    private boolean _isVerbatim;
    private boolean _isRush;
    private boolean _canRetry;
    private String _errMessage;
    /**
     * The Throwable is stored as is with the rest of the failure record.
     */
    private Throwable _exception;
  }
}
