// Stand-in for the host's task progress (not served).
package cattura.task_queue.vos;

import lombok.Value;

@Value
public class Progress {
  double _fraction;
  String _message;
}
