/*
 * Holds fixed settings for the upgrade module: a storage directory name, manifest-style keys, the
 * query endpoint and size limits.
 */
package com.nornetia.gameplus.upgrade;

public class SdgUpgradeConst {
    public static final int DISABLE_MTNETWORK_ERR_OSVERSION = 11;
    public static final String STORAGE_DIRECTORY = "sdgUpdateService";
    public static final String UPDATE_SERVICE_URL = "https://update-service.example/update/query";
    public static final String APP_CHANNEL = "APPLICATION_CHANNEL";
    public static final String APP_KEY = "SD_UPDATE_GAMEID";
    public static final String PROMOTER_ID = "APPLICATION_PROMOTERID";
    /**
     * true skips the MD5 check
     */
    public static final boolean ignoreMD5Check = false;
    public static final String UP_MODULE_VERSION = "1.0.12.3";

    /**
     * The maximum log file size: 128 * 1024 = 131072.
     */
    public static final long MAX_LOG_FILESIZE = 128 * 1024;
}
