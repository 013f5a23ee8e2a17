/*
 * Adds a collapsible header above one scrollable child and turns a downward drag into a refresh.
 * onInterceptTouchEvent takes the gesture from the child once the child is at its top and the
 * finger has moved past the touch slop. onTouchEvent then grows the header. On release it either
 * starts a refresh, calling the listener and blocking new pulls until onHeaderRefreshComplete, or
 * collapses the header.
 */
package cn.selrilor.applib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selrilor.applib.utils.DisplayUtils;

/**
 * 下拉刷新视图：包住一个可滚动的子视图（列表或ScrollView），子视图已在顶部时下拉出头部并刷新
 */
public class PullToRefreshView extends LinearLayout {

	private LinearLayout headerView;
	private TextView headerText;
	/**
	 * The height the header must reach to start a refresh, and the height it keeps while
	 * refreshing; a drag can stretch it to twice this.
	 */
	private int headerHeight;
	private int touchSlop;
	/**
	 * lastY is where the press began and startY is where the pull was detected; both are screen
	 * coordinates.
	 */
	private float lastY, startY;
	private boolean pulling;
	/**
	 * True from release until onHeaderRefreshComplete; while it is true no new pull can start.
	 */
	private boolean refreshing;
	private boolean pullRefreshEnable = true;
	private OnHeaderRefreshListener onHeaderRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerHeight = DisplayUtils.dp2Px(50);
		headerView = new LinearLayout(context);
		headerView.setGravity(Gravity.CENTER);
		headerView.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
		headerText = new TextView(context);
		headerText.setTextColor(Color.GRAY);
		headerText.setPadding(DisplayUtils.dp2Px(10), 0, 0, 0);
		headerView.addView(headerText);
		headerView.setVisibility(View.GONE);
		// Added before the layout's children are inflated, so the header stays on top.
		addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
	}

	/**
	 * 头部只显示进度圈，不显示文字
	 */
	public void onlyShowProgress() {
		headerText.setVisibility(View.GONE);
	}

	/**
	 * This view has no footer (pulling up is never taken), so there is nothing to turn on or off.
	 */
	public void setPullLoadEnable(boolean enable) {
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		onHeaderRefreshListener = listener;
	}

	public void onHeaderRefreshComplete() {
		// Must be called when the refresh is done, or the view never accepts another pull.
		refreshing = false;
		setHeaderHeight(0);
	}

	private boolean canPull(float dy) {
		// Child 0 is always the header, so the content is the first inflated child; with no
		// content only the other checks apply.
		View content = getChildCount() > 1 ? getChildAt(1) : null;
		// Example: with a slop of 8 px, a 10 px downward drag starts a pull if the list is already
		// at its top. canScrollVertically(-1) being true means it can still scroll up.
		return pullRefreshEnable && !refreshing && dy > touchSlop
				&& (content == null || !content.canScrollVertically(-1));
	}

	private void setHeaderHeight(int height) {
		// Changes the LayoutParams set in the constructor, so requestLayout is needed for the new
		// height to show.
		headerView.getLayoutParams().height = height;
		headerView.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
		headerView.requestLayout();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw coordinates are relative to the screen, so the growing header, which shifts this
			// view's content, does not distort the measured distance.
			lastY = ev.getRawY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (canPull(ev.getRawY() - lastY)) {
				pulling = true;
				startY = ev.getRawY();
			}
			break;
		}
		// Once this returns true, the child gets ACTION_CANCEL and later moves come to
		// onTouchEvent.
		return pulling;
	}

	/**
	 * The header grows with half the pull distance. Let go once it is fully out and the refresh
	 * starts; let go earlier and it hides again.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			// Claiming the down event lets later moves arrive here when no child took the press.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!pulling && canPull(ev.getRawY() - lastY)) {
				pulling = true;
				startY = ev.getRawY();
			}
			if (pulling) {
				// With a 100 px threshold, a drag 240 px past startY gives 120 and shows the
				// release text; the header is capped at 200.
				int height = (int) Math.max(0, (ev.getRawY() - startY) / 2);
				setHeaderHeight(Math.min(height, headerHeight * 2));
				headerText.setText(height >= headerHeight ? "松开加载" : "下拉加载");
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling) {
				pulling = false;
				// Compares the height set last, so the test matches what the user saw.
				if (headerView.getLayoutParams().height >= headerHeight) {
					refreshing = true;
					// Snaps to exactly the threshold height while the refresh runs.
					setHeaderHeight(headerHeight);
					headerText.setText("正在加载...");
					if (onHeaderRefreshListener != null) {
						onHeaderRefreshListener.onHeaderRefresh(this);
					}
				} else {
					setHeaderHeight(0);
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}
}
