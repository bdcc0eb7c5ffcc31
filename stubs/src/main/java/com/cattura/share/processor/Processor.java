// Stand-in for the host's processor contract (not served): marks the services a plug-in offers.
package com.cattura.share.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Processor {
  interface Factory {
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
    @interface Service {
      String description() default "";

      @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER)
      @interface Parameter {
        String name();
      }
    }
  }
}
