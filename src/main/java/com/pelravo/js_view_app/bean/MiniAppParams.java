/*
 * Holds the launch settings of one mini-app and fills them from three sources: an Intent's extras
 * (parseBundle), a jsvconfig JSON object (parseJsvConfig) or another instance (replace). Each of
 * the three only overwrites a field when its source supplies a value. That lets them be layered
 * onto one object, and a later call takes precedence over an earlier one.
 */
package com.pelravo.js_view_app.bean;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 小程序启动参数
 */
public class MiniAppParams {
    /** 未指定内核版本范围时使用：任意内核版本 */
    public static final String DEFAULT_CORE_VERSION_RANGE = "0-";
    /** 同名小程序已在运行时把它调到前台 */
    public static final int LAUNCH_MODE_SINGLETON = 1;

    public String url;
    public String baseUrl;
    public String engineUrl;
    public String coreVersionRange;
    public String appName;
    public int launchMode;
    public String key;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getEngineUrl() {
        return engineUrl;
    }

    public void setEngineUrl(String engineUrl) {
        this.engineUrl = engineUrl;
    }

    public String getCoreVersionRange() {
        return coreVersionRange;
    }

    public void setCoreVersionRange(String coreVersionRange) {
        this.coreVersionRange = coreVersionRange;
    }

    /**
     * Returns DEFAULT_CORE_VERSION_RANGE when the field is null or empty, so an unset range yields
     * "0-"; any non-empty value is returned unchanged.
     */
    public String getCoreVersionRangeWithDefault() {
        return TextUtils.isEmpty(coreVersionRange) ? DEFAULT_CORE_VERSION_RANGE : coreVersionRange;
    }

    public String getAppName() {
        return appName;
    }

    public int getLaunchMode() {
        return launchMode;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** 用other中设置了的值覆盖当前值 */
    public void replace(MiniAppParams other) {
        // A null source leaves every field as it was.
        if (other == null) {
            return;
        }
        // Empty strings count as unset, so a source with only url set changes only url here.
        if (!TextUtils.isEmpty(other.url)) url = other.url;
        if (!TextUtils.isEmpty(other.baseUrl)) baseUrl = other.baseUrl;
        if (!TextUtils.isEmpty(other.engineUrl)) engineUrl = other.engineUrl;
        if (!TextUtils.isEmpty(other.coreVersionRange)) coreVersionRange = other.coreVersionRange;
        if (!TextUtils.isEmpty(other.appName)) appName = other.appName;
        // 0 is the unset value for launchMode, so replace can never set a nonzero mode back to 0.
        if (other.launchMode != 0) launchMode = other.launchMode;
        if (!TextUtils.isEmpty(other.key)) key = other.key;
    }

    /** 从Intent的extras读取参数(URL, ENGINE, COREVERSIONRANGE, APPNAME, LAUNCHMODE, KEY) */
    public static void parseBundle(MiniAppParams params, Bundle bundle) {
        if (params == null || bundle == null) {
            return;
        }
        // Each key is read once to test and once to assign, so a missing or empty extra keeps the
        // current value.
        if (!TextUtils.isEmpty(bundle.getString("URL"))) params.url = bundle.getString("URL");
        if (!TextUtils.isEmpty(bundle.getString("ENGINE"))) params.engineUrl = bundle.getString("ENGINE");
        if (!TextUtils.isEmpty(bundle.getString("COREVERSIONRANGE"))) params.coreVersionRange = bundle.getString("COREVERSIONRANGE");
        if (!TextUtils.isEmpty(bundle.getString("APPNAME"))) params.appName = bundle.getString("APPNAME");
        if (!TextUtils.isEmpty(bundle.getString("KEY"))) params.key = bundle.getString("KEY");
        // LAUNCHMODE may arrive as an int extra or as a digit string such as "1"; any other type,
        // or a string like "-1" or "1a", leaves launchMode unchanged.
        Object launchMode = bundle.get("LAUNCHMODE");
        if (launchMode instanceof Integer) {
            params.launchMode = (Integer) launchMode;
        } else if (launchMode instanceof String && TextUtils.isDigitsOnly((String) launchMode) && !((String) launchMode).isEmpty()) {
            params.launchMode = Integer.parseInt((String) launchMode);
        }
    }

    /** 从jsvconfig的JSON读取参数(url, engineUrl, coreVersionRange, appName, launchMode, key) */
    public static void parseJsvConfig(MiniAppParams params, JSONObject config) {
        if (params == null || config == null) {
            return;
        }
        // The optString fallback keeps the current value when a key is absent; unlike parseBundle,
        // an empty string present in the JSON does overwrite the field.
        params.url = config.optString("url", params.url);
        params.engineUrl = config.optString("engineUrl", params.engineUrl);
        params.coreVersionRange = config.optString("coreVersionRange", params.coreVersionRange);
        params.appName = config.optString("appName", params.appName);
        // A number or a numeric string is accepted for launchMode; any other value keeps the
        // current mode.
        params.launchMode = config.optInt("launchMode", params.launchMode);
        params.key = config.optString("key", params.key);
    }

    @Override
    public String toString() {
        return "MiniAppParams{url=" + url + ", baseUrl=" + baseUrl + ", engineUrl=" + engineUrl
                + ", coreVersionRange=" + coreVersionRange + ", appName=" + appName
                + ", launchMode=" + launchMode + ", key=" + key + "}";
    }
}
