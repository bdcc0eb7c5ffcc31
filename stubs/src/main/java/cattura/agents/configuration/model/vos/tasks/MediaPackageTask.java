// Stand-in for the host's media package task (not served): work for the task queue, reporting progress.
package cattura.agents.configuration.model.vos.tasks;

import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.task_queue.vos.Progress;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

public abstract class MediaPackageTask<T> implements Callable<T> {
  private final MediaPackage _mediaPackage;
  private String _title;
  private Consumer<Progress> _onProgress = progress -> {};

  protected MediaPackageTask(MediaPackage mediaPackage) {
    _mediaPackage = mediaPackage;
  }

  public MediaPackage getMediaPackage() {
    return _mediaPackage;
  }

  public String getTitle() {
    return _title;
  }

  public void setTitle(String title) {
    _title = title;
  }

  public void onProgress(Consumer<Progress> onProgress) {
    _onProgress = onProgress;
  }

  protected void updateProgress(Progress progress) {
    _onProgress.accept(progress);
  }
}
