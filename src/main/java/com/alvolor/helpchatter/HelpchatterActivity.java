/*
 * Runs a chat screen: it shows the conversation held by the ChatSurveyManager singleton in a
 * RecyclerView, sends text, photo and video messages through SocketClient, and shows an agent
 * typing indicator and an offline state. Startup is a chain of callbacks: metadata is logged,
 * socket listeners are registered on success, a socket connect flushes the send queue and fetches
 * app info, and then newer messages are downloaded one at a time, shown, and any failed message is
 * resent before a pending shake screenshot is sent. Older history comes from the manager's local
 * store in batches of ten when the list reaches its top, and from the server through
 * swipe-to-refresh once that store is empty. The typing Timer runs on its own thread, and socket
 * and server callbacks are handled the same way, so view changes go through runOnUiThread. The
 * flags sendingMedia and pickerOpen and the field pendingMessage link the picker, send and
 * lifecycle paths.
 */
package com.alvolor.helpchatter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance is tracked at a time, through the static activeActivity. Media picks use
 * request codes 11 for photos and 21 for videos, and onActivityResult sends each result back to
 * its handler by that code.
 */
public class HelpchatterActivity extends Activity {

    /**
     * Set at the start of onCreate, even when the launch intent then finishes the activity, and
     * cleared in onDestroy. Toasts from the picker paths and the disconnect and reconnect checks
     * read it, so it is null once the screen is gone.
     */
    public static Activity activeActivity = null;
    public static Activity getActiveActivity() {
        return activeActivity;
    }

    public RecyclerView messageList;
    public LinearLayoutManager layoutManager;
    public MessageListAdapter adapter;
    public EditText inputField;
    public ImageButton sendButton;

    public SwipeRefreshLayout refreshLayout;
    public ProgressBar loadingBar;
    public TextView statusText;
    public TextView typingIndicator;

    /**
     * Holds every delayed Handler still waiting, which is the scroll after a message change and
     * the metadata retry. onDestroy removes their callbacks so that none of them runs against a
     * destroyed activity.
     */
    public List<Handler> pendingHandlers = new ArrayList<>();

    /**
     * Dot phase of the typing animation, cycling 0, 1, 2, 0, and so on, one step per Timer tick.
     */
    public int typingPhase;
    /**
     * Ticks since the last typing event. The typing listener resets it to zero while the timer is
     * running, and the timer stops itself once it reaches 50.
     */
    public int typingTick;
    /**
     * Non-null exactly while the typing animation is running. It is checked from both the timer
     * thread and the UI thread to decide whether to start, show or stop.
     */
    public Timer typingTimer;
    /**
     * Result of the previous updateEmptyState call, kept so that call can spot the change between
     * empty and non-empty.
     */
    public boolean emptyStateShown;
    /**
     * Set only by a successful socket connect. It decides whether a failed metadata report
     * schedules a retry.
     */
    public boolean socketConnected;
    /**
     * Guards against opening a second chooser from a double tap. It is set before the chooser
     * starts and cleared when a result arrives or the chooser fails to launch.
     */
    public boolean pickerOpen = false;
    /**
     * True while a photo or video message is on its way. The pickers refuse to open during that
     * time, and the send callbacks return it from isCancelled.
     */
    public boolean sendingMedia;
    /**
     * The media message most recently handed to sendMessage, kept until its send is acknowledged
     * or it is removed. onPause removes it from the list if it is still unacknowledged.
     */
    public ChatMessage pendingMessage;
    public Toast toast;
    /**
     * Time of the last busy toast, in milliseconds, used by showBusyToast to throttle repeats.
     */
    public long lastToastTime;

