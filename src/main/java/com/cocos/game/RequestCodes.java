/*
 * Distinct int codes from 100 to 107 that match a permission request to its result callback; each
 * value must stay unique.
 */
package com.cocos.game;

/**
 * 权限请求代码常量
 */
public class RequestCodes {
    public static final int REQUEST_CODE_READ_PHONE_STATE = 100;
    public static final int REQUEST_CODE_SEND_SMS = 101;
    public static final int REQUEST_CODE_PHOTO_ALBUM = 102;
    public static final int REQUEST_CODE_STORAGE = 103;
    public static final int REQUEST_CODE_STORAGE_SAVE = 104;
    public static final int REQUEST_CODE_POST_NOTIFICATIONS = 105;
    public static final int REQUEST_CODE_STORAGE_READ = 106;
    public static final int REQUEST_CODE_STORAGE_WRITE = 107;
}
