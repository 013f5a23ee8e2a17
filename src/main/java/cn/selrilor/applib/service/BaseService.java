/*
 * Gives service classes an IHttpManager obtained from NetUtil.getInstance() and passes session-id
 * and configuration calls straight through to it. Subclasses issue their requests through the
 * protected client field.
 */
package cn.selrilor.applib.service;

import android.content.Context;

import cn.selrilor.applib.https.IHttpManager;
import cn.selrilor.applib.https.NetUtil;

public abstract class BaseService {

	/**
	 * Set by both constructors before any method runs, so the accessor and config methods below
	 * can call it without a null check.
	 */
	protected IHttpManager client = null;

	protected BaseService() {
		client = NetUtil.getInstance();
	}

	protected BaseService(String sessionId) {
		client = NetUtil.getInstance();
		// The session id is stored on the client, not on this object, so getSessionId returns
		// whatever the client currently holds.
		client.setSessionId(sessionId);
	}

	public void setSessionId(String sessionId) {
		this.client.setSessionId(sessionId);
	}

	public String getSessionId() {
		return this.client.getSessionId();
	}

	public void config(Context context, String type, Boolean saveCache, Boolean refresh) {
		this.client.config(context, type, saveCache, refresh);
	}

}
