/*
 * Wraps the Android calls the chat screens need: touch and keyboard handling, tints, the dialog
 * before an upload, link detection and opening, and string lookups. It reaches resources and
 * starts activities through the application context that Helpchatter.init stores, so init has to
 * run first. getLinks reuses getText's link spans, and getSystemString looks through the messages
 * that ChatSurveyManager holds.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat SDK's UI helper: message text with clickable links, opening links, strings, the
 * keyboard, tints, and the confirmation before an upload. No ad network is part of this app.
 */
public class AdManager {
    private static AdManager instance;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Null until Helpchatter.init has run, so openLink and getString fail before that.
     */
    private static Context context() {
        return Helpchatter.getInstance().context;
    }

    /**
     * Calls back each time the user touches the list.
     */
    public void attach(RecyclerView list, DoneCallback callback) {
        list.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent event) {
                // Only the start of a gesture counts, so a drag or fling calls back once, not for
                // every move event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    callback.run();
                }
                // Returning false leaves the touch with the list, so scrolling and row clicks
                // still work.
                return false;
            }
        });
    }

    public void loadNativeAd(RecyclerView list, DoneCallback callback) {
        attach(list, callback);
    }

    /**
     * Shows the keyboard for the focused field.
     */
    public void attach(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no field to type into, and nothing happens.
        if (focus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void detach(Activity activity) {
        hideSoftInput(activity);
    }

    public void hideSoftInput(Activity activity) {
        // The decor view's token stands for the whole window, so whichever field in it has the
        // keyboard loses it.
        View view = activity.getWindow().getDecorView();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setTint(ImageView view, int colorResId) {
        // The resource id is resolved through the view's own context, and the colour is drawn over
        // the image's opaque pixels.
        view.setColorFilter(view.getContext().getColor(colorResId));
    }

    public boolean isLaunchedFrom(Activity activity, String packageName) {
        return activity != null && activity.getPackageName().equals(packageName);
    }

    /**
     * Shows the picked file and asks whether to send it.
     */
    public void showBeforeUpload(Activity activity, String filePath, DoneCallback onContinue, DoneCallback onCancel) {
        ImageView preview = new ImageView(activity);
        // The whole file is decoded at full size; a video or any file that is not an image gives
        // null, and the preview stays empty.
        preview.setImageBitmap(BitmapFactory.decodeFile(filePath));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.upload_confirm)
                .setMessage(new File(filePath).getName())
                .setView(preview)
                .setPositiveButton(R.string.send, (dialog, which) -> onContinue.run())
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    // Only the cancel button is checked for null; closing the dialog with back
                    // runs neither callback.
                    if (onCancel != null) {
                        onCancel.run();
                    }
                })
                .show();
    }

    /**
     * The text with its web addresses as clickable links.
     */
    public CharSequence getText(String textKey) {
        SpannableString text = new SpannableString(textKey);
        // Only web addresses become URLSpans; e-mail addresses and phone numbers stay plain text.
        Linkify.addLinks(text, Linkify.WEB_URLS);
        return text;
    }

    public List<String> getLinks(String textKey) {
        List<String> links = new ArrayList<>();
        // The cast holds because getText always builds a SpannableString.
        SpannableString text = (SpannableString) getText(textKey);
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            links.add(span.getURL());
        }
        return links;
    }

    public void openLink(String url) {
        // The application context has no task of its own, so the new-task flag is needed to start
        // the viewer from it.
        context().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public String getString(int resId) {
        return context().getString(resId);
    }

    /**
     * The text of the system message with that id.
     */
    public CharSequence getSystemString(long id) {
        ChatMessage message = ChatSurveyManager.getInstance().find(id);
        // An id that is not held locally gives an empty text, not null.
        return message == null ? "" : message.text;
    }
}
