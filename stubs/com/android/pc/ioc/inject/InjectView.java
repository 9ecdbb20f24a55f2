// Stand-in for the annotation-injection library's @InjectView: the field gets the view with the
// given id, or with the id named like the field.
package com.android.pc.ioc.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {
	int id() default -1;

	InjectBinder[] binders() default {};
}
