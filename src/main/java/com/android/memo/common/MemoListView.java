/*
 * ListView whose rows slide left under a horizontal drag, by changing the row's scrollX, to expose
 * edit and delete views placed past the row's right edge. Both touch hooks route events through
 * slide. slide tracks the pressed row from ACTION_DOWN, decides on the first move past the touch
 * slop whether the gesture is horizontal, and snaps the row open or shut on release. At most one
 * row stays open, and a press on any other row or on empty space closes it.
 */
package com.android.memo.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.memo.R;

/**
 * 条目可以横向滑动的ListView：向左滑动一行，露出行右边外面的编辑和删除，
 * 向右滑回或者按下别的行时关闭。
 */
public class MemoListView extends ListView {
	// 是否可以滑动，删除模式下不可以
	private boolean isSlideEnable = true;
	private int mTouchSlop;
	private float mDownX, mDownY;
	/**
	 * Row scrollX at the press, so dragging an already open row continues from its open position
	 * instead of jumping back.
	 */
	private int mDownScroll;
	private boolean isSliding = false;
	// 按下的行和已经打开的行
	private LinearLayout mItem, mOpenItem;

	public MemoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSlideEnable(boolean slideEnable) {
		isSlideEnable = slideEnable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return slide(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return slide(ev) || super.onTouchEvent(ev);
	}

	/**
	 * 处理横向滑动，返回true时事件已被滑动用掉
	 */
	private boolean slide(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			isSliding = false;
			// Children are recycled views, so the child index is the adapter position minus the
			// first visible position. The cast requires every row to be a LinearLayout.
			int position = pointToPosition((int) mDownX, (int) mDownY);
			mItem = position == INVALID_POSITION ? null
					: (LinearLayout) getChildAt(position - getFirstVisiblePosition());
			if (mOpenItem != null && mOpenItem != mItem) {
				mOpenItem.scrollTo(0, 0);
				mOpenItem = null;
			}
			mDownScroll = mItem != null ? mItem.getScrollX() : 0;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!isSlideEnable || mItem == null) {
				return false;
			}
			float dx = mDownX - ev.getX();
			float dy = mDownY - ev.getY();
			if (!isSliding) {
				// Vertical movement wins ties. Clearing mItem makes the remaining moves of this
				// gesture return false, so the list scrolls.
				if (Math.abs(dy) > mTouchSlop && Math.abs(dy) >= Math.abs(dx)) {
					// 竖向滚动，这次不再滑动
					mItem = null;
					return false;
				}
				if (Math.abs(dx) <= mTouchSlop) {
					return false;
				}
				isSliding = true;
				// 取消列表的按下和点击
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				// Goes straight to the ListView handler, not through slide. The row loses its
				// pressed state and no click fires on release.
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			int scroll = (int) (mDownScroll + dx);
			// Clamped to 0..maxScroll. For example, with edit 100 and delete 120 wide, a 300-pixel
			// drag from closed stops at 220.
			mItem.scrollTo(Math.max(0, Math.min(scroll, maxScroll(mItem))), 0);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!isSliding) {
				return false;
			}
			isSliding = false;
			// 滑过一半时打开，否则关闭
			if (mItem.getScrollX() > maxScroll(mItem) / 2) {
				mItem.scrollTo(maxScroll(mItem), 0);
				mOpenItem = mItem;
			} else {
				mItem.scrollTo(0, 0);
				mOpenItem = null;
			}
			return true;
		default:
			// Other actions, such as a second pointer, are consumed while a slide is under way.
			return isSliding;
		}
	}

	/**
	 * 编辑和删除的总宽度
	 */
	private int maxScroll(LinearLayout item) {
		return item.findViewById(R.id.memo_item_edit).getWidth()
				+ item.findViewById(R.id.memo_item_delete).getWidth();
	}
}
