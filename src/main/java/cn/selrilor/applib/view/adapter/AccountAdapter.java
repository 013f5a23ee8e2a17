/*
 * Lists user accounts in a dropdown. The account equal to selected gets an icon, and each row has
 * a delete button when showDel is set. Tapping delete opens a confirmation dialog. Confirming
 * tells the DropView.IClickListener to clean that user, asks it to hide if this is the last user,
 * then removes the user from the list and refreshes. The list constructor keeps the caller's list,
 * so removals change it too; the array constructor wraps each name in a new User.
 */
package cn.selrilor.applib.view.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selrilor.applib.model.User;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.view.DropView;
import cn.selrilor.applib.view.HucnDialog;

import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends BaseAdapter {

	private boolean showDel;
	private String selected = "";
	private List<User> names;
	private LayoutInflater inflater;
	private Context mContext;
	private DropView.IClickListener listener;

	public void setClickListener(DropView.IClickListener l) {
		this.listener = l;
	}

	public AccountAdapter(Context context, List<User> names) {
		this.inflater = LayoutInflater.from(context);
		this.names = names;
		mContext = context;
		this.showDel = true;
	}

	public AccountAdapter(Context context, String[] names, boolean showDel) {
		this.inflater = LayoutInflater.from(context);
		this.names = initUsers(names);
		mContext = context;
		this.showDel = showDel;
	}

	// init users from names
	private List<User> initUsers(String[] names) {
		// Each User gets only its account set; its other fields keep what User's constructor gives
		// them.
		List<User> users = new ArrayList<User>();
		for (int i = 0; i < names.length; i++) {
			User info = new User();
			info.setAccount(names[i]);
			users.add(info);
		}
		return users;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return names == null ? 0 : names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so a row never carries
		// a listener or visibility from another position.
		convertView = inflater.inflate(
				RP.layout(mContext, "hucn_spinner_layout"), null);
		ImageView icon = (ImageView) convertView.findViewById(RP.id(mContext,
				"hucn_user_icon"));
		ImageView del = (ImageView) convertView.findViewById(RP.id(mContext,
				"hucn_user_del"));
		TextView textView = (TextView) convertView.findViewById(RP.id(mContext,
				"hucn_user_account_tv"));
		if (selected.equals(names.get(position).getAccount())) {
			icon.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so the account text lines up
			// across rows.
			icon.setVisibility(View.INVISIBLE);
		}

		if (showDel)
			del.setVisibility(View.VISIBLE);
		else
			del.setVisibility(View.GONE);

		del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// position is final and captured, so the dialog acts on the row that was tapped
				// when it was bound.
				showDilaog(position);
			}
		});

		textView.setText(names.get(position).getAccount());
		return convertView;
	}

	private void showDilaog(final int positon) {
		// The title is the delete prompt string followed by the account name and a question mark.
		// The negative button only closes the dialog.
		HucnDialog dialog = new HucnDialog.Builder(mContext)
				.setPositiveButton(
						mContext.getString(RP.string(mContext,
								"hucn_confirm")),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								delete(positon);
							}
						})
				.setNegativeButton(
						mContext.getString(RP.string(mContext,
								"hucn_cancle")),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setTitle(
						mContext.getString(RP.string(mContext,
								"hucn_account_delete"))
								+ names.get(positon).getAccount() + "?").create();
		dialog.show();
	}

	private void delete(int position) {
		// The listener is told before the list changes, so clean receives the User that is still
		// at that position.
		if (listener != null) {
			listener.clean(names.get(position));
			// The size is checked before the removal, so 1 means this delete empties the list and
			// the dropdown is asked to hide.
			if (names.size() == 1) {
				listener.hide();
			}

		}
		deleteAccount(position);
		names.remove(position);
		notifyDataSetChanged();
	}

	private void deleteAccount(int position) {

	}

}
