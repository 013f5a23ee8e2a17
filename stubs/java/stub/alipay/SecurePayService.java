// Stand-in for Alipay's secure-payment service (bound by action com.alipay.android.app.SECURE_PAY): takes the
// order from a Message's "order" and answers msg.replyTo with "result" in the payment app's result format. It
// answers unpaid (4000); a test may set status to 9000 (paid) or 6001 (cancelled) itself.
package stub.alipay;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class SecurePayService extends Service {
	public static volatile String status = "4000";
	public static volatile String lastOrder;

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			lastOrder = msg.getData().getString("order");
			String memo = "9000".equals(status) ? "支付成功" : "6001".equals(status) ? "用户取消" : "订单未支付";
			Message reply = Message.obtain();
			Bundle data = new Bundle();
			data.putString("result", "resultStatus={" + status + "};memo={" + memo + "};result={" + lastOrder + "}");
			reply.setData(data);
			try {
				msg.replyTo.send(reply);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
}
