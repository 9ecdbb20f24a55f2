// Stand-in for the annotation-injection library's processor: inflates @InjectLayer into its parent
// view, sets each @InjectView field and binds the @InjectBinder click methods.
package com.android.pc.ioc.inject;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.android.pc.ioc.view.listener.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Injector {

	public static void inject(final Activity activity) {
		InjectLayer layer = activity.getClass().getAnnotation(InjectLayer.class);
		if (layer != null) {
			if (layer.parent() == -1) {
				activity.setContentView(layer.value());
			} else {
				ViewGroup parent = (ViewGroup) activity.findViewById(layer.parent());
				activity.getLayoutInflater().inflate(layer.value(), parent, true);
			}
		}
		for (Class<?> c = activity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				InjectView inject = field.getAnnotation(InjectView.class);
				if (inject == null) {
					continue;
				}
				int id = inject.id() != -1 ? inject.id() : activity.getResources()
						.getIdentifier(field.getName(), "id", activity.getPackageName());
				View view = id == 0 ? null : activity.findViewById(id);
				if (view == null) {
					// A field without a view in the layout stays null.
					continue;
				}
				try {
					field.setAccessible(true);
					field.set(activity, view);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				for (InjectBinder binder : inject.binders()) {
					bind(activity, view, binder);
				}
			}
		}
	}

	private static void bind(final Activity activity, View view, InjectBinder binder) {
		for (Class<?> listener : binder.listeners()) {
			// Only OnClick bindings are wired in this stub; any other listener class named in
			// @InjectBinder is skipped, unlike the library, which binds its other listener types
			// as well.
			if (listener != OnClick.class) {
				continue;
			}
			final Method method;
			try {
				method = activity.getClass().getMethod(binder.method(), View.class);
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException(e);
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						method.invoke(activity, v);
					} catch (java.lang.reflect.InvocationTargetException e) {
						if (e.getCause() instanceof RuntimeException) {
							throw (RuntimeException) e.getCause();
						}
						throw new RuntimeException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
	}
}
