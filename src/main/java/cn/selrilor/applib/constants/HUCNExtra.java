/*
 * Key names under which values are put into and read back from Intent extras, plus a pair of
 * request and result codes. Sender and receiver must use the same constant, because lookups match
 * the exact string, including its case.
 */
package cn.selrilor.applib.constants;

/**
 * attr of intent
 * 
 */
public interface HUCNExtra {
	public static final String URL = "url";
	public static final String DATA = "data";
	public static final String PUSH = "push";
	public static final String MODULE = "module";
	public static final String AMOUNT = "amount";
	public static final String FRAGMENT = "fragment";
	public static final String PAYTYPE = "payType";
	public static final String GAMEID = "gameId";
	public static final String GAMENAME = "gameName";
	public static final String SERVERID = "serverId";
	public static final String EXTRAINFO = "extraInfo";
	public static final String NOTIFYURL = "notifyUrl";
	public static final String PREPAY = "prepay";
	public static final String PUSHDATA = "PUSHDATA";
	public static final String PUSHTIMESTAMP = "PUSHTIMESTAMP";
	public static final String UID = "uid";
	public static final String UNIT = "unit";
	public static final String MOBILE = "mobile";
	public static final String MESSAGE = "message";
	public static final String USERNAME = "username";
	public static final String SESSIONID = "sessionId";
	public static final String PROTECTION = "protection";

	/**
	 * The two codes are distinct fixed ints, so code that compares a returned request or result
	 * code against them can tell the two apart.
	 */
	public static final int REQUESTCODE = 0x003db;
	public static final int RESULTCODE = 0x003dd;
}
