package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvolor.unityplugins.security.AndroidIdentity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The support-chat SDK: started once by SdkBootstrap with the application context and the app's
 * settings. It holds the app info that the chat server sends (company and app name, store link,
 * whether photos and videos may be sent) and the input draft.
 */
public class Helpchatter {
    private static final String TAG = "Helpchatter";
    private static Helpchatter instance;
    static boolean debugEnabled;
    private static String chatInputText = "";

    Context context;
    String serverUrl;
    ActionBarInfo actionBarInfo;
    private String companyName = "";
    private String appName = "";
    private String appStoreLink = "";
    private boolean canSendImage;
    private boolean canSendVideo;

    public static Helpchatter getInstance() {
        if (instance == null) {
            instance = new Helpchatter();
        }
        return instance;
    }

    void init(Context context) {
        this.context = context.getApplicationContext();
        serverUrl = context.getString(R.string.helpchatter_server_url);
        actionBarInfo = new ActionBarInfo(context.getString(R.string.helpchatter_title), context.getColor(R.color.helpchatter_bar_color), -1);
        // The app info is asked for at the start, so the first chat screen already knows whether
        // to show the photo and video buttons. It is posted because the request names the device,
        // whose identity the application sets up after this.
        new Handler(Looper.getMainLooper()).post(() -> ServerApiHelper.getInstance().getAppInfo((isSuccess, data) -> {
            if (isSuccess) {
                parseAppInfo(data);
            }
        }));
    }

    public boolean isInit() {
        return context != null;
    }

    /**
     * A chat push is handled when it is meant for this app.
     */
    public boolean handlePushClick(Activity activity, Bundle payload) {
        return isInit() && getBundleId().equals(payload.getString("bundleId"));
    }

    public ActionBarInfo getCustomActionBarInfo() {
        return actionBarInfo;
    }

    public void debugLog(String message) {
        if (debugEnabled) {
            Log.d(TAG, message);
        }
    }

    public void logError(String message) {
        Log.e(TAG, message);
    }

    public String getChatInputText() {
        return chatInputText;
    }

    public static void setChatInputText(String text) {
        chatInputText = text;
    }

    public String getBundleId() {
        return context.getPackageName();
    }

    public static String getUDID() {
        return AndroidIdentity.getUniqueIdentifier();
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppStoreLink() {
        return appStoreLink;
    }

    public boolean canSendingVideo() {
        return canSendVideo;
    }

    public boolean canSendingImage() {
        return canSendImage;
    }

    public void parseAppInfo(String json) {
        try {
            JSONObject info = new JSONObject(json);
            companyName = info.optString("companyName");
            appName = info.optString("appName");
            appStoreLink = info.optString("appStoreLink");
            canSendImage = info.optBoolean("canSendImage");
            canSendVideo = info.optBoolean("canSendVideo");
        } catch (JSONException exception) {
            logError("Helpchatter.parseAppInfo: error=" + exception);
        }
    }

    public static void openConversation() {
        Context context = getInstance().context;
        context.startActivity(new Intent(context, HelpchatterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Opens the page of the FAQ entry at that position of the list the FAQ screen shows.
     */
    public static void openFaqContent(int position) {
        JSONObject faq = FaqRepository.getInstance().getFilteredFaqs().get(position);
        Context context = getInstance().context;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(faq.optString("url")));
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
