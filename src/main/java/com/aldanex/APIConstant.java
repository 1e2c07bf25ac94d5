package com.aldanex;

public class APIConstant {
    // The server's base address is the setting "aldanex.api.base". Without it the app talks to
    // the API server on this machine.
    public static final String BASE_URL = System.getProperty("aldanex.api.base", "http://localhost:8080/");

    public static final String API_CLICK_CONFIG = BASE_URL + "click_config";
    public static final String API_IMPRESSION = BASE_URL + "impression";
    public static final String API_VIDEO_TASK = BASE_URL + "video_task";
    public static final String API_ADs_APP = BASE_URL + "ads_app";
}
