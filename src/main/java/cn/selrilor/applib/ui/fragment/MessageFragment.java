/*
 * Runs a one-to-one chat with the user whose id comes from the bundle as "tuid". The first open
 * loads the newest three messages, and a pull on the header loads older history. The send box adds
 * a local message at once and later replaces it with the server's copy, while a Handler polls for
 * unread messages. Paging state (page, pagesize, loading) is shared by loadMore, getDataFromWeb
 * and initData, so the first pull reloads page 1 with size 10 and skips the three items already
 * shown. Polling waits 30 s, drops to 6 s after each poll, resets to 30 s on every resume and
 * stops while queryData is false. The same Handler drives the tip text after the first successful
 * send.
 */
package cn.selrilor.applib.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.model.MessageInfo;
import cn.selrilor.applib.model.MessageResponse;
import cn.selrilor.applib.model.MessageSendResponse;
import cn.selrilor.applib.model.User;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.AppHelper;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.view.BBSChatView;
import cn.selrilor.applib.view.PullToRefreshView;
import cn.selrilor.applib.view.ReplayBottomView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 消息聊天界面Fragment
 */
public class MessageFragment extends HucnFragment implements View.OnClickListener {

    public static final String TAG = MessageFragment.class.getName();
    private View view;
    private BBSChatView chatView;
    private ReplayBottomView replayBottomView;
    private PullToRefreshView mPullToRefreshView; // 下拉刷新视图
    private ScrollView mScrollView; // 内容滚动视图
    private long tuid; // 对话对象uid
    private int page = 1; // 初始页
    private boolean isFirst = true; // 是否首次发送消息成功
    private final int initPage = 3; // 初始加载数据量
    private int pagesize = initPage; // 每页默认展示多少条数据
    /**
     * Set by every history request and cleared only when a full page comes back; a short page, a
     * missing page or a request that never succeeds leaves it true, so loadMore ignores all later
     * pulls.
     */
    private boolean loading; // 是否处于下拉加载更多状态
    private TextView tipView;
    /**
     * Gate for polling: true from onResume to onStop. When it is false, a due poll is dropped
     * without being rescheduled, so polling stays off until the next onResume.
     */
    private boolean queryData;
    private final int FAST_DELAYMILLIS = 6000; // 未读消息轮询间隔，6s
    private final int SLOW_DELAYMILLIS = 30000; // 首次轮询及提示信息延时，30s
    private int delayMillis = SLOW_DELAYMILLIS;

    @Override
    protected View initView() {
        if (view == null) {
            // The bundle values are read only while the view is first built; reusing the view
            // keeps the first tuid.
            tuid = mBundle.getLong("tuid");
            int rid = AppHelper.getResources(getMainActivity(), "hucn_message_chat_view", "layout");
            view = inflater.inflate(rid, null);
            getInfView();
            getDataFromWeb(1, initPage);
        }
        setTitleLayout(mBundle.getString("username"), RP.drawable(getMainActivity(), "hucn_btn_back"), 0, this);
        return view;
    }

