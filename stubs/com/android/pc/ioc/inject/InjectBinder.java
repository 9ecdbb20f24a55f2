// Stand-in for the annotation-injection library's @InjectBinder: which listeners of a view call
// which public method of the activity.
package com.android.pc.ioc.inject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface InjectBinder {
	Class<?>[] listeners();

	String method();
}
