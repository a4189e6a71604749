/*
 * Builds every server address from one base read through getBaseUrl, so pointing the app at
 * another server means setting the system property before use. The endpoint getters join a fixed
 * path onto the base on every call. The two redirect constants instead capture the base once, when
 * the class is initialised.
 */
package cn.lorrelix.mama.config;

import cn.lorrelix.mama.util.SDcardUtil;

/**
 * 服务器地址和第三方平台的配置
 */
public class MamaConfig {

	/**
	 * Base address of the server, read from the system property "mama.server" on every call,
	 * without a trailing slash.
	 */
	private static String getBaseUrl() {
		// The property is read on every call with no caching, so each getter reflects its current
		// value. The default applies when the property is unset.
		return System.getProperty("mama.server", "http://localhost:8089");
	}

	//QQ互联 (placeholder app id)
	public static final String TENCENT_CONSUMER_KEY = "100000000";
	/**
	 * Static final, so this is computed during class initialisation. A change to the property
	 * after this class is first used does not reach the redirect addresses.
	 */
	public static final String TENCENT_REDIRECT_URL = getBaseUrl() + "/ask.html";

	//新浪微博 (placeholder app key)
	public static final String SINA_CONSUMER_KEY = "1000000000";
	public static final String SINA_REDIRECT_URL = getBaseUrl() + "/sinaCallback";

	/**
	 * The camera folder FirstViewActivity creates, ending with "/".
	 */
	public static String getMamaCameraPath() {
		// Built from SDcardUtil.getRoot() on every call, so it follows whatever root that method
		// returns at the time.
		return SDcardUtil.getRoot().getAbsolutePath() + "/mamaAsk/motherAsk/";
	}

	//微信 (served by the same server in WeChat's format)
	public static String GetWXAccess_tokenUrl() {
		return getBaseUrl() + "/sns/oauth2/access_token";
	}

	public static String getRefresh_WX_tokenUrl() {
		return getBaseUrl() + "/sns/oauth2/refresh_token";
	}

	public static String GetWXUserInfoUrl() {
		return getBaseUrl() + "/sns/userinfo";
	}

	//服务器接口: base + "/" + the getter's name without "get" and "Url"
	public static String getStageUrl() {
		return getBaseUrl() + "/stage";
	}

	public static String getCateUrl() {
		return getBaseUrl() + "/cate";
	}

	public static String getCityListUrl() {
		return getBaseUrl() + "/cityList";
	}

	public static String getRegisterUrl() {
		return getBaseUrl() + "/register";
	}

	public static String getCountResetUrl() {
		return getBaseUrl() + "/countReset";
	}

	public static String getSearchQueListUrl() {
		return getBaseUrl() + "/searchQueList";
	}

	public static String getRelatedQuestionUrl() {
		return getBaseUrl() + "/relatedQuestion";
	}

	public static String getGlobalMsgUrl() {
		return getBaseUrl() + "/globalMsg";
	}

	public static String getPushDeviceUrl() {
		return getBaseUrl() + "/pushDevice";
	}

	public static String getUpdateBirthdayUrl() {
		return getBaseUrl() + "/updateBirthday";
	}

	public static String getUserInfoUrl() {
		return getBaseUrl() + "/userInfo";
	}

	public static String getNewMsgUrl() {
		return getBaseUrl() + "/newMsg";
	}

	public static String getFinalLoginUrl() {
		return getBaseUrl() + "/finalLogin";
	}

	public static String getLoginUrl() {
		return getBaseUrl() + "/login";
	}

	public static String getMyAskUrl() {
		return getBaseUrl() + "/myAsk";
	}

	public static String getAskMeUrl() {
		return getBaseUrl() + "/askMe";
	}

	public static String getMyAnswerUrl() {
		return getBaseUrl() + "/myAnswer";
	}

	public static String getHotKeywordsUrl() {
		return getBaseUrl() + "/hotKeywords";
	}

	public static String getAboutMeUrl() {
		return getBaseUrl() + "/aboutMe";
	}

	public static String getSameCityUrl() {
		return getBaseUrl() + "/sameCity";
	}

	public static String getAnswerDetailUrl() {
		return getBaseUrl() + "/answerDetail";
	}

	public static String getStorageQuestionUrl() {
		return getBaseUrl() + "/storageQuestion";
	}

	public static String getLoginWeiboUrl() {
		return getBaseUrl() + "/loginWeibo";
	}

	public static String getLoginQqUrl() {
		return getBaseUrl() + "/loginQq";
	}

	public static String getLoginWXUrl() {
		return getBaseUrl() + "/loginWX";
	}

	public static String getAddAnswerUrl() {
		return getBaseUrl() + "/addAnswer";
	}

	public static String getExistUserBindWeiboUrl() {
		return getBaseUrl() + "/existUserBindWeibo";
	}

	public static String getExistUserBindQqUrl() {
		return getBaseUrl() + "/existUserBindQq";
	}

	public static String getSameAgeUrl() {
		return getBaseUrl() + "/sameAge";
	}

	public static String getMamaRequiredUrl() {
		return getBaseUrl() + "/mamaRequired";
	}

	public static String getAnswerLibraryUrl() {
		return getBaseUrl() + "/answerLibrary";
	}

	public static String getMotherAskReadNextUrl() {
		return getBaseUrl() + "/motherAskReadNext";
	}

	public static String getMyCollectionUrl() {
		return getBaseUrl() + "/myCollection";
	}

	/**
	 * Returns a full address like the ...Url getters even though its name has no Url suffix.
	 * getEditAnswer and getSubmitQuestion do the same.
	 */
	public static String getEditQuestion() {
		return getBaseUrl() + "/editQuestion";
	}

	public static String getEditAnswer() {
		return getBaseUrl() + "/editAnswer";
	}

	public static String getNewUserBindWeiboUrl() {
		return getBaseUrl() + "/newUserBindWeibo";
	}

	public static String getNewUserBindQqUrl() {
		return getBaseUrl() + "/newUserBindQq";
	}

	public static String getSubmitQuestion() {
		return getBaseUrl() + "/submitQuestion";
	}

	public static String getAskSbUrl() {
		return getBaseUrl() + "/askSb";
	}

	public static String getUploadAvatarUrl() {
		return getBaseUrl() + "/uploadAvatar";
	}

	public static String getAdoptAnswerUrl() {
		return getBaseUrl() + "/adoptAnswer";
	}

	/**
	 * UpdateManager.checkUpdate fetches this address and parses the body as JSON with status and
	 * data fields.
	 */
	public static String getVersionUrl() {
		return getBaseUrl() + "/version";
	}
}