    @Override
    protected String setTag() {
        return TAG;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void getInfView() {
        tipView = (TextView) view.findViewById(RP.id(getMainActivity(), "hucn_chat_message_tip_tv"));
        mScrollView = (ScrollView) view.findViewById(RP.id(getMainActivity(), "hucn_scroll_view"));
        chatView = (BBSChatView) view.findViewById(RP.id(getMainActivity(), "hucn_chat_view"));
        replayBottomView = (ReplayBottomView) view.findViewById(RP.id(getMainActivity(), "hucn_replay_bottom_view"));
        mPullToRefreshView = (PullToRefreshView) view.findViewById(RP.id(getMainActivity(), "hucn_pull_refresh_view"));
        // Only the header (older history) can be pulled; loading more at the bottom is turned off.
        mPullToRefreshView.onlyShowProgress();
        mPullToRefreshView.setPullLoadEnable(false);
        mPullToRefreshView.setOnHeaderRefreshListener(headerRefreshListener);
        replayBottomView.setListener(new ReplayBottomView.OnClickSendMsg() {
            @Override
            public void onClick(String s) {
                if (!TextUtils.isEmpty(s)) {
                    // The send time in milliseconds is the key that links the local placeholder to
                    // the server's reply in sendMessage's callback.
                    String tag = String.valueOf(System.currentTimeMillis());
                    // Index -1 makes initData add the message unconditionally, unlike the history
                    // path, which passes 0.
                    initData(initData(s), tag, -1);
                    sendMessage(tag, s);
                    scrollToBottom(100);
                }
            }
        });
        replayBottomView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollToBottom(200);
                return false;
            }
        });
        // Id 1 with the "isShow" flag shows a prompt tip; id 2 hides the reply bar, so that dialog
        // is read-only.
        if (tuid == 1 && mBundle.getBoolean("isShow")) {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText("请详细描述您的问题");
        } else if (tuid == 2) {
            replayBottomView.setVisibility(View.GONE);
        }
        // Queues the first poll 30 s ahead; onResume removes this message and queues its own, so
        // only one poll is pending at a time.
        handler.sendEmptyMessageDelayed(1, delayMillis);
    }

    /**
     * 滑到底部
     */
    private void scrollToBottom(long delayMillis) {
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, delayMillis);
    }

    /**
     * 发送消息到服务器
     *
     * @param tag 标记，用以更新在最后一次发送消息界面的状态
     * @param msg 发送的内容
     */
    private void sendMessage(final String tag, String msg) {
        HUCNDataCenter.getInstance()
                .startTask(getMainActivity(), new LibService(), "sendMessage", new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object t) {
                        super.onSuccess(t);
                        if (t != null) {
                            MessageSendResponse response = (MessageSendResponse) t;
                            if (response.getMessage() != null) {
                                // 用服务器返回的消息更新已发送的消息
                                chatView.updateItemView(tag, response.getMessage());
                            }
                            // Only the first successful send per fragment shows the connecting
                            // tip; message 3 then schedules the "busy" text 30 s later.
                            if (isFirst) {
                                isFirst = false;
                                // 显示正在连接客服提示
                                handler.sendEmptyMessage(3);
                            }
                        }
                    }
                }, new Object[]{tuid, msg, 1L}, false, true);
    }

    private List<MessageInfo> initData(String s) {
        // Builds a single placeholder message: the sender id comes from the bundle's "uid", the
        // receiver is an empty User, and the time is the local clock until the server copy
        // replaces it.
        List<MessageInfo> infos = new ArrayList<MessageInfo>();
        MessageInfo m = new MessageInfo();
        m.setContent(s);
        User sendUser = new User();
        User takeUser = new User();
        sendUser.setId(mBundle.getLong("uid"));
        m.setSendUser(sendUser);
        m.setTakeUser(takeUser);
        m.setTime(System.currentTimeMillis());
        infos.add(m);
        return infos;
    }

    /**
     * 从服务器获取多条聊天消息
     *
     * @param p    加载第p页
     * @param size 每页大小
     */
    private void getDataFromWeb(int p, int size) {
        loading = true;
        HUCNDataCenter.getInstance()
                .startTask(getMainActivity(), new LibService(), "getDialogMessage", new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object t) {
                        super.onSuccess(t);
                        if (t == null)
                            return;
                        MessageResponse response = (MessageResponse) t;
                        if (response.getPageBean() != null && response.getPageBean().getRecordList() != null) {
                            // 最后一次请求的消息数量小于size,停止后面的刷新处理
                            if (response.getPageBean().getRecordList().size() < pagesize) {
                                // Fewer records than a page means the history is exhausted, so
                                // pulling is switched off; loading stays true. Example: pagesize
                                // 10 and 7 records returned gives a last page.
                                mPullToRefreshView.setPullRefreshEnable(false);
                            } else if (response.getPageBean().getRecordList().size() == pagesize) {
                                loading = false;
                            }
                            // The content height is measured before and after the history is
                            // inserted so that scrollToTop can keep the same messages on screen.
                            int oldHeight = chatView.getContentHeight();
                            initData(response.getPageBean().getRecordList(), null, 0);
                            scrollToTop(oldHeight);
                        } else {
                            mPullToRefreshView.setPullRefreshEnable(false);
                        }
                    }

                    @Override
                    public void onFinish(Object t) {
                        super.onFinish(t);
                        loadComplete();
                    }
                }, new Object[]{tuid, p, size}, false, true);
    }

    /**
     * 本方法仅用于给view添加数据
     *
     * @param array
     */
    private void initData(List<MessageInfo> array, String tag, int index) {
        if (array == null)
            return;
        for (int i = 0; i < array.size(); i++) {
            // 首页扩大页大小后重新加载时，跳过已显示的前几条
            if (page != 1 || pagesize == initPage || i >= initPage || index != 0) {
                chatView.addView(mBundle.getLong("uid"), array.get(i), tag, index);
            }
        }
    }

    /**
     * 加载历史消息后保持原有的滚动位置
     *
     * @param oldHeight
     */
    private void scrollToTop(final int oldHeight) {
        // Posted so that the height is read after the new views are laid out. Example: old height
        // 800 and new height 2000 scroll to y = 1200, which keeps the previously top message in
        // place.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                int height = chatView.getContentHeight();
                mScrollView.scrollTo(0, height - oldHeight);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == RP.id(getMainActivity(), "hucn_left_btn")) {
            getMainActivity().onBackPressed();
        }

    }

    /**
     * 下拉刷新
     */
    private PullToRefreshView.OnHeaderRefreshListener headerRefreshListener = new PullToRefreshView.OnHeaderRefreshListener() {

        @Override
        public void onHeaderRefresh(PullToRefreshView view) {
            loadMore();
        }

    };

    private void loadMore() {
        if (!loading) {
            // The first pull keeps page 1 and only widens pagesize from 3 to 10; each later pull
            // moves to the next 10-item page (2, 3, …).
            if (pagesize != initPage) {
                page++;
            }
            if (page == 1 && pagesize == initPage) {
                pagesize = 10;
            }
            getDataFromWeb(page, pagesize);
        }
    }

    private void loadComplete() {
        // 结束加载动画
        mPullToRefreshView.onHeaderRefreshComplete();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // 隐藏系统提示信息
                    tipView.setVisibility(View.GONE);
                    break;
                case 1: // 获取最新留言信息
                    // When polling is off, nothing reschedules message 1, so the loop ends here
                    // until onResume restarts it.
                    if (queryData)
                        getUnReadMessage();
                    break;
                case 2: // 显示系统提示信息
                    // Only the text changes here; the tip is visible only if it was shown earlier
                    // and has not been hidden by message 0.
                    tipView.setText("当前客服坐席繁忙，请留言。");
                    break;
                case 3: // 显示占位提示信息
                    tipView.setText("正在连接客服，请稍后...");
                    handler.sendEmptyMessageDelayed(2, SLOW_DELAYMILLIS);
                    break;
                default:
                    break;
            }
        }
    };

    private void getUnReadMessage() {
        HUCNDataCenter.getInstance()
                .startTask(getMainActivity(), new LibService(), "getUnReadMessage", new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object t) {
                        super.onSuccess(t);
                        if (t != null) {
                            MessageResponse response = (MessageResponse) t;
                            List<MessageInfo> list = response.getPageBean() == null ? null : response.getPageBean().getRecordList();
                            if (list != null && list.size() > 0) {
                                // The received list is reversed before being added, so the last
                                // record in the response is added first; then the tip is hidden
                                // and the view scrolls to the newest message.
                                Collections.reverse(list);
                                handler.sendEmptyMessage(0);
                                initData(list, null, -1);
                                scrollToBottom(10);
                            }
                        }
                    }

                    @Override
                    public void onFinish(Object t) {
                        super.onFinish(t);
                        // After the first poll, the interval drops to 6s. The next poll is
                        // scheduled whether this request succeeded or not, in place of one
                        // that a resume during the request scheduled.
                        delayMillis = FAST_DELAYMILLIS;
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, delayMillis);
                    }
                }, new Object[]{tuid}, false, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        queryData = true;
        // Each resume restarts polling at the slow 30 s interval, replacing any pending poll.
        delayMillis = SLOW_DELAYMILLIS;
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, delayMillis);
    }

    @Override
    public void onStop() {
        super.onStop();
        queryData = false;
    }
}