    /**
     * Returns false when the activity has been finished and setup must stop. An intent carrying
     * the hcClick bundle only continues if Helpchatter handles the push click, which is then
     * reported with openPush. Without that extra, the SDK must already be initialised.
     */
    public final boolean handleLaunchIntent(Intent intent) {
        if (intent != null && intent.hasExtra("hcClick")) {
            Bundle payloadData = intent.getBundleExtra("hcClick");
            if (payloadData != null && Helpchatter.getInstance().handlePushClick(this, payloadData)) {
                ServerApiHelper.getInstance().openPush();
                return true;
            }
            finish();
            return false;
        }
        if (!Helpchatter.getInstance().isInit()) {
            finish();
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the intent check so that any code reached from handleLaunchIntent
        // already sees this activity as the active one.
        activeActivity = this;

        // A false result means finish() was already called. Returning here skips inflating the
        // layout, so the view fields stay null.
        if (!handleLaunchIntent(getIntent()))
            return;

        setContentView(R.layout.chat_activity);
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        loadingBar = findViewById(R.id.loading_bar);
        loadingBar.setVisibility(View.VISIBLE);
        statusText = findViewById(R.id.offline_text);

        // The setup calls below need the view fields found above. fetchMetaData comes last because
        // its callback starts the socket and download chain, which reads the adapter and layout
        // manager.
        SessionMonitor.getInstance().start();

        refreshLayout = findViewById(R.id.refresh_layout);

        messageList = findViewById(R.id.message_list);
        adapter = new MessageListAdapter(this, this, ChatSurveyManager.getInstance().messages);
        messageList.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(this);
        // Stacks items from the bottom so a short conversation sits against the input bar, like a
        // chat.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);

        inputField = findViewById(R.id.input_field);
        sendButton = findViewById(R.id.send_button);
        typingIndicator = findViewById(R.id.typing_indicator);

        applyCustomActionBar();
        setupScrollListener();
        setupInput();
        setupSendButton();
        setupVideoButton();
        setupPhotoButton();
        bindBackButton();
        setupAttachButton();
        ChatSurveyManager.getInstance().start();
        setupRefresh();
        fetchMetaData();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The return value is ignored here, because the screen already exists and a rejected push
        // only finishes it.
        handleLaunchIntent(intent);
    }

    /**
     * Styles the header from the host's ActionBarInfo, if any was set. An empty title keeps the
     * layout's default text, and a colour or icon of -1 means "not set", in which case the colour
     * stays as it is and the logo area is hidden.
     */
    public final void applyCustomActionBar() {
        ActionBarInfo info = Helpchatter.getInstance().getCustomActionBarInfo();
        if (info == null) {
            return;
        }

        String title = info.title;
        if (!title.isEmpty()) {
            TextView tv = findViewById(R.id.action_bar_title);
            tv.setText(title);
        }

        int appBarBackgroundColor = info.backgroundColor;
        if (appBarBackgroundColor != -1) {
            LinearLayout background = findViewById(R.id.action_bar);
            background.setBackgroundColor(appBarBackgroundColor);
        }

        RelativeLayout logoWrapper = findViewById(R.id.logo_wrapper);
        int iconResId = info.getIconResId();
        if (iconResId != -1) {
            ImageView icon = findViewById(R.id.logo);
            icon.setBackgroundResource(iconResId);
            logoWrapper.setVisibility(View.VISIBLE);
        } else {
            logoWrapper.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pauses the socket in onPause and resumes it here, so the socket state follows the
        // screen's visibility.
        updateEmptyState();
        SocketClient.getInstance().setPaused(false);
    }

    public final void updateEmptyState() {
        // The welcome view is hidden while the manager reports empty and shown otherwise. Going
        // from non-empty to empty stops any typing animation. Going from empty to non-empty redraws
        // the list.
        boolean previous = emptyStateShown;
        emptyStateShown = ChatSurveyManager.getInstance().isEmpty();
        LinearLayout welcome = findViewById(R.id.welcome_view);
        welcome.setVisibility(emptyStateShown ? View.GONE : View.VISIBLE);

        if (!previous && emptyStateShown && typingTimer != null) {
            stopTypingIfActive();
        }

        if (previous && !emptyStateShown) {
            // Posted rather than run directly because this method is also reached from code
            // running off the main thread.
            runOnUiThread(this::refreshMessagesOnUi);
        }
    }

    /**
     * Redraws the whole list, not single rows, and then jumps to the newest message.
     */
    public final void refreshMessagesOnUi() {
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels any visible toast so it does not stay on screen over another app.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        // A media message still waiting for its server reply is dropped from the adapter and the
        // manager. removeMessage also clears sendingMedia, so the pickers work again after
        // resuming.
        if (pendingMessage != null) {
            removeMessageOnUi(pendingMessage);
        }

        SocketClient.getInstance().setPaused(true);
        // Persists the conversation every time the screen loses focus, so it is kept even if the
        // process is killed while in the background.
        ChatSurveyManager.getInstance().save();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        // Closes the socket and stops the session monitor that onCreate started. Any typing timer
        // is cancelled too, because its thread would otherwise keep posting to this activity.
        SocketClient.getInstance().close();
        SessionMonitor.getInstance().stop();

        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }

        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }

        // Cancels the delayed scroll and the metadata retry callbacks, so none of them calls
        // fetchMetaData or touches views after destruction.
        for (Handler h : pendingHandlers) {
            if (h != null) h.removeCallbacksAndMessages(null);
        }
        pendingHandlers.clear();
        activeActivity = null;
        pickerOpen = false;
        sendingMedia = false;
    }

