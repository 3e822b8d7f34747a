package it.jalmerex.mbeans.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds one child at its own full size and reports horizontal swipes over it, so the caller can
 * change page itself. Only clearly horizontal moves are taken from the child: vertical scrolls,
 * taps and long presses still reach it.
 */
public class HorizontalPager extends ViewGroup {

	/**
	 * Told of each swipe: -1 when the finger moved right (previous page), 1 when it moved left.
	 */
	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	private OnScreenSwitchListener onScreenSwitchListener;
	private boolean modalityEasy;
	private final int touchSlop;
	private float downX, downY;

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		onScreenSwitchListener = listener;
	}

	/**
	 * Swipes are watched only in easy mode; otherwise every touch goes to the child untouched.
	 */
	public void setModalityEasy(boolean easy) {
		modalityEasy = easy;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Every child is forced to the pager's full size, whatever its own layout params ask for.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			// r - l and b - t are the pager's size in its own coordinates. Every child is laid at
			// 0,0, so the children overlap. For example, l 10 and r 490 give each child a width of
			// 480.
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once this returns true, the child gets ACTION_CANCEL and the rest of the gesture comes
		// to onTouchEvent.
		return modalityEasy && isSwipe(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Reached after an intercept, or when the child leaves the touch to the pager.
		if (!modalityEasy)
			return false;
		// The result is ignored. Returning true keeps the gesture coming here, so the ACTION_UP
		// that reports the swipe is seen.
		isSwipe(ev);
		return true;
	}

	/**
	 * True once the finger has gone past the touch slop mostly sideways. The lift of such a move
	 * is reported to the listener.
	 */
	private boolean isSwipe(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			return false;
		}
		float dx = ev.getX() - downX;
		// Example with a slop of 16: dx 40 and dy 15 is a swipe, since 40 > 16 and 40 > 30. With
		// dy 25 it is not, since 40 < 50.
		boolean swipe = Math.abs(dx) > touchSlop && Math.abs(dx) > 2 * Math.abs(ev.getY() - downY);
		if (swipe && ev.getActionMasked() == MotionEvent.ACTION_UP && onScreenSwitchListener != null)
			onScreenSwitchListener.onScreenSwitched(dx > 0 ? -1 : 1);
		return swipe;
	}
}
