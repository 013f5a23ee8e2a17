/*
 * Shows the current user's message conversations in a swipe list and lets the user delete one by
 * swiping or long-pressing. Rows come from the "getListMessage" task into one list that the
 * adapter also reads. The list's touch listener spots a horizontal swipe on one row and calls
 * appear, which animates that row's swipe button, reveals its delete button and disables the list.
 * disappear runs the animation back and restores the time label and the list. The swiped row's
 * views, the step counter and isOnClick are shared by the touch, click and animation code, and row
 * 0 is never offered for deletion.
 */
package cn.selrilor.applib.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.model.MessageInfo;
import cn.selrilor.applib.model.MessageResponse;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.view.adapter.MessageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的消息界面
 */
public class MessageListView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Sent as the two arguments of "getListMessage"; neither changes here, so every fetch asks for
     * page 1 with up to 100 records.
     */
    private int page = 1;
    private int pageSize = 100;

    /**
     * Compared with a message's sender id to tell which side is the other party; the AttributeSet
     * constructor leaves it 0.
     */
    private long myUid;
    private Context mContext;
    private MessageAdapter adapter;
    /**
     * Shared with the adapter, so every change here is followed by notifyDataSetChanged.
     */
    private List<MessageInfo> list;
    private SwipeListView listView;
    /**
     * Last ACTION_DOWN and ACTION_UP points, compared to tell a swipe from a tap.
     */
    private float upX;
    private float upY;
    private float downX;
    private float downY;
    /**
     * Animation step: appear counts it up from 0 to MAX, and disappear counts it down from MAX-1
     * to -1.
     */
    private int progress = 0;
    private TextView timeView;
    /**
     * delBtn, timeView and swipeButton belong to the row last swiped; they stay null until appear
     * first runs.
     */
    private Button delBtn = null;
    private SwipeDeleteButton swipeButton;
    private static final int MAX = 15;    //滑动最大值
    /**
     * False while a delete button is revealed; the touch listener then spends the next touch on
     * hiding it.
     */
    private boolean isOnClick = true;

    public MessageListView(Context context, long uid) {
        super(context);
        init(context, uid);
    }

    public MessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, 0);
    }

    private void init(Context context, long uid) {
        this.myUid = uid;
        this.mContext = context;
        // The layout is attached to this view before initListView looks the list up by id, so this
        // order is required.
        inflate(mContext, RP.layout(context, "hucn_message_list_fragment"), this);
        initListView();
        this.setOnClickListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initListView() {
        list = new ArrayList<MessageInfo>();
        adapter = new MessageAdapter(mContext, myUid, list);
        listView = (SwipeListView) findViewById(RP.id(mContext, "hucn_message_list"));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // While a button is revealed, every touch is consumed and only hides it, so no
                // item click or new swipe starts.
                if (!isOnClick && swipeButton != null && swipeButton.isShown() && delBtn.isShown()) {
                    disappear();
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    upX = event.getX();
                    upY = event.getY();
                    // A swipe counts only if both points map to the same row and the horizontal
                    // travel is over 20 px; down at x=200 and up at x=150 on row 3 gives 50, so
                    // row 3 reveals its button.
                    int downPosition = listView.pointToPosition((int) downX, (int) downY);
                    int upPosition = listView.pointToPosition((int) upX, (int) upY);
                    // A touch that starts outside every row is left to the list.
                    if (downPosition == AdapterView.INVALID_POSITION) {
                        return false;
                    }
                    // A touch with no movement falls through so the list treats it as an item
                    // click.
                    if (downX == upX && downY == upY) {
                        return false;
                    } else if (downPosition == upPosition && Math.abs(downX - upX) > 20 && swipeButton != null && swipeButton.isShown() && delBtn.isShown()) {
                        disappear();
                    } else if (downPosition == upPosition && Math.abs(downX - upX) > 20) {
                        appear(v, downPosition);
                        return false;
                    }
                }
                return false;
            }
        });
    }

    private void changeFlag(int position) {
        // Marks the conversation as read (isView 1) and redraws so the adapter can show it.
        list.get(position).setIsView(1);
        adapter.notifyDataSetChanged();
    }

    /**
     * 从网络获取数据
     */
    public void getDataFromWeb(final boolean refresh) {
        HUCNDataCenter.getInstance().startTask(mContext, new LibService(), "getListMessage", new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                if (t == null) {
                    return;
                }
                MessageResponse response = (MessageResponse) t;
                if (refresh) {
                    list.clear();
                }
                if (response.getPageBean() != null) {
                    initData(response.getPageBean().getRecordList());
                }
            }
        }, new Object[]{page, pageSize}, false, true);
    }

    private void initData(List<MessageInfo> l) {
        if (l != null) {
            // A null record list adds nothing, but the adapter is still notified.
            list.addAll(l);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the other party's nickname: the receiver when the current user sent the message,
     * otherwise the sender.
     */
    private String getLoginName(int index) {
        MessageInfo info = list.get(index);
        if (info.getSendUser().getId() == myUid) {
            return info.getTakeUser().getNickName();
        } else {
            return info.getSendUser().getNickName();
        }
    }

    public void delete(int index) {
        // The id is read before removal because index no longer points at this message afterwards;
        // the row disappears at once, before the request is sent.
        MessageInfo info = list.get(index);
        final int id = info.getId();
        list.remove(index);
        adapter.notifyDataSetChanged();
        HUCNDataCenter.getInstance().startTask(mContext, new LibService(), "deleteDialogMessage", new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
            }
        }, new Object[]{id}, false, false);
    }

    /**
     * Confirming deletes the row at index, whose other party's name appears in the title.
     */
    private void showDeleteDialog(final int index) {
        HucnDialog dialog = new HucnDialog.Builder(mContext)
                .setTitle("确认删除与" + getLoginName(index) + "对话？", Gravity.CENTER)
                .setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        delete(index);
                    }
                }).create();
        dialog.show();
    }

    /**
     * Marks the row read, then opens the chat page with the other party's id and nickname, chosen
     * the same way as in getLoginName.
     */
    public void onItemClick(int position) {
        changeFlag(position);
        MessageInfo messageInfo = (MessageInfo) adapter.getItem(position);
        String username;
        long uid = 0;
        if (myUid == (messageInfo.getSendUser().getId())) {
            uid = messageInfo.getTakeUser().getId();
            username = messageInfo.getTakeUser().getNickName();
        } else {
            uid = messageInfo.getSendUser().getId();
            username = messageInfo.getSendUser().getNickName();
        }
        PageManager.sendMessage((Activity) mContext, myUid, uid, username);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Position 0 never gets the dialog; returning true consumes the long press so no item
        // click follows.
        if (position != 0) {
            showDeleteDialog(position);
        }
        return true;
    }

    public void onClick(View v) {
        // The list is disabled only by appear, so a click on this view while it is disabled hides
        // the revealed button.
        if (!listView.isEnabled()) {
            disappear();
            listView.setEnabled(true);
        }
    }

    @SuppressLint("HandlerLeak")
    private void appear(View v, final int position) {
        // Row 0 is never revealed.
        if (position == 0) {
            return;
        }
        isOnClick = false;
        // getChildAt takes an index among visible children: position 7 with first visible 5 gives
        // child 2.
        View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
        delBtn = (Button) view.findViewById(RP.id(mContext, "hucn_delete_btn"));
        timeView = (TextView) view.findViewById(RP.id(mContext, "hucn_massage_post_time"));
        swipeButton = (SwipeDeleteButton) view.findViewById(RP.id(mContext, "hucn_swipe_btn"));
        swipeButton.setMax(MAX);
        progress = 0;
        delBtn.setVisibility(View.INVISIBLE);
        timeView.setVisibility(View.GONE);
        final Handler handler = new Handler();
        // The runnable reposts itself with no delay, one step per pass; with MAX 15 it sets steps
        // 0 to 14, and the next pass shows the delete button.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (progress >= MAX) {
                    delBtn.setVisibility(View.VISIBLE);
                } else {
                    swipeButton.setProgress(progress++);
                    swipeButton.invalidate();
                    handler.postDelayed(this, 0);
                }
            }
        });
        // The button hides the reveal and then deletes the row this swipe was made on.
        delBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                disappear();
                delete(position);
            }
        });
        // The list is disabled 100 ms after the reveal starts rather than at once.
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                listView.setEnabled(false);
            }
        };
        mHandler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Needs the row views that appear stored. Counting down from 14, the pass at 0 hides the
     * button, shows the time and sets step 0; the next pass, at -1, only hides and shows again and
     * then stops.
     */
    private void disappear() {
        progress = MAX - 1;
        delBtn.setVisibility(View.INVISIBLE);
        final Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (progress <= 0) {
                    delBtn.setVisibility(View.GONE);
                    timeView.setVisibility(View.VISIBLE);
                }
                if (progress < 0) {
                    return;
                }
                swipeButton.setProgress(progress--);
                swipeButton.invalidate();
                handler.postDelayed(this, 0);
            }
        });
        // Flag and list are restored at once, while the animation is still running.
        isOnClick = true;
        listView.setEnabled(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Item clicks go through only before any reveal or once disappear has set the button to
        // GONE; while it is VISIBLE or INVISIBLE they are ignored.
        if (delBtn == null || delBtn.getVisibility() == View.GONE) {
            onItemClick(position);
        }
    }
}
