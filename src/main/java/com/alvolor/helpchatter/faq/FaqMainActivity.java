/*
 * Shows a list of FAQ entries held in the shared FaqRepository, fetches them from the server and
 * lets the user filter them with a search field. onCreate binds the views and wires every listener
 * before calling loadFaqInfo, which empties the shared list and requests fresh data; the response
 * is parsed into the repository and the list or an offline message is then shown on the UI thread.
 * Search mode swaps the header, search and contact buttons for the search field, and each text
 * change stores a lowercased query in the repository and swaps the adapter between the full and
 * the filtered list. AdManager is attached when search mode opens and detached on pause, on
 * leaving search, when a native ad loads and when an item is opened.
 */
package com.alvolor.helpchatter.faq;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvolor.helpchatter.ActionBarInfo;
import com.alvolor.helpchatter.AdManager;
import com.alvolor.helpchatter.FaqAdapter;
import com.alvolor.helpchatter.FaqRepository;
import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.R;
import com.alvolor.helpchatter.ServerApiHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqMainActivity extends Activity {

    public FaqAdapter adapter;
    public RecyclerView recyclerView;
    //views
    public TextView emptyView;
    public ProgressBar progressBar;
    public FrameLayout clearButton;
    public EditText searchField;
    public FrameLayout contactButton;
    public FrameLayout searchButton;
    public TextView headerText;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.faq_main_activity);
        if(getActionBar() != null) {
            getActionBar().hide();
        }

        recyclerView = findViewById(R.id.faq_list);
        adapter = new FaqAdapter(this);
        // A search left open on an earlier FAQ screen does not carry over.
        FaqRepository.getInstance().searchQuery = "";
        adapter.setItems(FaqRepository.getInstance().faqItems);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //add divider line for each row view
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        Drawable verticalDivider = ContextCompat.getDrawable(this, R.drawable.faq_divider);
        if (verticalDivider != null) {
            dividerItemDecoration.setDrawable(verticalDivider);
        }
        recyclerView.addItemDecoration(dividerItemDecoration);

        headerText          = findViewById(R.id.header_text);
        searchButton        = findViewById(R.id.search_button);
        contactButton       = findViewById(R.id.contact_button);
        searchField         = findViewById(R.id.search_field);
        clearButton         = findViewById(R.id.clear_button);
        progressBar         = findViewById(R.id.loading_bar);
        // The spinner stays up until the response arrives; refreshFaqList hides it on success and
        // showLoadError hides it on failure.
        progressBar.setVisibility(View.VISIBLE);
        emptyView           = findViewById(R.id.offline_text);

        applyActionBarColor();
        initBackButtons();
        initSearchToggle();
        initContactButton();
        initClickListeners();
        initAdapterListeners();
        initSearchWatcher();

        // Runs last because its callback touches the adapter, progressBar and emptyView, which
        // must already be set.
        loadFaqInfo();
    }//onCreate

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
    }//onDestroy

    @Override
    public void onPause() {
        super.onPause();
        AdManager.getInstance().detach(this);
    }//onPause

    @Override
    public void onResume() {
        super.onResume();
        if(searchField != null && searchField.getVisibility() == View.VISIBLE) {
            searchField.requestFocus();
            AdManager.getInstance().attach(this);
        }
    }//onResume

    public final void loadFaqInfo() {
        // Empties the shared list so the response's items, added one by one through addFaq, do not
        // land after those of an earlier load.
        FaqRepository.getInstance().faqItems.clear();
        // onFaqInfoReceived posts its view work through runOnUiThread itself, so the callback does
        // not need to come back on the UI thread.
        ServerApiHelper.getInstance().getFaqInfo((isSuccess, data) -> onFaqInfoReceived(isSuccess, data));
    }//loadFaqInfo

    public final void applyActionBarColor() {
        ActionBarInfo actionBarInfo = Helpchatter.getInstance().getCustomActionBarInfo();
        // A null result leaves the action bar layout with the colour from the layout file.
        if (actionBarInfo != null) {
            LinearLayout actionBarLayout = findViewById(R.id.action_bar);
            actionBarLayout.setBackgroundColor(actionBarInfo.backgroundColor);
        }
    }//applyActionBarColor

    /**
     * The back image and its surrounding container get the same behaviour: close search if it is
     * open, otherwise leave the screen.
     */
    public final void initBackButtons() {
        ImageButton backImageButton = findViewById(R.id.back_image);
        backImageButton.setOnClickListener(v -> onBackButtonClick(v));
        FrameLayout backContainer = findViewById(R.id.back_container);
        backContainer.setOnClickListener(v -> onBackContainerClick(v));
    }//initBackButtons

    @SuppressLint("ClickableViewAccessibility")
    public final void initSearchToggle() {
        FrameLayout searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(v -> onSearchButtonClick(v));
        ImageButton searchCircle = findViewById(R.id.search_circle);
        // onButtonTouch returns false, so the touch is not consumed and the click listener on the
        // same button still opens search mode.
        searchButton.setOnTouchListener((v, event) -> onButtonTouch(searchCircle, v, event));
    }//initSearchToggle

    public final void initContactButton() {
        contactButton.setOnClickListener(v -> Helpchatter.openConversation());
    }//initContactButton

    public final void initClickListeners() {
        findViewById(R.id.clear_icon).setOnClickListener(v -> clearSearchField(v));
        clearButton.setOnClickListener(v -> onClearButtonClick(v));
    }//initClickListeners()

    public final void initAdapterListeners() {
        adapter.setOnItemClickListener(position -> openFaqItem(position));
        // When the native ad finishes loading, onNativeAdLoaded detaches the AdManager from this
        // activity.
        AdManager.getInstance().loadNativeAd(recyclerView, () -> onNativeAdLoaded());
    }//initAdapterListeners

    public final void initSearchWatcher() {
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Copies the text before lowercasing it, so "Reset PW" is stored as "reset
                    // pw"; lowercasing uses the default locale. Any exception is logged and the
                    // list is left as it was.
                    Editable et = Editable.Factory.getInstance().newEditable(s);
                    FaqRepository.getInstance().searchQuery = et.toString().toLowerCase();
                    filterFaqs();
                } catch (Exception e) {
                    Helpchatter.getInstance().logError("FaqMainActivity.afterTextChanged: error=" + e);
                }
            }//afterTextChanged
        });
    }//initSearchWatcher

    public final void onBackButtonClick(View v) {
        if (searchField.getVisibility() == View.VISIBLE) {
            setSearchMode(false);
        } else {
            onBackPressed();
        }
    }//onBackButtonClick

    public final void onBackContainerClick(View v) {
        if (searchField.getVisibility() == View.VISIBLE) {
            setSearchMode(false);
        } else {
            onBackPressed();
        }
    }//onBackContainerClick

    public final void onSearchButtonClick(View v){
        setSearchMode(true);
    }//onSearchButtonClick

    public final boolean onButtonTouch(ImageButton circle, View v, MotionEvent event){
        //tint the button while it is pressed
        if(event.getAction() == MotionEvent.ACTION_UP) {
            circle.clearColorFilter();
        } else  if(event.getAction() == MotionEvent.ACTION_DOWN) {
            circle.setColorFilter(getResources().getColor(R.color.pressed_tint));
        }
        // Returning false passes the event on so the click is still delivered.
        return false;
    }

    public final void onClearButtonClick(View v) {
        // Setting empty text fires afterTextChanged, which stores an empty query; filterFaqs then
        // restores the full list and hides this button.
        searchField.setText("");
    }//onClearButtonClick

    public final void onNativeAdLoaded() {
        AdManager.getInstance().detach(this);
    }//onNativeAdLoaded

    public final void onFaqInfoReceived(boolean isSuccess, String data) {
        Helpchatter.getInstance().debugLog("getFaqInfo: isSuccess=" + isSuccess + ",data=" + data);
        // A successful call with null data is treated like a failure and shows the offline text.
        if(isSuccess && data != null) {
            try {
                JSONArray jsonArray = new JSONArray(data);
                // A JSONException stops the loop, but entries already added stay. With three
                // elements where the third is not an object, two are added and the list still
                // refreshes showing those two.
                for (int i=0; i < jsonArray.length(); i++) {
                    JSONObject faq = jsonArray.getJSONObject(i);
                    FaqRepository.getInstance().addFaq(faq);
                }
            } catch (JSONException e) {
                Helpchatter.getInstance().logError("FaqMainActivity.getFaqInfo: error=" + e);
            }
            // The refresh runs after a parse error as well, so the spinner goes away even when
            // some or none of the entries were read.
            runOnUiThread(() -> refreshFaqList());
        } else {
            runOnUiThread(() -> showLoadError());
        }
    }//onFaqInfoReceived

    public final void refreshFaqList() {
        // Only notifies; the adapter is not given a list again here.
        adapter.notifyDataSetChanged();
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
    }//refreshFaqList

    public final void filterFaqs() {
        String searchQuery = FaqRepository.getInstance().searchQuery;
        // An empty query shows the shared full list; any other text shows the repository's
        // filtered list. The clear button is shown only while the query is non-empty.
        if(searchQuery.isEmpty()) {
            adapter.setItems(FaqRepository.getInstance().faqItems);
        } else {
            adapter.setItems(FaqRepository.getInstance().getFilteredFaqs());
        }
        // This is called from afterTextChanged on the UI thread, where runOnUiThread runs the
        // action at once.
        runOnUiThread(() -> adapter.notifyDataSetChanged());
        clearButton.setVisibility(!searchQuery.isEmpty() ? View.VISIBLE : View.GONE);
    }//filterFaqs

    public final void clearSearchField(View v) {
        searchField.setText("");
    }//clearSearchField

    public final void showLoadError() {
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }//showLoadError

    /**
     * true hides the header, search and contact buttons and shows the field; false does the
     * reverse.
     */
    public final void setSearchMode(boolean enabled) {
        headerText.setVisibility(enabled ? View.GONE : View.VISIBLE);
        searchButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        contactButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        searchField.setVisibility(enabled ? View.VISIBLE : View.GONE);

        if(enabled) {
            searchField.requestFocus();
            AdManager.getInstance().attach(this);
        } else {
            // Emptying the field fires the text watcher, which already resets the query and the
            // list; the query is then set to empty explicitly and the adapter notified again.
            searchField.setText("");
            FaqRepository.getInstance().searchQuery = "";
            searchField.clearFocus();
            AdManager.getInstance().detach(this);
            runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }//setSearchMode

    public final void openFaqItem(int position) {
        // The AdManager is detached before the FAQ content opens, with the adapter position passed
        // on unchanged.
        AdManager.getInstance().detach(this);
        Helpchatter.openFaqContent(position);
    }//openFaqItem

}//FaqMainActivity
