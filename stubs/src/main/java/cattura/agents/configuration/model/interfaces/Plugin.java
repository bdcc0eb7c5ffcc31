// Stand-in for the host agent's plug-in contract (not served): the annotations the host reads.
package cattura.agents.configuration.model.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Plugin {
  interface Inject {
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface SystemSettings {}
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface UserSettings {}
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Facade {}
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Info {}
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface DataStore {}
  }

  interface On {
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD) @interface Load {}
  }
}
