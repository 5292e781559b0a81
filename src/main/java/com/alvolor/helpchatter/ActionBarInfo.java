package com.alvolor.helpchatter;

/**
 * The chat screens' custom action bar: title ("" keeps the layout's), background colour (-1 for
 * none) and icon (-1 for none).
 */
public class ActionBarInfo {
    public String title;
    public int backgroundColor;
    public int iconResId;

    public ActionBarInfo(String title, int backgroundColor, int iconResId) {
        this.title = title;
        this.backgroundColor = backgroundColor;
        this.iconResId = iconResId;
    }

    public int getIconResId() {
        return iconResId;
    }
}
