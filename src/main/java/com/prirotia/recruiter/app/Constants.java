/*
 * Shared key strings, including the user token key that GKApplication reads from GKPreferences,
 * plus IM account names and virtual-phone settings.
 */
package com.prirotia.recruiter.app;

public class Constants {

	public static final String TOKEN = "user_token";
	
	/** 
	 * 环信IM用户名
	 */
	public interface IM {
		
		String USERNAME = "ease_username";
		String PASSWORD = "ease_password";
		
		String LOGGED_USERNAME = "logged_ease_username";
	}
	
	
	/** 
	 * 虚拟手机号码
	 */
	public static final String IP_PHONE_NUM = "ip_phone_number";
	
	/** 
	 * 用户是否可以使用虚拟号码
	 */
	public static final String USE_IPPHONE = "use_ip_phone";
	
	/** 
	 * 是否需要展现等待接听电话界面
	 */
	public static final String WAIT_PHONE_COMING = "wait_phone_coming";
	
	/** 
	 * 等待接电话的时间
	 */
	public static final String WAIT_PHONE_COMING_TIME = "wait_phone_coming_time";
}
