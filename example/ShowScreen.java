import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.HucnDialogActivity;
import cn.selrilor.applib.utils.RP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part: opens the SDK screen named by -Dmodule (a fragment class) the way PageManager does,
 * in HucnDialogActivity when -Ddialog=true, and prints its title and visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

	@Test
	public void show() {
		String module = System.getProperty("module", "cn.selrilor.applib.ui.fragment.FindPwByWxFragment");
		Class<?> activityClass = Boolean.getBoolean("dialog") ? HucnDialogActivity.class : HucnActivity.class;
		Intent intent = new Intent().putExtra("module", module);
		android.app.Activity activity = Robolectric.buildActivity(activityClass.asSubclass(android.app.Activity.class), intent)
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TextView title = (TextView) activity.findViewById(RP.getIdTitleTv(activity));
		System.out.println("== " + module);
		System.out.println("title: " + (title == null ? "" : title.getText()));
		print(activity.findViewById(1234567), "  ");
	}

	private static void print(View view, String indent) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			String text = tv.getText().toString();
			if (text.length() == 0 && view instanceof EditText && tv.getHint() != null) {
				text = "[" + tv.getHint() + "]";
			}
			if (text.length() > 0) {
				System.out.println(indent + text.replace('\n', ' '));
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
