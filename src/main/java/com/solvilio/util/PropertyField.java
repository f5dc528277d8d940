/*
 * Holds the app's shared constants: server endpoint addresses built by joining a base host with a
 * path, plus fixed string keys and values. There are two bases. HOST feeds SERVER_URI and every
 * endpoint derived from it, while HOST_LOGING feeds the image root, SERVER_URI_LOGING and the
 * login, SMS-code, registration, user-edit, city and ad scripts. Most fields are static final
 * Strings built only from literals, so Java treats them as compile-time constants and copies them
 * into any class that reads them; such classes must be recompiled after a value changes.
 */
package com.solvilio.util;

/**
 * 所有静态变量配置
 */
public class PropertyField {
	//常用数据长度
	public static final int COMMON_SIZE = 10;
	/**
	 * Changing this moves every SERVER_URI endpoint at once; the HOST_LOGING endpoints stay where
	 * they are.
	 */
	public static final String HOST = "https://api.groupbuy.example:8080";
	public static final String HOST_LOGING="https://tuan.groupbuy.example";
	/**
	 * Ends with a slash, so a relative image path can be appended without adding one.
	 */
	public static final String IMAGE_SERVER_URI = HOST_LOGING
			+ "/static/";
	// 服务器地址
	public static final String SERVER_URI = HOST+"/groupapi/api";
	/**
	 * Same api path as SERVER_URI, but on the HOST_LOGING base.
	 */
	public static final String SERVER_URI_LOGING = HOST_LOGING+"/groupapi/api";
	/**
	 * These scripts sit directly under HOST_LOGING in the appapi path and do not go through the
	 * groupapi path.
	 */
	public static final String SERVER_URI_LOGIIN_1 = HOST_LOGING+"/appapi/login.php";
	public static final String SERVER_URI_GETSMSCODE_1 = HOST_LOGING+"/appapi/getsmscode.php";
	public static final String SERVER_URI_REGIST_1 = HOST_LOGING+"/appapi/register.php";
	public static final String EDIT_USER_NAME =HOST_LOGING+"/appapi/edituser.php";
	public static final String GET_AREA_URI =HOST_LOGING+"/appapi/city.php";
	//广告地址
	public static final String AD_URI = HOST_LOGING+"/appapi/ad.php?type=3";
	/**
	 * From here, endpoints follow one pattern: SERVER_URI plus a slash, an action name, an
	 * underscore and a method name.
	 */
	public static final String GET_TEAM_INFO_LIST_URI = SERVER_URI + "/TeamAction_getTeamInfoList";
	public static final String GET_MAP_LIST_URI = SERVER_URI + "/TeamAction_getMapTeamList";
	public static final String GET_ZHOUBIAN_LIST_URL = SERVER_URI + "/TeamAction_getNearTeamList";
	public static final String GET_ALL_CATEGORY = SERVER_URI + "/CategoryAction_getCategorys";
	
	public static final String GET_COLLECT_LIST_URI = SERVER_URI + "/CollectAction_getMyCollection";
	
	public static final String DEL_COLL_URI = SERVER_URI + "/CollectAction_cancelCollect";
	
	public static final String GET_TOP_CLASS_URI = SERVER_URI + "/CategoryAction_getTopCategorys";
	
	public static final String GET_CLASS_BY_FID_URI = SERVER_URI + "/CategoryAction_getCategorysByFid";
	
	public static final String CHECK_COLL_URI = SERVER_URI + "/CollectAction_isCollect";
	
	public static final String ADD_COLLECT_URI = SERVER_URI + "/CollectAction_addCollect";
	
	public static final String GET_TEAM_DETAIL_INFO_URI = SERVER_URI + "/TeamAction_getTeamInfoById";
	public static final String GET_TUANGo_HTML_URI = SERVER_URI + "/TeamAction_getPropertyHtml";
	
	public static final String GET_AD_LIST_INFO_URI= SERVER_URI + "/AdAction_getAdList";
	public static final String GET_PALCE_LIST_INFO_URI= SERVER_URI + "/CategoryAction_getRegion";
	
