/*
 * A ViewPager turned by one runnable that a main-thread Handler posts again and again.
 * startAutoScroll arms it, attaching to a window re-arms a started pager after the interval, and
 * detaching cancels it, so pages only turn while the view is shown. The turn's duration is
 * stretched by a Scroller swapped in through reflection.
 */
package com.dt.idobox.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager that turns to the next page by itself every interval; with cycle on, the last page
 * is followed by the first. The scroll duration factor slows the page turn.
 */
public class AutoScrollViewPager extends ViewPager {
	private long interval = 3000;
	private boolean isCycle = false;
	private double scrollFactor = 1;
	private boolean isAutoScroll = false;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Re-posts itself after every tick even when nothing moves: with 3 pages and cycle off it
	 * stops on index 2 but keeps checking every interval; with fewer than 2 pages it only waits.
	 */
	private final Runnable scrollOnce = new Runnable() {
		@Override
		public void run() {
			int count = getAdapter() == null ? 0 : getAdapter().getCount();
			if (count > 1) {
				int next = getCurrentItem() + 1;
				if (next < count) {
					setCurrentItem(next, true);
				} else if (isCycle) {
					setCurrentItem(0, true);
				}
			}
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScroller();
	}

	public void startAutoScroll(int delayTimeInMills) {
		isAutoScroll = true;
		// Removing first keeps repeated calls from stacking several runnables, which would turn
		// pages faster than the interval.
		handler.removeCallbacks(scrollOnce);
		handler.postDelayed(scrollOnce, delayTimeInMills);
	}

	public void setCycle(boolean isCycle) {
		this.isCycle = isCycle;
	}

	public void setScrollDurationFactor(double scrollFactor) {
		this.scrollFactor = scrollFactor;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isAutoScroll) {
			handler.removeCallbacks(scrollOnce);
			handler.postDelayed(scrollOnce, interval);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(scrollOnce);
		super.onDetachedFromWindow();
	}

	/** ViewPager keeps its Scroller private: this one stretches each scroll by the factor. */
	private void setScroller() {
		try {
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);
			scroller.set(this, new Scroller(getContext(), (Interpolator) interpolator.get(null)) {
				@Override
				public void startScroll(int startX, int startY, int dx, int dy, int duration) {
					// scrollFactor is read at each scroll, so setting it after construction still
					// takes effect; e.g. 250 ms with factor 2 becomes 500 ms. If the private
					// fields are not found, the exception is printed and the normal scroller
					// stays.
					super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
