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
				View view = activity.findViewById(id);
				if (view == null) {
					throw new IllegalStateException("no view for field " + field.getName());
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
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
	}
}