	public static final String GET_MY_COUNT_URI= SERVER_URI + "/UserAction_getMyAccount";
	public static final String GET_COUNT_URI= SERVER_URI + "/CouponAction_getCountInfo";
	
	public static final String UPDATE_ADDRESS_URI= SERVER_URI + "/UserAction_uptAddress";
	
	public static final String BIND_MOBILE_URI= SERVER_URI + "/BindAction_bindMobile";
	public static final String ORDER_BUY_URI= SERVER_URI + "/OrderAction_buy";
	
	public static final String GET_TICKET_LIST_URI= SERVER_URI + "/CouponAction_getMyCouponion";
	/**
	 * Both this and GET_TICKET_LIST_URI are defined, and they point at different actions.
	 */
	public static final String GET_TICKET_LIST_URI_NEW= SERVER_URI + "/OrderAction_getMyCouponOrders";
	public static final String GET_COLLECT_NUM_URI= SERVER_URI + "/CollectAction_getMyCollectionCount";
	public static final String YJFK_URL= SERVER_URI + "/FeedbackAction_suggest";
	public static final String GET_ORDER_LIST_URI = SERVER_URI + "/OrderAction_getMyOrders";
	public static final String ORDER_DRAW_BACK = SERVER_URI + "/OrderAction_canRefund";
	public static final String ORDER_SHEN_QING_TUI_KUAN = SERVER_URI + "/OrderAction_refund";
	
	/**
	 * From here on, apart from the endpoint addresses mixed in, values are plain key or value
	 * strings, not addresses.
	 */
	public static final String LOGIN_FLAG = "login_flag";
	public static final String LOGIN_SP = "login_sp";
	
	public static final String GROUP_ID = "group_id";
	public static final String SUB_ID = "sub_id";
	public static final String TITLE = "title";
	
	public static final String USER_INFO_SP = "user_info_sp";
	public static final String USER_KEY_SP = "user_key_sp";
	public static final String USER_ID_SP = "user_id_sp";
	public static final String USER_INFO_NAME = "user_name";
	public static final String USER_INFO_PASSW = "user_passw";
	public static final String USER_INFO_PASSW_KEY = "user_passw_key";
	public static final String USER_INFO_PHONE = "user_phone";
	
	public static final String USER_KEY = "user_key";
	public static final String USER_ID = "user_id";
	
	/**
	 * These two hold values rather than key names.
	 */
	public static final String ACT_PASSW =  "editpassword";
	public static final String ACT_NAME =  "editusername";// 修改用户信息
	
	public static final String TEAM_INFO =	"team_info";
	public static final String SUBMIT_COMMENT_URI  = SERVER_URI + "/OrderAction_orderComment";
	
	public static final String DEL_ORDER_URI = SERVER_URI + "/OrderAction_delOrder";
	
	public static final String READY_PAY_URI = SERVER_URI + "/OrderAction_readyPay";
	/**
	 * Not final: it can be reassigned at runtime, and readers see the current value instead of an
	 * inlined copy.
	 */
	public static String  GET_NOTIFE_URI = SERVER_URI + "/TeamAction_getNewTeamInfo";
	
	public static final String SUBMIT_ORDER = SERVER_URI + "/OrderAction_submitOrder";
	
	public static final String PAY_URL =SERVER_URI + "/OrderAction_payOrder" ; 
	
	public static final String ORDER_INFO = "order_info";
	
	public static final String GET_MY_MONEY =SERVER_URI + "/UserAction_getMyMoney" ;
	/**
	 * Uses the app's package prefix, unlike the other plain keys.
	 */
	public static final String PAY_RESULT_ACTION = "com.solvilio.PayResult_Action";
	
	/**
	 * Also not final, so it behaves like GET_NOTIFE_URI.
	 */
	public static String GET_PARTER_TEAMLIST_URI =SERVER_URI + "/TeamAction_getPartnerTeamList" ;
	
	/**
	 * These keys are not final either, so any class can reassign them; this class only sets their
	 * initial values.
	 */
	public static String TIXING = "tixing";
	public static String TIXING_FLAG = "tixing_flag";
	public static String TIXING_TIME = "tixing_time";
	public static String LAST_EXIT_TIME = "last_exit_time";
	public static String ORDER_ID = "order_id";
}
