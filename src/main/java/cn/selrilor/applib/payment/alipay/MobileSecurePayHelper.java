/*
 * Checks whether the secure payment service is installed and, if it is not, offers to install a
 * plugin bundled in assets. detectMobile_sp asks MobileSecurePayer for the service intent. On a
 * miss it copies the plugin apk into the cache directory and then shows either an install prompt
 * or, when the copy fails, an alert. The activity given to the constructor is used for every
 * dialog, asset read and install call.
 */
package cn.selrilor.applib.payment.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import cn.selrilor.applib.utils.AppHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 检测安全支付服务是否安装，未安装时提示安装assets中的支付插件
 */
public class MobileSecurePayHelper {
	private Activity mContext;

	public MobileSecurePayHelper(Activity context) {
		this.mContext = context;
	}

	public boolean detectMobile_sp() {
		// Returns true at once when the service is present. Otherwise a dialog is shown and the
		// method still returns false, so the caller knows the payment cannot go on yet.
		boolean isExist = MobileSecurePayer.getServiceIntent(mContext) != null;
		if (!isExist) {
			File apk = retrieveApkFromAssets();
			if (apk == null) {
				BaseHelper.showDialog(mContext, ApliayString.$提示$, ApliayString.$支付宝控件的安装文件不存在$,
						android.R.drawable.ic_dialog_alert);
			} else {
				showInstallConfirmDialog(apk.getAbsolutePath());
			}
		}
		return isExist;
	}

	/**
	 * 把assets中的插件复制到缓存目录，没有时返回null
	 */
	private File retrieveApkFromAssets() {
		// The asset and the cache file share this name, so each run overwrites the earlier copy.
		String fileName = PartnerConfig.ALIPAY_PLUGIN_NAME + ".apk";
		File file = new File(mContext.getCacheDir(), fileName);
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = mContext.getAssets().open(fileName);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// 安装程序需要读取该文件
			file.setReadable(true, false);
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Failures while closing are only logged; the value already chosen in try or catch is
			// still returned.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showInstallConfirmDialog(final String apkPath) {
		new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(ApliayString.$安装提示$).setMessage(ApliayString.$为保证您的交易安全需要您_C46$)
				.setPositiveButton(ApliayString.$确定$, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// AppHelper.install starts the system installer in a new task and returns
						// at once, so the toast appears while the installer opens.
						AppHelper.install(mContext, apkPath);
						Toast.makeText(mContext, ApliayString.$支付宝控件安装后请重新充_C13$, Toast.LENGTH_LONG).show();
					}
				}).setNegativeButton(ApliayString.$取消$, null).show();
	}
}
