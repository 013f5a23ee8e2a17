/*
 * Hosts a MessageListView for the bundle's "uid" user. On first creation it loads the list and
 * registers a "message" listener with HUCNMonitor that reloads the whole list each time the
 * monitor calls it. It then asks the monitor to stay connected. Later calls reuse the same view
 * and only set the title bar again.
 */
package cn.selrilor.applib.ui.fragment;

import android.view.View;

import cn.selrilor.applib.biz.ser.HUCNMonitor;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.view.MessageListView;

/**
 * 消息列表界面Fragment
 */
public class MessageListFragment extends HucnFragment implements View.OnClickListener {

    public static final String TAG = MessageListFragment.class.getName();
    private MessageListView view;

    @Override
    protected View initView() {
        if (view == null) {
            view = new MessageListView(getMainActivity(), mBundle.getLong("uid"));
            view.getDataFromWeb(true);
            // The listener is registered only while the view is first built, so showing the
            // fragment again does not register it twice.
            startConnection();
        }
        setTitleLayout(getString(RP.string(getMainActivity(), "hucn_message_center")), RP.drawable(getMainActivity(), "hucn_btn_back"), 0, this);
        return view;
    }

    @Override
    protected String setTag() {
        return TAG;
    }

    /**
     * 开始收取消息
     */
    private void startConnection() {
        HUCNMonitor.getInstance().addConnectedListener("message", new HUCNMonitor.IConnectListener() {
            @Override
            public void accept(int count) {
                // The count passed in is ignored; each notification triggers a full reload of the
                // list.
                view.getDataFromWeb(true);
            }
        });
        HUCNMonitor.getInstance().stayConnected(getMainActivity());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == RP.id(getMainActivity(), "hucn_left_btn")) {
            getMainActivity().onBackPressed();
        }
    }

}
