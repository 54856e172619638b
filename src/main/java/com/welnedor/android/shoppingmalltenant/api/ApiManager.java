/*
 * Singleton that builds one HttpRequest per API call, tags it with the unformatted URL template,
 * and registers itself as the low-level delegate. requestCompleted parses the common result
 * envelope, chooses a value parser by tag and passes the ApiResult to the caller's
 * ApiRequestDelegate. Failures whose reason starts with AUTH_ trigger a silent re-login with the
 * stored credentials, at most once every 300 seconds, and the original request is then re-sent.
 * Static helpers turn failure reason codes into alert dialogs.
 */
package com.welnedor.android.shoppingmalltenant.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.welnedor.android.shoppingmalltenant.activity.MainActivity;
import com.welnedor.android.shoppingmalltenant.data.Prize;
import com.welnedor.android.shoppingmalltenant.data.Version;
import com.welnedor.android.shoppingmalltenant.utility.AppDataManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager implements HttpRequestDelegate {

    /**
     * Created on the first getInstance call.
     */
    private static ApiManager instance = null;

    /**
     * Time of the last automatic re-login attempt; it stays null until the first AUTH_ failure and
     * throttles further attempts.
     */
    private Date lastReLoginDate;

    /**
     * HttpRequest.initTrust runs only once, when the singleton is first created, before any
     * request is built through it.
     */
    public static ApiManager getInstance() {
        if (null == instance) {
            instance = new ApiManager();
            HttpRequest.initTrust();
        }
        return instance;
    }

    /**
     * deviceTypeID fills the "%d" in the template, e.g. 2 gives endpoint + "version/2"; the tag
     * stays the raw template so requestCompleted can match it.
     */
    public void version(int deviceTypeID, ApiRequestDelegate requestDelegate) {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.url = URLConstants.URL_ENDPOINT + String.format(URLConstants.URL_VERSION, deviceTypeID);
        httpRequest.tag = URLConstants.URL_VERSION;
        httpRequest.method = "GET";
        httpRequest.requestDelegate = requestDelegate;
        httpRequest.delegate = this;

        httpRequest.doRequest();
    }

    /**
     * On success requestCompleted places the token string from parseUserToken in valueObject;
     * tryReLoginForAuthError also reuses this call.
     */
    public void providerUsersLogin(String username, String password, ApiRequestDelegate requestDelegate) {

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.url = URLConstants.URL_ENDPOINT + URLConstants.PROVIDER_USERS_LOGIN;
        httpRequest.tag = URLConstants.PROVIDER_USERS_LOGIN;
        httpRequest.method = "POST";
        httpRequest.requestDelegate = requestDelegate;
        httpRequest.delegate = this;

        httpRequest.putPostParams("provider_user[username]", username);
        httpRequest.putPostParams("provider_user[password]", password);

        httpRequest.doRequest();
    }

    /**
     * size goes both into the query string and into the POST body; the result is a
     * DisplayNameAndPrizes.
     */
    public void providerUserPrizes(String username, String userToken, String size, ApiRequestDelegate requestDelegate) {

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.url = URLConstants.URL_ENDPOINT + String.format(URLConstants.PROVIDER_USER_PRIZES, size);
        httpRequest.tag = URLConstants.PROVIDER_USER_PRIZES;
        httpRequest.method = "POST";
        httpRequest.requestDelegate = requestDelegate;
        httpRequest.delegate = this;

        httpRequest.putPostParams("username", username);
        httpRequest.putPostParams("user_token", userToken);
        httpRequest.putPostParams("size", size);

        httpRequest.doRequest();
    }

    /**
     * Sends the same parameters as providerUserRedeemExec, but its response value is parsed into a
     * Prize through parsePrizeDetail.
     */
    public void providerUserRedeemVerify(String username, String userToken, String qrCode, String deviceId, String size, ApiRequestDelegate requestDelegate) {

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.url = URLConstants.URL_ENDPOINT + URLConstants.PROVIDER_USER_REDEEMS_VERIFY;
        httpRequest.tag = URLConstants.PROVIDER_USER_REDEEMS_VERIFY;
        httpRequest.method = "POST";
        httpRequest.requestDelegate = requestDelegate;
        httpRequest.delegate = this;

        httpRequest.putPostParams("username", username);
        httpRequest.putPostParams("user_token", userToken);
        httpRequest.putPostParams("qr_code", qrCode);
        httpRequest.putPostParams("device[deviceUID]", deviceId);
        httpRequest.putPostParams("size", size);

        httpRequest.doRequest();
    }

    /**
     * Success is signalled only by the result flag; requestCompleted parses no value for this tag.
     */
    public void providerUserRedeemExec(String username, String userToken, String qrCode, String deviceId, String size, ApiRequestDelegate requestDelegate) {

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.url = URLConstants.URL_ENDPOINT + URLConstants.PROVIDER_USER_REDEEMS_EXEC;
        httpRequest.tag = URLConstants.PROVIDER_USER_REDEEMS_EXEC;
        httpRequest.method = "POST";
        httpRequest.requestDelegate = requestDelegate;
        httpRequest.delegate = this;

        httpRequest.putPostParams("username", username);
        httpRequest.putPostParams("user_token", userToken);
        httpRequest.putPostParams("qr_code", qrCode);
        httpRequest.putPostParams("device[deviceUID]", deviceId);
        httpRequest.putPostParams("size", size);

        httpRequest.doRequest();
    }

    @Override
    public void requestCompleted(HttpRequest httpRequest) {

        if (null == httpRequest.requestDelegate)
            return;

        // Parsing never throws: a malformed response comes back as a failure with a null
        // failReason.
        ApiResultWithValueMap apiResultWithValueMap = parseSucessFailResult(httpRequest.responseString);

        ApiResult apiResult = apiResultWithValueMap.apiResult;
        if (!apiResult.success) {
            // AUTH_ failures return early because tryReLoginForAuthError takes over reporting to
            // the delegate, either right away or after the retry.
            if (null != apiResult.failReason && apiResult.failReason.startsWith("AUTH_")) {
                tryReLoginForAuthError(httpRequest, apiResult);
                return;
            }
        } else {
            JSONObject valueJson = apiResultWithValueMap.valueJson;
            // Tags are compared against the unformatted templates, which is why every request
            // method sets tag to the raw constant and not to the formatted URL.
            if (URLConstants.PROVIDER_USERS_LOGIN.equals(httpRequest.tag)) {
                apiResult.valueObject = parseUserToken(valueJson);

            } else if (URLConstants.URL_VERSION.equals(httpRequest.tag)) {
                apiResult.valueObject = parseVersion(valueJson);

            } else if (URLConstants.PROVIDER_USER_PRIZES.equals(httpRequest.tag)) {
                apiResult.valueObject = parseDisplayNameAndPrizes(valueJson);

            } else if (URLConstants.PROVIDER_USER_REDEEMS_VERIFY.equals(httpRequest.tag)) {
                apiResult.valueObject = parsePrizeDetail(valueJson);

            } else if (URLConstants.PROVIDER_USER_REDEEMS_EXEC.equals(httpRequest.tag)) {
                // nothing to parse.

            }
        }

        // Non-auth failures reach the delegate with valueObject null and failReason possibly null.
        httpRequest.requestDelegate.apiCompleted(apiResult, httpRequest);
    }

    /**
     * Missing keys fall back to the optInt and optString defaults, 0 and the empty string.
     */
    private Version parseVersion(JSONObject valueJson) {
        if (null == valueJson)
            return null;
        Version result = new Version();
        result.currentVersionCode = valueJson.optInt("currentVersionCode");
        result.currentVersionName = valueJson.optString("currentVersionName");
        result.minVersionCode = valueJson.optInt("minVersionCode");
        result.minVersionName = valueJson.optString("minVersionName");
        return result;
    }

    /**
     * If the last attempt was under 300 seconds ago, e.g. 120, the original failure is reported at
     * once. Otherwise the time is recorded before logging in, so a retried request that fails with
     * AUTH_ again is reported and does not loop.
     */
    private void tryReLoginForAuthError(final HttpRequest httpRequest, final ApiResult apiResult) {

        if (null != lastReLoginDate) {
            long seconds = (new Date().getTime() - lastReLoginDate.getTime()) / 1000;
            if (seconds < 300) {
                httpRequest.requestDelegate.apiCompleted(apiResult, httpRequest);
                return;
            }
        }

        lastReLoginDate = new Date();

        final AppDataManager dataManager = AppDataManager.getInstance();

        providerUsersLogin(dataManager.getUsername(), dataManager.getPassword(), new ApiRequestDelegate() {

            @Override
            public void apiCompleted(ApiResult loginApiResult, HttpRequest loginHttpRequest) {
                // If the login call itself fails with AUTH_ inside the window, its report lands
                // here as a failure and the original error is passed on.
                if (loginApiResult.success) {
                    String userToken = (String) loginApiResult.valueObject;
                    // The refreshed token is put under user_token on the original request before
                    // it is re-sent; its new response goes through requestCompleted again.
                    httpRequest.putPostParams("user_token", userToken);
                    // Stored so that later calls read the refreshed token from AppDataManager.
                    dataManager.setUserToken(userToken);
                    httpRequest.doRequest(); // try again
                } else {
                    // the re-login failed: report the original AUTH_ failure to its delegate
                    httpRequest.requestDelegate.apiCompleted(apiResult, httpRequest);
                }
            }
        });
    }

    /**
     * Value returned for the prizes call: the display name and the parsed prize list, which may be
     * empty.
     */
    public class DisplayNameAndPrizes {
        public String displayName;
        public List<Prize> prizes;
    }

    private DisplayNameAndPrizes parseDisplayNameAndPrizes(JSONObject valueJson) {

        DisplayNameAndPrizes result = new DisplayNameAndPrizes();
        result.displayName = valueJson.optString("displayname");
        result.prizes = new ArrayList<Prize>();

        // A missing or non-array "prizes" key leaves the list empty; entries that are not objects
        // come back null from optJSONObject and are skipped.
        if (valueJson.has("prizes")) {
            JSONArray prizesJsonArray = valueJson.optJSONArray("prizes");
            if (null != prizesJsonArray) {
                int length = prizesJsonArray.length();
                for (int i = 0; i < length; ++i) {
                    Prize newPrize = parsePrizeDetail(prizesJsonArray.optJSONObject(i));
                    if (null != newPrize)
                        result.prizes.add(newPrize);
                }
            }
        }
        return result;
    }

    /**
     * Used both for each entry of the prizes list and for the verify response. A missing
     * prizeinventory yields 0, not the -1 that PrizeArrayAdapter treats as unlimited.
     */
    private Prize parsePrizeDetail(JSONObject valueJson) {

        if (null == valueJson)
            return null;

        Prize prize = new Prize();
        prize.providerName = valueJson.optString("providername");
        prize.providerIcon = valueJson.optString("providericon");
        prize.prizeDescription = valueJson.optString("prizedescription");
        prize.banner = valueJson.optString("prizebanner");
        prize.prizeName = valueJson.optString("prizename");
        prize.prizeInventory = valueJson.optInt("prizeinventory");
        prize.prizeIcon = valueJson.optString("prizeicon");

        return prize;
    }

    /**
     * Returns the empty string when the key is absent.
     */
    private String parseUserToken(JSONObject valueObject) {

        if (null == valueObject)
            return null;
        return valueObject.optString("user_token");
    }

    /**
     * Expects an envelope with a "result" string and an optional "value" object. success is true
     * only when result equals "SUCCESS", and on failure failReason is read from value.reason. A
     * JSONException, such as invalid JSON or a missing "result", leaves the preset failure with a
     * null reason.
     */
    private ApiResultWithValueMap parseSucessFailResult(String responseString) {

        ApiResultWithValueMap result = new ApiResultWithValueMap();

        ApiResult apiResult = new ApiResult();
        apiResult.success = false;
        result.apiResult = apiResult;

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(responseString);
            apiResult.success = "SUCCESS".equals(jsonObject.getString("result"));
            if (jsonObject.has("value")) {
                result.valueJson = jsonObject.optJSONObject("value");
                if (!apiResult.success && null != result.valueJson) {
                    apiResult.failReason = result.valueJson.optString("reason");
                }
            }
        } catch (JSONException e) {
        }

        return result;
    }

    public static void handleMessageForReason(String failReason, final Context context) {
        handleMessageForReason(failReason, null, context);
    }

    /**
     * A null reason means no usable server response, so a connection message is shown. Known codes
     * map to fixed messages, and any other code is echoed, e.g. "FOO" gives the unknown-error text
     * with FOO appended.
     */
    public static String getMessageForReason(String reason) {
        String msg = "";

        if (null == reason) {
            msg = "连接不上服务器，请检查网络连线";

        } else {

            // 用户相关
            if (reason.equals("PHONE_EXIST"))
                msg = "你输入的电话号码之前已被注册。";
            else if (reason.equals("PHONE_REQUIRED"))
                msg = "电话号码不能留空。";
            else if (reason.equals("WRONG_PHONE"))
                msg = "电话号码格式错误。";
            else if (reason.equals("WRONG_FORMAT"))
                msg = "格式错误。";
            else if (reason.equals("NO_PHONE"))
                msg = "找不到这个电话号码。";
            else if (reason.equals("WRONG_CODE"))
                msg = "SMS码错让，请再试一次。";
            else if (reason.equals("WRONG_DEVICE"))
                msg = "错误的机器。";
            else if (reason.equals("WRONG_DEVICE_TYPE"))
                msg = "机器类型错误。";

            else if (reason.equals("SMS_SEND_ERROR"))
                msg = "服务器不能发出SMS。";
            else if (reason.equals("MG_SMS_SENT"))
                msg = "SMS发送成功。";
            else if (reason.equals("MG_SMS_TOO_FREQUENT"))
                msg = "请先等待30秒，然后再重新发送。";
            else if (reason.equals("MG_NAME_REQUIRED"))
                msg = "请填上你的名字。";
            else if (reason.equals("MG_PRIVACY_NOT_CHECKED"))
                msg = "需要同意服务协议及隐私政策。";

            else if (reason.equals("NO_USER") || reason.equals("NO_USERNAME"))
                msg = "找不到这个用户。";
            else if (reason.equals("USERNAME_REQUIRED"))
                msg = "名称不能留空。";
            else if (reason.equals("PASSWORD_REQUIRED"))
                msg = "密码不能留空。";
            else if (reason.equals("WRONG_PASSWORD"))
                msg = "密码错误。";

            else if (reason.equals("UNKNOWN_QR_CODE"))
                msg = "QR码找不到配对。";
            else if (reason.equals("EXPIRED_QR_CODE"))
                msg = "QR码已过期。";
            else if (reason.equals("WRONG_PROVIDERUSER"))
                msg = "这个QR码不能在你的商店中使用。";
            else if (reason.equals("OUT_OF_STOCK"))
                msg = "这个礼品已没有存货。";
            else if (reason.equals("NOT_ENOUGH_POINTS"))
                msg = "这个用户没有足够的积分。";
            else if (reason.equals("REDEEMED"))
                msg = "这个QR码之前已被使用。";

            else {
                msg = String.format("未知之错误：%s", reason);
            }
        }

        return msg;
    }

    /**
     * A null title falls back to a default error title. For AUTH_ reasons, pressing OK starts
     * MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears any activities above it in the task;
     * all other reasons go through getMessageForReason.
     */
    public static void handleMessageForReason(String failReason, String title, final Context context) {

        if (null == title)
            title = "错误";

        if (null != failReason && failReason.startsWith("AUTH_")) {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage("登入错误，请重新登入。")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        }

                    })
                    .show();

        } else {

            String msg = getMessageForReason(failReason);
            displayMessage(msg, title, context);
        }
    }

    /**
     * The OK button only dismisses the dialog.
     */
    public static void displayMessage(String msg, String title, Context context) {

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // nothing is here
                    }

                })
                .show();
    }

    /**
     * Carries the parsed ApiResult together with the raw value object, so requestCompleted can
     * choose a parser after the envelope has been read.
     */
    private class ApiResultWithValueMap {
        public ApiResult apiResult;
        public JSONObject valueJson;
    }
}
