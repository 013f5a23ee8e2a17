/*
 * Opens HucnActivity on the WeChat password-recovery page, follows its link to the WeChat binding
 * page and presses the title's left button to come back. At each step the test checks which
 * fragment sits in the activity's container and that the shared title text matches that page.
 */
package cn.selrilor.applib.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.selrilor.applib.ui.fragment.BindingWxFragment;
import cn.selrilor.applib.ui.fragment.FindPwByWxFragment;
import cn.selrilor.applib.utils.RP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindPwByWxTest {

	@Test
	public void bindWeChatLinkOpensItsPageAndBackReturns() {
		// The "module" extra chooses the fragment HucnActivity shows first.
		Intent intent = new Intent().putExtra("module", FindPwByWxFragment.TAG);
		HucnActivity activity = Robolectric.buildActivity(HucnActivity.class, intent).setup().get();
		TextView title = (TextView) activity.findViewById(RP.getIdTitleTv(activity));
		assertEquals(activity.getString(RP.string(activity, "hucn_setting_menu33")), title.getText().toString());

		activity.findViewById(RP.id(activity, "hucn_setting_binding_wx_tv")).performClick();
		// The click only queues the fragment change, so the main looper is idled before the
		// container is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BindingWxFragment.TAG, activity.getSupportFragmentManager()
				.findFragmentById(1234567).getTag());
		assertEquals(activity.getString(RP.string(activity, "hucn_setting_binding_wx_title")), title.getText().toString());

		// The left title button acts as back. It must restore both the previous fragment and its
		// title.
		activity.findViewById(RP.getIdTitleLeftBtn(activity)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FindPwByWxFragment.TAG, activity.getSupportFragmentManager()
				.findFragmentById(1234567).getTag());
		assertEquals(activity.getString(RP.string(activity, "hucn_setting_menu33")), title.getText().toString());
	}
}
