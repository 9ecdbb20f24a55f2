// Stand-in for the annotation-injection library's click binding: names a view's click listener in
// @InjectBinder.
package com.android.pc.ioc.view.listener;

public class OnClick {
}
