package com.prirotia.recruiter.http;

/**
 * Endpoint URLs. Constants ending in "=" expect the caller to append the value, e.g.
 * GET_ROBOT_HISTORY plus the chat username.
 */
public class GKApi {
	//是否是开发模式，设置该值来区分开发环境和生产环境接口访问
	private static boolean IS_DEV = false;
	
	/**
	 * 服务器api接口地址，默认为生产地址
	 */
	private static final String SERVER = IS_DEV ? "https://api-dev.example/api/v1/" : "https://api-one.example/api/v1/";
	/**
	 * SERVER and SERVER2 are fixed when the class loads, so IS_DEV only takes effect when set
	 * here. In dev mode both use one host.
	 */
	private static final String SERVER2 = IS_DEV ? "https://api-dev.example/api/v1/" : "https://api-two.example/api/v1/";
	
	/**
	 * IM userinfo
	 */
	public final static String GET_USER_INFOS = SERVER + "recruit/im/applications/" + "?app_ids=";
	/**
	 * 【RichMessage】从七牛获取图片上传所需的token
	 */
	public final static String GET_QINIU_TOKEN= SERVER + "util/uptoken/";
	/**
	 * 【机器人】机器人问候语请求接口的接入
	 */
	public final static String GET_ROBOT_HISTORY= SERVER2 + "bb/chat_history/new/" + "?chat_candidate_username=";

	/**
	 * 【VOIP】：专属号码的判断功能接口接入
	 */
	public final static String IS_YUN_PHONE_PRE = SERVER2 + "yuntongxun/freecall/check/" + "?application=";
	/**
	 * 【VOIP】：【专属号码开通】：专属号码通知接口接入
	 */
	public final static String NOTICE_YUN_PHONE =SERVER2 + "yuntongxun/freecall/check/";
	/**
	 * 【VOIP】：专属号码获取接口的接入
	 */
	public final static String GET_YUN_PHONE = SERVER2 + "yuntongxun/callback/";
	/**
	 * IM招聘方曝光接口
	 */
	public final static String GET_IM_NOTIFI = SERVER2 + "recruit/im/notification/";
	
}
