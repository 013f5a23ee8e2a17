/*
 * A ListView with no added behaviour, so layouts can declare the list; only the constructor that
 * layout inflation calls is provided.
 */
package cn.selrilor.applib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可滑动删除的列表。The swipe itself is read by the owner's touch listener (MessageListView), which
 * slides in the row's SwipeDeleteButton; the list only has to be declared in the layout.
 */
public class SwipeListView extends ListView {

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
