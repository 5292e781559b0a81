package com.alvolor.helpchatter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The FAQ entries from the chat server (each a title and the url of its page) and the search
 * query, lower-cased.
 */
public class FaqRepository {
    private static FaqRepository instance;
    public final List<JSONObject> faqItems = new ArrayList<>();
    public String searchQuery = "";

    public static FaqRepository getInstance() {
        if (instance == null) {
            instance = new FaqRepository();
        }
        return instance;
    }

    public void addFaq(JSONObject faq) throws JSONException {
        faq.getString("title");
        faqItems.add(faq);
    }

    public List<JSONObject> getFilteredFaqs() {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject faq : faqItems) {
            if (faq.optString("title").toLowerCase().contains(searchQuery)) {
                found.add(faq);
            }
        }
        return found;
    }
}