    /**
     * Passes dismissKeyboard to AdManager.attach for the list. Each time scrolling comes to rest
     * with no room left above (canScrollVertically(-1) is false), the next batch of older local
     * messages is pulled in.
     */
    public final void setupScrollListener() {
        AdManager.getInstance().attach(messageList, this::dismissKeyboard);
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!recyclerView.canScrollVertically(-1)) {
                        loadOlderMessages();
                    }
                }
            }
        });
    }

    public final void dismissKeyboard() {
        AdManager.getInstance().hideSoftInput(this);
        inputField.clearFocus();
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupAttachButton() {
        // Shown only when the shake-screenshot detector is enabled. Clicking opens the help
        // center.
        FrameLayout attachContainer = findViewById(R.id.help_center_button);
        if (!ShakeScreenshot.getDetector().isEnabled()) {
            attachContainer.setVisibility(View.GONE);
            return;
        }

        attachContainer.setOnClickListener(this::openHelpCenter);
        ImageButton attachIcon = findViewById(R.id.help_center_icon);
        // Tints the icon while the finger is down and clears the tint on release. Returning false
        // leaves the event unconsumed, so the click listener still fires.
        attachContainer.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                attachIcon.clearColorFilter();
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int color = getResources().getColor(R.color.pressed_tint);
                attachIcon.setColorFilter(color);
            }
            return false;
        });
    }

    public final void setupInput() {
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence c, int start, int before, int count) {}

            @Override
            public void onTextChanged(CharSequence c, int start, int before, int count) {
                // Fires a typing event on every change, including programmatic ones such as the
                // setText of a restored draft and the clear after sending.
                SocketClient.getInstance().sendTyping();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Caps the input by the length of its SQL-escaped form, not its raw length.
                // sqlEscapeString wraps the text in single quotes and doubles each quote inside.
                // So 363 plain characters escape to 365 and are kept. 364 characters escape to
                // 366, and one trailing character is removed. Each apostrophe counts twice.
                try {
                    // Trims a copy, so the escaped length is measured and shrunk without
                    // triggering this watcher on every step. Only the final cut is applied to the
                    // real field.
                    Editable working = Editable.Factory.getInstance().newEditable(editable);
                    String text = DatabaseUtils.sqlEscapeString(working.toString());
                    int sqlLength = text.length();
                    int nLen = working.length();

                    while (sqlLength > 365) {
                        working = working.delete(nLen - 1, nLen);
                        nLen = working.length();
                        text = DatabaseUtils.sqlEscapeString(working.toString());
                        sqlLength = text.length();
                    }
                    // Removes whatever the loop cut from the copy. When nothing was cut, nLen
                    // equals the length and the range is empty.
                    editable.delete(nLen, editable.length());
                    // The send button tint shows whether the text contains any non-blank
                    // character.
                    if (editable.length() > 0 && !editable.toString().trim().isEmpty()) {
                        AdManager.getInstance().setTint(sendButton, R.color.send_enabled_tint);
                    } else {
                        AdManager.getInstance().setTint(sendButton, R.color.send_disabled_tint);
                    }
                } catch (Exception exception) {
                    Helpchatter.getInstance().logError("HelpchatterActivity.afterTextChanged: error=" + exception);
                }
            }
        });

        // Jumps to the newest message when the field gains focus, so the latest messages stay in
        // view as the keyboard opens.
        inputField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                scrollToBottom();
            }
        });

        // Restores a draft that the host passed in, then clears it so it is used only once.
        String text = Helpchatter.getInstance().getChatInputText();
        if (!text.isEmpty()) {
            inputField.setText(text);
            Helpchatter.setChatInputText("");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupSendButton() {
        FrameLayout sendContainer = findViewById(R.id.send_container);
        sendContainer.setOnClickListener(this::onSendClick);
        sendContainer.setOnTouchListener(this::onSendButtonTouch);
    }

    /**
     * Clears the field before the blank check, so input made only of whitespace is discarded
     * rather than left in place. A text message has no attachment and no completion callback.
     */
    public final void onSendClick(View view) {
        String text = inputField.getText().toString();
        inputField.getText().clear();
        if (text.isEmpty() || text.trim().isEmpty()) {
            return;
        }

        sendMessage(text, null, null);
    }

    /**
     * Swaps in the pressed image only when there is non-blank text to send. It returns false so
     * the click listener still runs.
     */
    public final boolean onSendButtonTouch(View v, MotionEvent event) {
        String text = inputField.getText().toString();
        if (text.isEmpty() || text.trim().isEmpty()) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            sendButton.setImageResource(R.drawable.send_button);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            sendButton.setImageResource(R.drawable.send_button_pressed);
        }
        return false;
    }

    /**
     * Must run before the socket can deliver anything to this screen. It is only called after the
     * metadata report succeeds.
     */
    public void registerSocketListeners() {
        SocketClient.getInstance().setConnectListener(connectListener);
        SocketClient.getInstance().setListeners(messageListener, typingListener, disconnectListener, reconnectListener);
    }

    public final SocketEvents.Listener connectListener = this::onSocketConnect;
    public final SocketEvents.Listener messageListener = this::onSocketMessage;
    public final SocketEvents.Listener disconnectListener = this::onSocketDisconnect;

    /**
     * Marks both this screen and the shared client as connected, then flushes messages queued
     * while offline. It then starts the app-info and new-message download chain.
     */
    public final void onSocketConnect(Object[] args) {
        Helpchatter.getInstance().debugLog("socket connect success");
        socketConnected = true;
        SocketClient.getInstance().connected = true;
        SocketClient.getInstance().flushQueue();
        fetchAppInfo();
    }

    /**
     * The payload is expected to be a JSONObject in args[0]. Any incoming message ends the typing
     * animation, since the agent has finished writing.
     */
    public final void onSocketMessage(Object[] args) {
        Helpchatter.getInstance().debugLog("socket onMessage: " + args[0]);
        JSONObject message = (JSONObject) args[0];

        handleIncomingMessage(message);
        stopTypingIfActive();
    }

    public final void handleIncomingMessage(JSONObject message) {
        // The manager adds the message and then calls back. The callback may run on another
        // thread, so the refresh is posted to the UI thread.
        ChatSurveyManager.getInstance().addIncomingMessage(message, this::refreshIncomingOnUi);
    }

    public final void refreshIncomingOnUi() {
        runOnUiThread(this::refreshIncoming);
    }

    /**
     * updateEmptyState runs first, so the welcome view is correct before the list redraws.
     */
    public final void refreshIncoming() {
        updateEmptyState();
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * Shows the loading bar again while the socket is down. When isLaunchedFrom matches either
     * name given, the metadata is logged once more, and a failure with no connection switches to
     * the offline text.
     */
    public final void onSocketDisconnect(Object[] args) {
        Helpchatter.getInstance().debugLog("socket onDisconnect: " + args[0]);
        SocketClient.getInstance().connected = false;
        runOnUiThread(this::showLoading);

        if (AdManager.getInstance().isLaunchedFrom(activeActivity, Helpchatter.getInstance().getBundleId()) ||
            AdManager.getInstance().isLaunchedFrom(activeActivity, "packageName")) {
            reportMetaData();
        }
    }

    public final SocketEvents.Listener reconnectListener = args -> {
        Helpchatter.getInstance().debugLog("socket onReconnect: " + String.valueOf(args[0]));
        SocketClient.getInstance().connected = true;
    };

    /**
     * Reacts only to events carrying accountName whose bundleId and deviceId match this app and
     * device. Events for other apps or devices are ignored.
     */
    public final SocketEvents.Listener typingListener = new SocketEvents.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                JSONObject data = (JSONObject) args[0];
                boolean hasAccount = data.has("accountName");
                String localBundleId = Helpchatter.getInstance().getBundleId();
                boolean hasBundle = data.has("bundleId") && data.getString("bundleId").equals(localBundleId);
                String udid = Helpchatter.getUDID();
                boolean hasDevice = data.has("deviceId") && data.getString("deviceId").equals(udid);

                if (hasAccount && hasBundle && hasDevice) {
                    // The first matching event starts the dot animation. Later events while it is
                    // running only reset typingTick, so it keeps going until 50 ticks pass with no
                    // new event. At 200 ms per tick that is about ten seconds.
                    if (typingTimer == null) {
                        String text = getResources().getString(R.string.agent_typing);
                        // The agent's name and company are shown in bold and passed into the
                        // agent_typing format string as its argument.
                        String account = data.getString("accountName") + " | " + Helpchatter.getInstance().getCompanyName();
                        final String typingFmt = String.format(text, "<b>" + account + "</b>");

                        showTypingHtml(typingFmt);
                        typingTimer = new Timer();
                        typingPhase = 0;
                        // The first tick fires after 200 ms and then every 200 ms on the Timer
                        // thread, which is why each update goes through showTypingHtml.
                        typingTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Adds one, two or three dots, padded with non-breaking spaces to
                                // a constant width so the text does not jump as the dots change.
                                String formatted = typingFmt;
                                if (typingPhase == 0) {
                                    formatted += ".&nbsp;&nbsp;";
                                } else if (typingPhase == 1) {
                                    formatted += "..&nbsp;";
                                }
                                if (typingPhase == 2) {
                                    formatted += "...";
                                }
                                showTypingHtml(formatted);

                                typingTick++;
                                typingPhase = (typingPhase + 1) % 3;
                                if (typingTick >= 50) {
                                    stopTypingIfActive();
                                }
                            }
                        }, 200, 200);
                    } else {
                        typingTick = 0;
                    }
                }
            } catch (JSONException exception) {
                Helpchatter.getInstance().logError("HelpchatterActivity.onTyping error=" + exception);
            }
        }
    };

    /**
     * Does nothing once the timer is gone, so a tick that was already in flight cannot reshow the
     * indicator after it has been stopped.
     */
    public final void showTypingHtml(final String message) {
        if (typingTimer == null) {
            return;
        }

        runOnUiThread(() -> showTypingText(message));
    }

    public final void showTypingText(final String message) {
        // The timer is checked again on the UI thread because a stop may have run between posting
        // and running this.
        if (typingTimer != null) {
            typingIndicator.setVisibility(View.VISIBLE);
            typingIndicator.setText(Html.fromHtml(message));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupVideoButton() {
        FrameLayout videoContainer = findViewById(R.id.video_container);
        boolean canSendingVideo = Helpchatter.getInstance().canSendingVideo();
        videoContainer.setVisibility(canSendingVideo ? View.VISIBLE : View.GONE);
        if (!canSendingVideo) {
            return;
        }

        ImageButton videoButton = findViewById(R.id.video_button);
        videoButton.setOnClickListener(this::onVideoButtonClick);
        videoButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                videoButton.setImageResource(R.drawable.video_button);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                videoButton.setImageResource(R.drawable.video_button_pressed);
            } else {
                return false;
            }
            return false;
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupPhotoButton() {
        FrameLayout photoContainer = findViewById(R.id.photo_container);
        boolean canSendingImage = Helpchatter.getInstance().canSendingImage();
        photoContainer.setVisibility(canSendingImage ? View.VISIBLE : View.GONE);
        if (!canSendingImage) {
            return;
        }

        ImageButton photoButton = findViewById(R.id.photo_button);
        photoButton.setOnClickListener(this::onPhotoButtonClick);
        photoButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                photoButton.setImageResource(R.drawable.photo_button);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                photoButton.setImageResource(R.drawable.photo_button_pressed);
            } else {
                return false;
            }
            return false;
        });
    }

    public final void onVideoButtonClick(View v) {
        pickVideo();
    }

    public final void onPhotoButtonClick(View v) {
        pickImage();
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void bindBackButton() {
        FrameLayout backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(this::onBackClick);
    }

    /**
     * Saves before navigating back, which is in addition to the save onPause will do.
     */
    public final void onBackClick(View view) {
        ChatSurveyManager.getInstance().save();
        onBackPressed();
    }

    /**
     * Swipe-to-refresh is only enabled once the local store has no older messages left. Until
     * then, scrolling to the top loads them from the store.
     */
    public final void setupRefresh() {
        refreshLayout.setOnRefreshListener(this::onRefresh);
        refreshLayout.setEnabled(ChatSurveyManager.getInstance().getOldCount() == 0);
    }

    public final void onRefresh() {
        ChatSurveyManager manager = ChatSurveyManager.getInstance();
        // With no messages there is no timestamp to page back from, and local history still takes
        // priority. In either case the spinner is stopped without asking the server.
        if (manager.getItemCount() == 0 || manager.getOldCount() > 0) {
            stopRefreshing();
            return;
        }

        // The oldest shown message's timestamp is the upper bound for the server's older-message
        // query.
        long timestamp = manager.messages.get(0).getTimestamp();
        ServerApiHelper.getInstance().getOldMessages(timestamp, (isSuccess, data) ->
            onOldMessagesDownloaded(isSuccess, data)
        );
    }

    public final void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    public final void refreshAndScroll() {
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * Prefetches only when the manager holds nothing at all, neither shown nor stored. The UI is
     * then refreshed in either case.
     */
    public final void loadMessages(ChatSurveyManager manager) {
        if (manager.getItemCount() == 0 && manager.getOldCount() == 0) {
            manager.prefetch(this);
        }

        runOnUiThread(this::showLoadedMessages);
    }

    /**
     * Ends the loading state and then starts the resend loop for failed messages.
     */
    public final void showLoadedMessages() {
        refreshAndScroll();
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }

        resendFailed();
    }

    public final void scrollToBottom() {
        ChatSurveyManager manager = ChatSurveyManager.getInstance();
        messageList.scrollToPosition(manager.getItemCount() - 1);
    }

    public final void scrollToLatest() {
        scrollToBottom();
    }

    /**
     * Pulls at most 10 stored older messages per call. For example, 23 waiting messages load as
     * 10, then 10, then 3, each batch triggered by another scroll to the top.
     */
    public final void loadOlderMessages() {
        ChatSurveyManager manager = ChatSurveyManager.getInstance();
        int oldCount = manager.getOldCount();
        if (oldCount == 0) {
            return;
        }

        // Captured before the load, but later only compared with -1, which means the list had no
        // visible item.
        final int currentIndex = layoutManager.findFirstVisibleItemPosition();
        int numToLoad = Math.min(oldCount, 10);
        manager.loadMore(numToLoad, () -> scrollAfterLoadOnUi(manager, currentIndex, numToLoad));
    }

    public final void scrollAfterLoadOnUi(ChatSurveyManager manager, int currentIndex, int numLoadedCount) {
        runOnUiThread(() -> scrollAfterLoad(manager, currentIndex, numLoadedCount));
    }

    /**
     * Once the store is empty, swipe-to-refresh takes over fetching older messages. After a batch
     * of n is prepended, the view is positioned at index n + 1 so it stays near where the user
     * was. For example, 10 loaded gives position 11, provided the list has more than 11 items.
     */
    public final void scrollAfterLoad(ChatSurveyManager manager, int currentIndex, int numToLoad) {
        adapter.notifyDataSetChanged();
        if (manager.getOldCount() == 0) {
            refreshLayout.setEnabled(true);
        }

        if (currentIndex != -1) {
            if (numToLoad + 1 < layoutManager.getItemCount()) {
                layoutManager.scrollToPositionWithOffset(numToLoad + 1, 0);
            }
        }
    }

    /**
     * Refuses to start while a media send is in progress, with a throttled toast. Returns quietly
     * while a chooser is already open.
     */
    public final void pickImage() {
        if (sendingMedia) {
            showBusyToast();
            return;
        }

        if (pickerOpen) {
            return;
        }
        pickerOpen = true;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        String pickerLabel = getResources().getString(R.string.choose_photo);
        try {
            // Request code 11 sends the result to onPhotoPicked. If no app can handle the chooser,
            // the flag is reset so the button works again.
            startActivityForResult(Intent.createChooser(intent, pickerLabel), 11);
        } catch (Exception exception) {
            pickerOpen = false;
            Toast.makeText(activeActivity, R.string.picker_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as pickImage, for videos, using request code 21.
     */
    public final void pickVideo() {
        if (sendingMedia) {
            showBusyToast();
            return;
        }

        if (pickerOpen) {
            return;
        }
        pickerOpen = true;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        String pickerLabel = getResources().getString(R.string.choose_video);
        try {
            startActivityForResult(Intent.createChooser(intent, pickerLabel), 21);
        } catch (Exception exception) {
            pickerOpen = false;
            Toast.makeText(activeActivity, R.string.picker_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows at most one busy toast per 1200 ms. Taps at 0 ms and 800 ms show one toast, and a
     * third tap at 1300 ms shows another.
     */
    public final void showBusyToast() {
        long now = System.currentTimeMillis();
        if (now - lastToastTime < 1200) {
            return;
        }
        lastToastTime = now;
        showToast(R.string.still_sending);
    }

    /**
     * Skipped when the activity is finishing or destroyed. A visible toast is cancelled first so
     * toasts replace each other instead of queuing.
     */
    public final void showToast(int resId) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 11) {
            onPhotoPicked(resultCode, data);
        } else if (requestCode == 21) {
            onVideoPicked(resultCode, data);
        }
    }

    /**
     * pickerOpen is cleared whatever the outcome. A picked file is sent only if MediaAttachment
     * can prepare it from the URI and the permission check passes, and only after
     * AdManager.showBeforeUpload runs the send callback. A cancelled or failed pick clears
     * sendingMedia.
     */
    public final void onPhotoPicked(int resultCode, Intent data) {
        pickerOpen = false;

        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }

            final MediaAttachment picker = MediaAttachment.createPhoto();
            ContentResolver resolver = getContentResolver();
            if (picker.prepare(uri, resolver) && picker.hasPermission(this)) {
                AdManager.getInstance().showBeforeUpload(this, picker.filePath, () -> sendPickedPhoto(picker, uri, resolver), null);
            }
        } else {
            sendingMedia = false;
        }
    }

    /**
     * Mirrors onPhotoPicked for video, using MediaAttachment.createVideo and sendPickedVideo.
     */
    public final void onVideoPicked(int resultCode, Intent data) {
        pickerOpen = false;

        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }

            final MediaAttachment picker = MediaAttachment.createVideo();
            ContentResolver resolver = getContentResolver();
            if (picker.prepare(uri, resolver) && picker.hasPermission(this)) {
                AdManager.getInstance().showBeforeUpload(this, picker.filePath, () -> sendPickedVideo(picker, uri, resolver), null);
            }
        } else {
            sendingMedia = false;
        }
    }

    /**
     * Stops if the photo cannot be loaded. sendingMedia is set before sending and cleared by
     * clearSendingFlag once the server acknowledges the message.
     */
    public final void sendPickedPhoto(final MediaAttachment picker, Uri uri, ContentResolver resolver) {
        if (!picker.loadPhoto(uri, resolver)) {
            return;
        }

        sendingMedia = true;
        sendMessage("(photo)", picker, this::clearSendingFlag);
    }

    /**
     * Mirrors sendPickedPhoto, with onVideoSent clearing the flag after the acknowledgement.
     */
    public final void sendPickedVideo(final MediaAttachment picker, Uri uri, ContentResolver resolver) {
        if (!picker.loadVideo(uri, resolver)) {
            return;
        }

        sendingMedia = true;
        sendMessage("(video)", picker, this::onVideoSent);
    }

    /**
     * Used after the shake screenshot is sent. Besides clearing the flag, it loads older history
     * if the list is still too short to scroll.
     */
    public final void onPhotoSent() {
        sendingMedia = false;
        loadIfNotScrollable();
    }

    public final void onVideoSent() {
        sendingMedia = false;
    }

    public final void clearSendingFlag() {
        sendingMedia = false;
    }

    /**
     * Asks for messages from one past the newest stored timestamp, so the newest message already
     * held is not requested again.
     */
    public final void fetchNewMessages() {
        ChatSurveyManager manager = ChatSurveyManager.getInstance();
        long timestamp = manager.getLastTimestamp();

        ServerApiHelper.getInstance().getNewMessages(timestamp + 1, (isSuccess, data) ->
            onNewMessagesDownloaded(manager, isSuccess, data)
        );
    }

    /**
     * Stamps the message with the current time and adds it through the manager before sending. A
     * media message becomes pendingMessage so onPause can remove it if the screen leaves before
     * the send finishes.
     */
    public final void sendMessage(String content, MediaAttachment attachment, final DoneCallback callback) {
        long timestamp = System.currentTimeMillis();
        ChatSurveyManager manager = ChatSurveyManager.getInstance();

        final ChatMessage message = manager.createMessage(timestamp, content, attachment);
        if (attachment != null) {
            pendingMessage = message;
        }

        SocketClient.getInstance().sendMessage(message, new SendCallback() {
            @Override
            public void onResult(String imageUrl, boolean isSuccess) {
                message.setUrl(imageUrl);
                adapter.refreshMessage(message, isSuccess);
            }

            @Override
            public boolean isCancelled() {
                return sendingMedia;
            }
        }, args -> onMessageSent(message, callback, attachment, args));

        // Posted to the UI thread because sendMessage is also reached from callbacks that may run
        // off it.
        runOnUiThread(this::scrollToLatest);
    }

    /**
     * args[0] holds the server's JSON reply. The message is finalised first, then the caller's
     * callback runs, and only then is the attachment released, after it is no longer needed.
     */
    public final void onMessageSent(ChatMessage message, DoneCallback callback, MediaAttachment attachment, Object[] args) {
        JSONObject response = (JSONObject) args[0];
        onMessageEnded(message, response);
        if (callback != null) {
            callback.run();
        }

        if (attachment != null) {
            attachment.release();
        }
    }

    /**
     * The reply must contain timestamp, while video is optional and defaults to an empty string.
     * Without a timestamp the error is logged and pendingMessage is left set.
     */
    public final void onMessageEnded(ChatMessage message, JSONObject response) {
        ChatSurveyManager manager = ChatSurveyManager.getInstance();
        try {
            long timestamp = response.getLong("timestamp");
            String url = response.has("video") ? response.getString("video") : "";
            manager.endSend(message, timestamp, url);
            adapter.refreshMessage(message, true);
            if (message == pendingMessage) {
                pendingMessage = null;
            }
        } catch (JSONException exception) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onEndSendMessage: error=" + exception);
        }
    }

    public final void showLoading() {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Touches views, so it runs only through runOnUiThread. It resets the counters so the next
     * typing event starts a fresh animation.
     */
    public final void stopTypingIndicator() {
        typingIndicator.setVisibility(View.GONE);
        typingTick = 0;
        typingPhase = 0;
        // A second stop posted before the first ran finds the timer already gone.
        if (typingTimer != null) {
            typingTimer.cancel();
        }
        typingTimer = null;
    }

    public final void stopTypingIfActive() {
        if (typingTimer == null) {
            return;
        }

        runOnUiThread(this::stopTypingIndicator);
    }

    /**
     * Parses the reply as an array and downloads its entries in order. When the chain ends,
     * loadMessages shows the result. A failed or null reply does nothing, and the loading bar
     * stays on.
     */
    public final void onNewMessagesDownloaded(ChatSurveyManager manager, boolean isSuccess, String data) {
        try {
            Helpchatter.getInstance().debugLog("downloadNewMessages: isSuccess=" + isSuccess + ",data=" + data);

            if (isSuccess && data != null) {
                JSONArray messages = new JSONArray(data);
                downloadMessageAt(messages, 0, () -> loadMessages(manager));
            }
        } catch (JSONException exception) {
            Helpchatter.getInstance().logError("HelpchatterActivity.downloadNewMessages: error=" + exception);
        }
    }

    /**
     * Handles one entry at a time, and the manager's completion callback moves on to the next.
     * Past the end, or when an entry cannot be read as an object, the chain stops and the final
     * callback still runs.
     */
    public final void downloadMessageAt(final JSONArray messages, final int index, final DoneCallback callback) {
        try {
            if (index < messages.length()) {
                JSONObject message = messages.getJSONObject(index);
                ChatSurveyManager.getInstance().downloadMessage(message, () -> downloadNextMessage(messages, index, callback));
            } else {
                callback.run();
            }
        } catch (JSONException exception) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onDownloadMessage: error=" + exception);
            callback.run();
        }
    }

    public final void downloadNextMessage(JSONArray messages, int index, DoneCallback callback) {
        downloadMessageAt(messages, index + 1, callback);
    }

    /**
     * A failed, null or empty reply just stops the spinner. Otherwise the entries are inserted
     * from the last index down to 0, and the list is then redrawn and scrolled to the top.
     */
    public final void onOldMessagesDownloaded(boolean isSuccess, String data) {
        try {
            Helpchatter.getInstance().debugLog("downloadOldMessages: isSuccess=" + isSuccess + ",data=" + data);

            if (!isSuccess || data == null || data.isEmpty()) {
                runOnUiThread(this::stopRefreshing);
                return;
            }

            JSONArray messages = new JSONArray(data);
            insertMessageAt(messages, messages.length() - 1, this::showOldMessages);
        } catch (JSONException exception) {
            Helpchatter.getInstance().logError("HelpchatterActivity.downloadOldMessages: error=" + exception);
            runOnUiThread(this::stopRefreshing);
        }
    }

    public final void showOldMessages() {
        runOnUiThread(this::onOldMessagesLoaded);
    }

    public final void onOldMessagesLoaded() {
        adapter.notifyDataSetChanged();
        scrollToTop();
        refreshLayout.setRefreshing(false);
    }

    public final void scrollToTop() {
        messageList.scrollToPosition(0);
    }

    /**
     * Walks backwards, one entry per manager callback. When index reaches -1, or an entry fails to
     * parse, the final callback runs, so the refresh spinner is always cleared.
     */
    public final void insertMessageAt(final JSONArray messages, final int index, final DoneCallback callback) {
        try {
            if (index >= 0) {
                JSONObject message = messages.getJSONObject(index);
                ChatSurveyManager.getInstance().insertMessage(message, () -> insertNextMessage(messages, index, callback));
            } else {
                callback.run();
            }
        } catch (JSONException exception) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onInsertMessage: error=" + exception);
            callback.run();
        }
    }

    public final void insertNextMessage(JSONArray messages, int index, DoneCallback callback) {
        insertMessageAt(messages, index - 1, callback);
    }

    /**
     * Swaps the loading bar for the offline text. Used when a metadata report fails and the server
     * helper reports no connection.
     */
    public final void showOffline() {
        loadingBar.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * Public entry point for a message change from outside the UI thread. The work is posted so it
     * can touch views.
     */
    public void onMessageUpdated(ChatMessage message) {
        runOnUiThread(() -> onMessageChanged(message));
    }

    /**
     * Refreshes the empty state and the list. When the manager marks the message as removable, a
     * scroll to the bottom follows 100 ms later.
     */
    public final void onMessageChanged(ChatMessage message) {
        updateEmptyState();
        adapter.notifyDataSetChanged();
        if (ChatSurveyManager.getInstance().isRemovable(message)) {
            scheduleRemoval();
        }
    }

    public void removeMessageOnUi(ChatMessage message) {
        runOnUiThread(() -> removeMessage(message));
    }

    /**
     * Drops the message from both the adapter and the manager, and clears sendingMedia so media
     * can be picked again.
     */
    public final void removeMessage(ChatMessage message) {
        adapter.removeMessage(message);
        ChatSurveyManager.getInstance().removeMessage(message);
        if (message == pendingMessage) {
            pendingMessage = null;
        }
        sendingMedia = false;
    }

    /**
     * The Handler is tracked in pendingHandlers until it runs, so onDestroy can cancel it. It is
     * created on the calling thread, which here is the UI thread.
     */
    public final void scheduleRemoval() {
        Handler handler = new Handler();
        handler.postDelayed(() -> onHandlerRun(handler), 100);
        pendingHandlers.add(handler);
    }

    public final void onHandlerRun(Handler handler) {
        pendingHandlers.remove(handler);
        scrollToBottom();
    }

    /**
     * Resends failed messages one at a time. Each successful reply updates the timestamp and calls
     * this again, until getFailedMessage returns null. The list is then refreshed and any pending
     * shake screenshot is sent. A reply without a timestamp ends the loop.
     */
    public final void resendFailed() {
        ChatMessage message = ChatSurveyManager.getInstance().getFailedMessage();
        if (message != null) {
            Helpchatter.getInstance().debugLog("resendFailedMessage");
            SocketClient.getInstance().sendMessage(message, new SendCallback() {
                @Override
                public void onResult(String imageUrl, boolean isSuccess) {
                    message.setUrl(imageUrl);
                    adapter.refreshMessage(message, isSuccess);
                }

                @Override
                public boolean isCancelled() {
                    return sendingMedia;
                }
            }, args -> onResendResult(message, args));
        } else {
            runOnUiThread(this::refreshAndScroll);
            sendShakeScreenshot();
        }
    }

    public final void onResendResult(ChatMessage message, Object[] args) {
        JSONObject response = (JSONObject) args[0];
        if (resendMessage(message, response)) {
            resendFailed();
        }
    }

    /**
     * Returns true only when the reply had a timestamp that could be stored. onResendResult uses
     * that to decide whether to continue the loop.
     */
    public final boolean resendMessage(ChatMessage message, JSONObject response) {
        ChatSurveyManager manager = ChatSurveyManager.getInstance();
        try {
            long timestamp = response.getLong("timestamp");
            manager.updateTimestamp(message, timestamp);
            return true;
        } catch (JSONException exception) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onResendMessage: error=" + exception);
            return false;
        }
    }

    /**
     * The stored screenshot is cleared before sending so it goes out only once. With no
     * screenshot, older history is loaded if the list cannot scroll yet.
     */
    public final void sendShakeScreenshot() {
        if (ShakeScreenshot.lastScreenshot != null) {
            Helpchatter.getInstance().debugLog("sendShakeScreenshotMessage");
            final MediaAttachment picker = MediaAttachment.fromBitmap(ShakeScreenshot.lastScreenshot);
            ShakeScreenshot.clearScreenshot();
            sendingMedia = true;
            sendMessage("(photo)", picker, this::onPhotoSent);
        } else {
            loadIfNotScrollable();
        }
    }

    public final void openHelpCenter(View view) {
        HelpCenter.open(this);
    }

    /**
     * A metadata report with false as the first argument. It is used after a disconnect, and its
     * result only decides whether to show the offline text.
     */
    public final void reportMetaData() {
        ServerApiHelper.getInstance().logMetaData(false, (isSuccess, data) -> onMetaDataLoaded(isSuccess, data));
    }

    public final void onMetaDataLoaded(boolean isSuccess, String data) {
        if (!isSuccess && !ServerApiHelper.getInstance().isConnected()) {
            runOnUiThread(this::showOffline);
        }
    }

    public final void fetchAppInfo() {
        ServerApiHelper.getInstance().getAppInfo((isSuccess, data) -> onAppInfoLoaded(isSuccess, data));
    }

    /**
     * Parses the app info and then fetches new messages. A failed or empty reply stops the startup
     * chain at this point.
     */
    public final void onAppInfoLoaded(boolean isSuccess, String data) {
        Helpchatter.getInstance().debugLog("getAppInfo: isSuccess=" + isSuccess + ",data=" + data);

        if (isSuccess && data != null && !data.isEmpty()) {
            Helpchatter.getInstance().parseAppInfo(data);
            fetchNewMessages();
        }
    }

    /**
     * Opening report with true as the first argument. On success the socket listeners are
     * registered. On failure, while the socket has never connected, a retry is scheduled 5000 ms
     * later.
     */
    public final void fetchMetaData() {
        ServerApiHelper.getInstance().logMetaData(true, (isSuccess, data) -> onMetaDataReported(isSuccess, data));
    }

    public final void onMetaDataReported(boolean isSuccess, String data) {
        if (isSuccess) {
            registerSocketListeners();
        } else if (!socketConnected) {
            Handler handler = new Handler();
            handler.postDelayed(() -> onHandlerTimeout(handler), 5000);
            pendingHandlers.add(handler);
        }
    }

    public final void onHandlerTimeout(Handler handler) {
        runOnUiThread(() -> onReconnectTimeout(handler));
    }

    /**
     * Runs only while the screen exists and the server helper reports no connection. It shows the
     * offline text and reports again, so a failing setup retries every five seconds until it works
     * or the activity is destroyed.
     */
    public final void onReconnectTimeout(Handler handler) {
        pendingHandlers.remove(handler);
        if (activeActivity != null && !ServerApiHelper.getInstance().isConnected() && loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            fetchMetaData();
        }
    }

    /**
     * A list that cannot scroll either way never produces the scroll-to-top event that loads
     * history, so the older batch is loaded here directly instead.
     */
    public final void loadIfNotScrollable() {
        if (messageList.canScrollVertically(-1) || messageList.canScrollVertically(1)) {
            return;
        }

        loadOlderMessages();
    }
}
