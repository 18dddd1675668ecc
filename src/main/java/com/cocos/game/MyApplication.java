/*
 * On process start, sets up two install-attribution SDKs, AppsFlyer first and then Adjust, and
 * writes what each reports into static fields of DeviceInfo. Each init method first checks a key
 * from ConfigManager and an on/off switch. If either blocks it, the method records result "1" with
 * success "0" and returns. Otherwise the SDK starts, and its callbacks later fill DeviceInfo from
 * SDK threads: the conversion listener sets the attribution fields and the adid listener sets
 * adjust_id. So the AppsFlyer and Adjust result fields are only written here once an outcome is
 * known.
 */
package com.cocos.game;

import android.app.Application;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;
import java.util.Objects;

public class MyApplication extends Application {
    private static final String LOG_TAG = "AppsFlyer";

    @Override
    public void onCreate() {
        super.onCreate();
        initAppsFlyer();
        initAdjust();
    }

    /**
     * 创建 AppsFlyer 监听器
     */
    private AppsFlyerConversionListener createConversionListener() {
        // The callbacks run later, when the SDK delivers data, not during init.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d(LOG_TAG, "Conversion attribute: " + attrName + " = " + conversionData.get(attrName));
                }
                // Objects.toString with a "" default turns a missing key or null value into an
                // empty string, so the equals call on af_status below cannot throw.
                DeviceInfo.af_status = Objects.toString(conversionData.get("af_status"), "");
                DeviceInfo.media_source = Objects.toString(conversionData.get("media_source"), "");
                DeviceInfo.campaign = Objects.toString(conversionData.get("campaign"), "");
                DeviceInfo.af_imei = Objects.toString(conversionData.get("imei"), "");
                DeviceInfo.adgroup = Objects.toString(conversionData.get("adgroup"), "");
                // Result "1" with success "1" marks conversion data as received.
                DeviceInfo.af_result = "1";
                DeviceInfo.af_success = "1";
                // Only the exact value "Organic" counts as organic; an empty or missing status
                // logs as Non-Organic.
                String naturalOrNo = DeviceInfo.af_status.equals("Organic")? "user come from Organic ": "user come from Non-Organic ";
                Log.d(LOG_TAG, naturalOrNo);
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d(LOG_TAG, "error getting conversion data: " + errorMessage);
                // Result "1" with success "0" is the same state recorded when AppsFlyer is
                // switched off, so readers cannot tell the two apart.
                DeviceInfo.af_result = "1";
                DeviceInfo.af_success = "0";
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                // Only logged; no DeviceInfo field changes here, and deep-link attribution data
                // above is ignored.
                Log.w(LOG_TAG, "error onAttributionFailure : " + errorMessage);
            }
        };
        return conversionListener;
    }

    /**
     * 初始化 Adjust 广告追踪 SDK
     */
    private void initAdjust() {
        String key = ConfigManager.getAdjustToken();
        // An empty token or the switch turned off both disable the SDK and record a failed outcome
        // at once, without any network call.
        if (key.isEmpty() || !ConfigManager.isOpenAdjust()) {
            Log.d("Adjust", "Adjust token is empty or Adjust is not open");
            DeviceInfo.adj_result = "1";
            DeviceInfo.adj_success = "0";
            Adjust.disable();
            return;
        }

        // The production environment is used, so events go to live data.
        AdjustConfig config = new AdjustConfig(this, key, AdjustConfig.ENVIRONMENT_PRODUCTION);
        Adjust.initSdk(config);

        // The adid arrives asynchronously; a null id is recorded as failure and adjust_id stays
        // unchanged.
        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(final String adjust_id) {
                if (adjust_id == null) {
                    Log.d("Adjust", "adjust_id is null");
                    DeviceInfo.adj_result = "1";
                    DeviceInfo.adj_success = "0";
                    return;
                }
                DeviceInfo.adjust_id = adjust_id;
                DeviceInfo.adj_result = "1";
                DeviceInfo.adj_success = "1";
                Log.d("Adjust", "adjust_id: " + DeviceInfo.adjust_id);
            }
        });

        // The Google advertising id is only logged, never stored in DeviceInfo.
        Adjust.getGoogleAdId(this, new OnGoogleAdIdReadListener() {
            @Override
            public void onGoogleAdIdRead(String googleAdId) {
                Log.d("Adjust", "googleAdId: " + googleAdId);
            }
        });

        // The token is passed through ToolsUtil.maskString before logging.
        Log.d("Adjust", "init adjust, key: " + ToolsUtil.maskString(key));
    }

    /**
     * 初始化 AppsFlyer 广告追踪 SDK
     */
    private void initAppsFlyer() {
        String key = ConfigManager.getAfKey();
        // Same gate as for Adjust: an empty key or closed switch marks the outcome as failed and
        // leaves the SDK uninitialised.
        if (key.isEmpty() || !ConfigManager.isOpenAF()) {
            Log.d(LOG_TAG, "AF key is empty or AF is not open");
            DeviceInfo.af_result = "1";
            DeviceInfo.af_success = "0";
            return;
        }
        Log.d(LOG_TAG, "MyApplication on create");
        AppsFlyerLib.getInstance().setDebugLog(true);
        AppsFlyerLib.getInstance().setCollectAndroidID(true);

        AppsFlyerConversionListener conversionListener = createConversionListener();
        // init must come before start, and it is where the conversion listener is registered.
        AppsFlyerLib.getInstance().init(key, conversionListener, this);
        AppsFlyerLib.getInstance().start(this);

        // Read straight after start and stored for later use alongside the attribution fields.
        DeviceInfo.appsflyer_id = AppsFlyerLib.getInstance().getAppsFlyerUID(this);
        Log.d(LOG_TAG, "init af, key: " + ToolsUtil.maskString(key) + ", appsflyer_id: " + DeviceInfo.appsflyer_id);
    }
}
