/*
 * Holds only constants: the request field names, the signing key, and one endpoint URL per server
 * call. Each URL is made at class initialization by appending "api/" and the call's name to
 * BASE_URL.
 */
package com.elvatix.qexpress.http.util;

/**
 * Parameter names, the shared signing key and one URL per server endpoint. The base URL comes from
 * the system property "qexpress.server" and defaults to this machine.
 */
public class HttpUtil {

	public static final String STATUS = "status";
	/**
	 * The TIME value and the TOKEN value belong together: the token is the MD5Util hash of that
	 * same time text joined with KEY, as 32 lower-case hex digits.
	 */
	public static final String TIME = "time";
	public static final String TOKEN = "token";
	public static final String SESSIONID = "sessionid";
	/** Signs every request: token = MD5(time + KEY). */
	public static final String KEY = "qexpress";

	public static final String BASE_URL = System.getProperty("qexpress.server",
			"http://127.0.0.1:8080/");

	public static final String changeVersion = BASE_URL + "api/changeVersion";
	public static final String getNearCouriersAddress = BASE_URL + "api/getNearCouriersAddress";
	public static final String sendCode = BASE_URL + "api/sendCode";
	public static final String login = BASE_URL + "api/login";
	public static final String logout = BASE_URL + "api/logout";
	public static final String avatar = BASE_URL + "api/avatar";
	public static final String updateNickname = BASE_URL + "api/updateNickname";
	public static final String order = BASE_URL + "api/order";
	public static final String voiceOrder = BASE_URL + "api/voiceOrder";
	public static final String waitReply = BASE_URL + "api/waitReply";
	public static final String addPrice = BASE_URL + "api/addPrice";
	public static final String cancelOrder = BASE_URL + "api/cancelOrder";
	public static final String courierSimpleInfo = BASE_URL + "api/courierSimpleInfo";
	public static final String courierDetail = BASE_URL + "api/courierDetail";
	public static final String getCourierLocation = BASE_URL + "api/getCourierLocation";
	public static final String orderList = BASE_URL + "api/orderList";
	public static final String orderDetail = BASE_URL + "api/orderDetail";
	public static final String evaluation = BASE_URL + "api/evaluation";
	public static final String complaint = BASE_URL + "api/complaint";
	public static final String getVoucher = BASE_URL + "api/getVoucher";
	public static final String getMessage = BASE_URL + "api/getMessage";
	public static final String getDeliveryCompany = BASE_URL + "api/getDeliveryCompany";
	public static final String pay = BASE_URL + "api/pay";
}
