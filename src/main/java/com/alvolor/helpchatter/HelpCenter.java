package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Intent;

import com.alvolor.helpchatter.faq.FaqMainActivity;

/**
 * The FAQ screen, opened from the chat.
 */
public class HelpCenter {
    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, FaqMainActivity.class));
    }
}
