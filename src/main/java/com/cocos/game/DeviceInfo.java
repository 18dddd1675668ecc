package com.cocos.game;

/**
 * What the attribution SDKs report at start-up. MyApplication writes it; a result of "0" means
 * that SDK has not finished yet.
 */
public class DeviceInfo {
    public static String af_status = "";
    public static String media_source = "";
    public static String campaign = "";
    public static String af_imei = "";
    public static String adgroup = "";
    public static String af_result = "0";
    public static String af_success = "0";
    public static String adj_result = "0";
    public static String adj_success = "0";
    public static String adjust_id = "";
    public static String appsflyer_id = "";
}
