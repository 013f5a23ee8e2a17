/*
 * Searches gift bags by keyword and lists the results. The layout is inflated once, and the search
 * button hides the keyboard and sends a single request through HUCNDataCenter. The success
 * callback refills the shared list behind the ListView adapter. Because GiftBagListAdapter
 * receives the same list instance, results appear by changing that list and calling
 * notifyDataSetChanged, never by building a new adapter. The title bar's left button goes back
 * through the activity's back handling.
 */
package cn.selrilor.applib.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.model.GameBagSearchForm;
import cn.selrilor.applib.model.GiftBag;
import cn.selrilor.applib.model.GiftBagListModel;
import cn.selrilor.applib.model.GiftPageBean;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.AppHelper;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.adapter.GiftBagListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 礼包搜索界面Fragment
 */
public class GiftBagSearchFragment extends HucnFragment implements View.OnClickListener {
    public static final String TAG = GiftBagSearchFragment.class.getName();
    private View view;
    private GiftBagListAdapter adapter;
    private EditText content; // 搜索关键字输入框
    private Button search; // 搜索按钮
    private List<GiftBag> list = new ArrayList<GiftBag>();
    private ListView resultListView; // 搜索结果展示列表

    @Override
    protected View initView() {
        // The root view is kept across calls, so returning to this fragment reuses the inflated
        // layout, its listeners and the last results; only the title bar is set again each time.
        if (view == null) {
            view = inflater.inflate(RP.layout(getMainActivity(), "hucn_search_gift_bag"), null);
            getInfView();
        }
        setTitleLayout(getString(RP.string(getMainActivity(), "hucn_gift_bag_search")), RP.drawable(getMainActivity(), "hucn_btn_back"), 0, this);
        return view;
    }

    private void getInfView() {
        content = (EditText) view.findViewById(RP.id(getMainActivity(), "hucn_keyword_gift_bag_search"));
        search = (Button) view.findViewById(RP.id(getMainActivity(), "hucn_btn_gift_bag_search"));
        resultListView = (ListView) view.findViewById(RP.id(getMainActivity(), "hucn_gift_bag_search_listview"));
        // The adapter holds this exact list object, so results must be added to `list` in place;
        // assigning a new list to the field would leave the adapter showing the old one.
        adapter = new GiftBagListAdapter(getMainActivity(), list);
        resultListView.setAdapter(adapter);

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before searching so that it does not cover the result
                // list.
                AppHelper.hideSoftInput(getMainActivity());
                searchData();
            }
        });
    }

    /**
     * 查询数据
     */
    private void searchData() {
        // Whitespace is trimmed first, so a keyword of only spaces counts as empty and ends with a
        // toast before any request is made.
        String keyword = content.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            ToastUtil.showMessage(getMainActivity(), "请输入搜索关键字");
            return;
        }
        GameBagSearchForm model = new GameBagSearchForm();
        model.setTitle(keyword);
        // Both values are fixed and no later page is ever requested, so each search is exactly one
        // request.
        model.setpN(1);
        model.settN(100);

        HUCNDataCenter.getInstance()
                .startTask(getMainActivity(), new LibService(), "getSearchGiftBag", new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object t) {
                        super.onSuccess(t);
                        if (t != null) {
                            // The old results are cleared before the response is checked, so a
                            // search with no hits empties the visible list; that is why the empty
                            // branch still notifies the adapter.
                            list.clear();
                            GiftPageBean bean = (GiftPageBean) t;
                            GiftBagListModel m = bean.getPageBean();
                            if (m == null || m.getRecordList() == null || m.getRecordList().size() == 0) {
                                adapter.notifyDataSetChanged();
                                ToastUtil.showMessage(getMainActivity(), "无搜索结果，请更换关键字再试试。");
                                return;
                            }
                            if (m.getRecordList() != null) {
                                list.addAll(m.getRecordList());
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }, new Object[]{model}, true, true);
    }

    @Override
    protected String setTag() {
        return TAG;
    }

    /**
     * Only the title bar's left button arrives here; the search button has its own listener set in
     * getInfView.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == RP.id(getMainActivity(), "hucn_left_btn")) {
            getMainActivity().onBackPressed();
        }
    }
}
