// Stand-in for the support library's DrawerLayout (android.support.v4.widget.DrawerLayout): a FrameLayout
// whose child with layout_gravity left/start (or right/end) is the drawer. The drawer starts hidden;
// openDrawer/closeDrawer show and hide it and call the DrawerListener; a tap beside an open drawer closes
// it unless locked open. No sliding; the lock mode is kept (it only stops that tap).
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
	public static final int LOCK_MODE_UNLOCKED = 0;
	public static final int LOCK_MODE_LOCKED_CLOSED = 1;
	public static final int LOCK_MODE_LOCKED_OPEN = 2;

	public interface DrawerListener {
		void onDrawerSlide(View drawerView, float slideOffset);

		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);

		void onDrawerStateChanged(int newState);
	}

	private DrawerListener listener;
	private int lockMode = LOCK_MODE_UNLOCKED;

	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			if (edge(getChildAt(i)) != 0) {
				getChildAt(i).setVisibility(View.GONE);
			}
		}
	}

	public void setDrawerListener(DrawerListener listener) {
		this.listener = listener;
	}

	public void setDrawerLockMode(int lockMode) {
		this.lockMode = lockMode;
	}

	/**
	 * The gravity is ignored: one lock mode serves both edges, while the support library keeps one
	 * per edge.
	 */
	public int getDrawerLockMode(int gravity) {
		return lockMode;
	}

	public void openDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		// A gravity with no drawer returns silently here and in closeDrawer. The support library
		// throws IllegalArgumentException.
		if (drawer == null || drawer.getVisibility() == View.VISIBLE) {
			return;
		}
		drawer.setVisibility(View.VISIBLE);
		if (listener != null) {
			listener.onDrawerOpened(drawer);
		}
	}

	public void closeDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer == null || drawer.getVisibility() != View.VISIBLE) {
			return;
		}
		drawer.setVisibility(View.GONE);
		if (listener != null) {
			listener.onDrawerClosed(drawer);
		}
	}

	public boolean isDrawerOpen(int gravity) {
		View drawer = findDrawer(gravity);
		return drawer != null && drawer.getVisibility() == View.VISIBLE;
	}

	// A tap beside an open drawer goes to the layout, not to the content under it.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View drawer = findOpenDrawer();
		if (drawer != null && !inside(drawer, ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View drawer = findOpenDrawer();
		if (drawer == null) {
			return super.onTouchEvent(ev);
		}
		if (ev.getAction() == MotionEvent.ACTION_UP && !inside(drawer, ev) && lockMode != LOCK_MODE_LOCKED_OPEN) {
			closeDrawer(edge(drawer));
		}
		return true;
	}

	private View findOpenDrawer() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (edge(child) != 0 && child.getVisibility() == View.VISIBLE) {
				return child;
			}
		}
		return null;
	}

	private static boolean inside(View view, MotionEvent ev) {
		return ev.getX() >= view.getLeft() && ev.getX() < view.getRight()
				&& ev.getY() >= view.getTop() && ev.getY() < view.getBottom();
	}

	private View findDrawer(int gravity) {
		int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (edge(child) == wanted) {
				return child;
			}
		}
		return null;
	}

	// Gravity.LEFT or Gravity.RIGHT for a drawer child (from its layout_gravity), 0 for content.
	private int edge(View child) {
		int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
		if (gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
			return 0;
		}
		int edge = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		return edge == Gravity.LEFT || edge == Gravity.RIGHT ? edge : 0;
	}
}
