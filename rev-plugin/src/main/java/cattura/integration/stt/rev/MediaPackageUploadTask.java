/*
 * Uploads one media package's file through RevAPI as a queued task whose result is the string the
 * upload returns; the publisher id is only stored for callers to read.
 */
package cattura.integration.stt.rev;

import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.tasks.MediaPackageTask;
import cattura.task_queue.vos.Progress;

import java.io.File;

public class MediaPackageUploadTask extends MediaPackageTask<String> {

    private final RevAPI _rev;
    private final String _mimeType;
    private final File _file;
    private final String _publisherId;

    public MediaPackageUploadTask(final MediaPackage pMediaPackage, final RevAPI pRev,
            final String pMimeType,
            final File pFile, final String pPublisherId) {
        super(pMediaPackage);
        _rev = pRev;
        _mimeType = pMimeType;
        _file = pFile;
        _publisherId = pPublisherId;

        setTitle("Transcript - Uploading");
    }

    @Override
    public String call() throws Exception {
        try {
            // The user's orders are fetched before uploading and the result is not used, so any
            // failure here ends the task as a RuntimeException before the upload starts.
            _rev.getOrdersForUser(0);
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }

        // Each upload progress report keeps its numeric value but gets a message naming the
        // package title.
        return _rev.upload(true, _file, _mimeType, (progress) -> updateProgress(
                new Progress(progress.getProgress(),
                        "Uploading " + getMediaPackage().getTitle() + " for Transcription")));
    }

    public String getPublisherId() {
        return _publisherId;
    }
}
