// Stand-in for the host's task queue (not served): runs tasks one at a time on a thread of its own and prints their progress.
package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.model.vos.tasks.MediaPackageTask;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executors;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class TaskQueueProxy extends Proxy {
  public static final String NAME = TaskQueueProxy.class.getSimpleName();

  private final ListeningExecutorService _executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "Task Queue");
    thread.setDaemon(true);
    return thread;
  }));

  public TaskQueueProxy() {
    super(NAME);
  }

  public <T> ListenableFuture<T> submitProcessingTask(MediaPackageTask<T> task) {
    int[] shownTenths = {-1};
    task.onProgress(progress -> {
      int tenths = (int) (progress.getFraction() * 10);
      if (tenths == shownTenths[0]) return;
      shownTenths[0] = tenths;
      System.out.println("[" + task.getTitle() + "] " + tenths * 10 + "% " + progress.getMessage());
    });
    return _executor.submit(task);
  }

  /** Waits until every task queued so far, and its callbacks, are done. */
  public void awaitIdle() throws Exception {
    _executor.submit(() -> null).get();
  }
}
