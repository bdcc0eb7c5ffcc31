// Stand-in for the host's event (not served): a media package changed.
package cattura.agents.configuration.model.vos.events.media_package;

import cattura.agents.configuration.model.vos.capture.MediaPackage;

public class MediaPackageUpdatedEvent {
  private final MediaPackage _mediaPackage;

  public MediaPackageUpdatedEvent(MediaPackage mediaPackage) {
    _mediaPackage = mediaPackage;
  }

  @Override
  public String toString() {
    return "MediaPackageUpdatedEvent[" + _mediaPackage.getID() + "]";
  }
}
