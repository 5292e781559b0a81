/*
 * Turns a list of ChatMessage objects into RecyclerView rows. getItemViewType maps each message to
 * a numeric code, onCreateViewHolder inflates the layout registered for that code in layoutIds and
 * builds the matching holder, and onBindViewHolder fills it from the message. Client photo and
 * video rows are kept in messageHolders so refreshMessage can update their upload state in place.
 * A progress report for a row not yet bound waits in pendingProgress until that row's bind replays
 * it. The Async methods post work to the UI thread of the active HelpchatterActivity and drop
 * progress refreshes that arrive within a second of the last one.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageListAdapter extends RecyclerView.Adapter {
    /**
     * Used for resources and for image and thumbnail loading, and to start the photo, video and
     * app store screens from the holders.
     */
    public Context context;
    /**
     * Receives removeMessageOnUi when an uploading row is dismissed; onCreateViewHolder also hands
     * it to each ChatSurveyHolder.
     */
    public HelpchatterActivity activity;

    // Layouts
    public Map<Integer, Integer> layoutIds;

    // Actual message list
    public List<ChatMessage> messages;

    // Last message view refresh timestamp. Used to throttle refresh message
    // (for upload progress) to 1 second interval
    public long lastRefreshTime;

    // Message holders (used for upload progress)
    public Map<ChatMessage, RecyclerView.ViewHolder> messageHolders;

    // Upload progress reported before the row was bound; the row shows it once it is bound
    public Set<ChatMessage> pendingProgress = new HashSet<>();

    /*
    --------------------------------------------------------------------------------
    Creation
    --------------------------------------------------------------------------------
     */
    public MessageListAdapter(Context context, HelpchatterActivity activity, List<ChatMessage> messages) {
        this.context = context;
        this.activity = activity;
        // The list is kept by reference, not copied. Positions passed in by RecyclerView index
        // straight into it, and indexOf relies on ChatMessage equality to find a message's row.
        this.messages = messages;

        // Zero means no refresh has been queued yet, so the first refreshMessageAsync is never
        // throttled; later values come from SystemClock.elapsedRealtime in milliseconds.
        this.lastRefreshTime = 0;
        // Only view types 11 and 12 register here, in onBindViewHolder. Entries leave on
        // removeMessage, and after a progress refresh of a message whose id is nonzero.
        this.messageHolders = new HashMap<>();

        // Codes are grouped by tens: 1 to 3 for special rows, 10 to 12 for client rows and 20 to
        // 22 for agent rows. Each code must match what getItemViewType returns and a case in both
        // switches below; onCreateViewHolder checks this map before inflating.
        layoutIds = new HashMap<>();
        layoutIds.put(1, R.layout.chat_item_system); // System
        layoutIds.put(2, R.layout.chat_item_ask_rating); // AskRating
        layoutIds.put(3, R.layout.chat_item_survey); // ChatSurvey

        layoutIds.put(10, R.layout.chat_item_client_text); // ClientMessageWithAction
        layoutIds.put(11, R.layout.chat_item_client_photo); // ClientPhoto
        layoutIds.put(12, R.layout.chat_item_client_video); // ClientVideo

        layoutIds.put(20, R.layout.chat_item_agent_text); // AgentMessage
        layoutIds.put(21, R.layout.chat_item_agent_photo); // AgentPhoto
        layoutIds.put(22, R.layout.chat_item_agent_video); // AgentVideo
    }

    /*
    --------------------------------------------------------------------------------
    Events
    --------------------------------------------------------------------------------
     */
    public final void removeMessage(final ChatMessage message) {
        // Unregistering first means a later refreshMessage for this message finds no holder and
        // leaves the row's views alone.
        messageHolders.remove(message);

        // indexOf gives -1 for a message that is not in the list, and then nothing is notified.
        int idx = messages.indexOf(message);
        if (idx != -1) {
            notifyItemRemoved(idx);
        }
    }

    /**
     * Photo and video rows are updated in place through their registered holder; other rows are
     * rebound via notifyItemChanged. A message with no registered holder, such as an agent photo
     * or a row not bound yet, is skipped; a progress report for it waits in pendingProgress.
     */
    public final void refreshMessage(final ChatMessage message, boolean isProgress) {
        // Photo is tested before video, in the same order as getItemViewType, so the cast matches
        // the holder that onBindViewHolder registered for a client row. Agent photo and video rows
        // are never registered, so for them the lookup finds null and the method returns.
        if (message.isPhoto()) {
            PhotoUploadHolder holder = (PhotoUploadHolder)messageHolders.get(message);
            if (holder == null) {
                if (isProgress) {
                    pendingProgress.add(message);
                }
                return;
            }
            
            holder.updateUploadState(message, isProgress);

            // After a progress refresh, a message with a nonzero id is unregistered. With id 42,
            // the next progress call finds no holder and is queued in pendingProgress until the
            // row is bound again. With id 0, the holder stays and keeps getting in-place updates.
            if (isProgress) {
                if (message.getId() != 0) {
                    messageHolders.remove(message);
                }
            }
        } else if (message.isVideoUpload() || message.isVideo()) {
            // Client video uploads and any video message take this branch. The cast holds because
            // only OutgoingVideoHolder rows of type 12 are registered under such messages.
            OutgoingVideoHolder holder = (OutgoingVideoHolder)messageHolders.get(message);
            if (holder == null) {
                if (isProgress) {
                    pendingProgress.add(message);
                }
                return;
            }
            
            holder.updateUploadState(message, isProgress);

            if (isProgress) {
                if (message.getId() != 0) {
                    messageHolders.remove(message);
                }
            }
        } else {
            // Every other row type is rebound through notifyItemChanged at its current position; a
            // message missing from the list is ignored.
            int idx = messages.indexOf(message);
            if (idx != -1) {
                notifyItemChanged(idx);
            }
        }
    }

    /**
     * Removal runs later, on the UI thread of the activity returned by getActiveActivity, not
     * before this method returns.
     */
    public void removeMessageAsync(final ChatMessage message) {
        HelpchatterActivity.getActiveActivity().runOnUiThread(() -> removeMessage(message));
    }

    /**
     * Only progress refreshes are throttled, and only after a first refresh; non-progress
     * refreshes, which show the final state, always pass and restart the window. Example: last
     * refresh at 5000 ms, a progress call at 5600 ms is dropped (600 < 1000), one at 6100 ms
     * passes.
     */
    public void refreshMessageAsync(final ChatMessage message, boolean isProgress) {
        // Throttle to 1 seconds
        if (lastRefreshTime != 0) {
            // Only progress calls can be dropped here. A dropped call does not move
            // lastRefreshTime, so the window still counts from the last call that passed.
            if (isProgress) {
                long currentTime = SystemClock.elapsedRealtime();
                long diffTime = currentTime - lastRefreshTime;
                if (diffTime < 1000) {
                    return;
                }
            }
        }

        // The time is taken when the refresh is queued, not when it runs on the UI thread, so the
        // one-second window starts at posting.
        lastRefreshTime = SystemClock.elapsedRealtime();
        HelpchatterActivity.getActiveActivity().runOnUiThread(() -> refreshMessage(message, isProgress));
    }

    @Override
    public int getItemCount() {
        // The row count follows the shared list directly, so every change to the list must be
        // paired with the matching notify call.
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in a fixed order: the system, ask-rating and survey flags win over the sender
        // type, and photo wins over video. Only client rows treat isVideoUpload as video; an agent
        // message with isVideoUpload but not isVideo gets code 20. Example: a client message that
        // is both photo and video gets 11.
        ChatMessage message = messages.get(position);

        if (message.isSystemMessage()) {
            return 1;
        } else if (message.isAskRating()) {
            return 2;
        } else if (message.isChatSurvey()) {
            return 3;
        } else if (message.getSenderType() == ChatMessage.SenderType.Client) {
            if (message.isPhoto()) {
                return 11;
            } else if (message.isVideoUpload() || message.isVideo()) {
                return 12;
            } else {
                return 10;
            }
        } else { // Agent
            if (message.isPhoto()) {
                return 21;
            } else if (message.isVideo()) {
                return 22;
            } else {
                return 20;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // holder.getItemViewType() is the code this position had when the holder was created, so
        // each cast below matches the holder built for that code in onCreateViewHolder.
        ChatMessage message = messages.get(position);
        switch (holder.getItemViewType()) {
            case 1:
                ((SystemMessageHolder) holder).bindMessage(message);
                break;
            case 2:
                ((AskRatingHolder) holder).bindMessage(message);
                break;
            case 3:
                ((ChatSurveyHolder) holder).bindMessage(message);
                break;
            case 10:
                ((TextActionHolder) holder).bindMessage(message);
                break;
            case 11:
                // Registered before binding and keyed by the message, so refreshMessage can reach
                // this row's views later.
                messageHolders.put(message, holder);
                ((PhotoUploadHolder) holder).bindMessage(message);
                break;
            case 12:
                messageHolders.put(message, holder);
                ((OutgoingVideoHolder) holder).bindMessage(message);
                break;
            case 20:
                ((TextMessageHolder) holder).bindMessage(message);
                break;
            case 21:
                ((PhotoMessageHolder) holder).bindMessage(message);
                break;
            case 22:
                ((VideoMessageHolder) holder).bindMessage(message);
                break;
        }
        // A queued progress report is replayed only after bindMessage, which would otherwise
        // overwrite the uploading label with the timestamp. For codes 11 and 12 the holder is
        // registered by now, so refreshMessage updates it directly.
        if (pendingProgress.remove(message)) {
            refreshMessage(message, true);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A code with no registered layout returns null without inflating anything.
        if (!layoutIds.containsKey(viewType)) {
            return null;
        }

        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout parameters.
        final View view = LayoutInflater.from(parent.getContext()).inflate(layoutIds.get(viewType), parent, false);
        switch (viewType) {
            case 1: // System Message
                return new SystemMessageHolder(view);
            case 2: // Ask Rating
                return new AskRatingHolder(view);
            case 3: // Chat Survey
                // Only the survey holder receives the activity, and it calls onMessageUpdated on
                // it. Inside that class, its own activity field hides the adapter's.
                ChatSurveyHolder chatSurveyHolder = new ChatSurveyHolder(view);
                chatSurveyHolder.setActivity(activity);
                return chatSurveyHolder;
            case 10: // Action Message
                return new TextActionHolder(view);
            case 11: // Photo Upload
                return new PhotoUploadHolder(view);
            case 12: // Video Upload
                return new OutgoingVideoHolder(view);
            case 20: // Text Message
                return new TextMessageHolder(view);
            case 21: // Photo Message
                return new PhotoMessageHolder(view);
            case 22: // Video Message
                return new VideoMessageHolder(view);
            default:
                return null;
        }
    }

    /*
    --------------------------------------------------------------------------------
    View Holders
    --------------------------------------------------------------------------------
     */
    public static class TextMessageHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        /**
         * This holder is a static class, so unlike the others it cannot reach the adapter's
         * context or activity. It renders agent text rows (code 20).
         */
        public TextView messageText;
        public TextView subtitleText;
        public TextView senderText;
        /**
         * Replaced on each bind by AdManager.getLinks for the message's text key; the context menu
         * offers one item per entry, in order.
         */
        public List<String> menuLinks;

        public TextMessageHolder(View view) {
            super(view);

            // Starts empty, so a long press before the first bind adds no menu items.
            menuLinks = new ArrayList<>();

            messageText = view.findViewById(R.id.message_text);
            subtitleText = view.findViewById(R.id.timestamp_text);
            senderText = view.findViewById(R.id.sender_text);

            // The menu is built at long-press time from menuLinks, so it always reflects the last
            // bound message.
            view.setOnCreateContextMenuListener(this);
        }

        public void bindMessage(ChatMessage message) {
            String textKey = message.getTextKey();

            // LinkMovementMethod makes links in the text tappable. Agent rows use blue links and
            // client rows use white.
            messageText.setText(AdManager.getInstance().getText(textKey));
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            messageText.setLinkTextColor(Color.BLUE);

            menuLinks = AdManager.getInstance().getLinks(textKey);

            subtitleText.setText(message.getTimestampText());
            String companyName = Helpchatter.getInstance().getCompanyName();
            // The sender line is the author's name, a vertical bar, then the company name from
            // Helpchatter.
            senderText.setText(String.format("%s | %s", message.getAuthor().getName(), companyName));
        }

        /**
         * Opens the link at index which; returning true marks the menu click as handled.
         */
        public final boolean openLink(int which, MenuItem item) {
            // which is the index captured when the menu was built; it indexes menuLinks as it
            // stands when the item is tapped.
            AdManager.getInstance().openLink(menuLinks.get(which));
            return true;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Adds one item per link, in list order. A single link gets the plain open_link title;
            // with more, open_link_numbered is formatted with numbers from 1, so three links give
            // items 1, 2 and 3. An empty list adds nothing.
            for (int idx = 0; idx < menuLinks.size(); idx++) {

                String title =
                        menuLinks.size() == 1 ? AdManager.getInstance().getString(R.string.open_link) :
                                String.format(AdManager.getInstance().getString(R.string.open_link_numbered), idx + 1);

                // The loop variable is copied into an effectively final local so that each lambda
                // keeps its own index.
                final int linkIndex = idx;
                // All items share the view's id and the Menu.NONE group and order, so they are
                // told apart only by their click listeners.
                menu.add(Menu.NONE, v.getId(), Menu.NONE, title)
                        .setOnMenuItemClickListener(item -> openLink(linkIndex, item));
            }
        }
    }

    /**
     * Client text row (code 10). While the message uploads, it shows an uploading bubble and a
     * button that removes the message through the adapter's activity.
     */
    public class TextActionHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView messageText;
        public TextView subtitleText;
        public ImageButton actionButton;
        public List<String> menuLinks;

        public TextActionHolder(View view) {
            super(view);

            menuLinks = new ArrayList<>();

            messageText = view.findViewById(R.id.message_text);
            subtitleText = view.findViewById(R.id.timestamp_text);
            actionButton = view.findViewById(R.id.action_button);

            view.setOnCreateContextMenuListener(this);
        }

        /**
         * The tapped view is unused; removal goes through the adapter's activity.
         */
        private void dismissMessage(ChatMessage message, View view) {
            activity.removeMessageOnUi(message);
        }

        public void bindMessage(ChatMessage message) {
            String key = message.getTextKey();

            messageText.setText(AdManager.getInstance().getText(key));
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            messageText.setLinkTextColor(Color.WHITE);

            // Upload progress
            if (message.isUploading()) {
                messageText.setBackgroundResource(R.drawable.bubble_client_uploading);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setOnClickListener((v) -> dismissMessage(message, v));
            } else {
                // Both branches set the background and the button visibility because holders are
                // recycled. Without the else, a row reused from an uploading message would keep
                // its button.
                messageText.setBackgroundResource(R.drawable.bubble_client);
                actionButton.setVisibility(View.GONE);
            }

            // Links come from the same key as the text, so the menu items match the links shown.
            menuLinks = AdManager.getInstance().getLinks(key);
            subtitleText.setText(message.getTimestampText());
        }

        private boolean openLink(int which, MenuItem item) {
            AdManager.getInstance().openLink(menuLinks.get(which));
            return true;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            for (int idx = 0; idx < menuLinks.size(); idx++) {

                String title =
                        menuLinks.size() == 1 ? AdManager.getInstance().getString(R.string.open_link) :
                                String.format(AdManager.getInstance().getString(R.string.open_link_numbered), idx + 1);

                final int linkIndex = idx;
                menu.add(Menu.NONE, v.getId(), Menu.NONE, title)
                        .setOnMenuItemClickListener(item -> openLink(linkIndex, item));
            }
        }
    }

    /**
     * System row (code 1). Its text comes from AdManager.getSystemString keyed by the message id,
     * not by a text key.
     */
    public class SystemMessageHolder extends RecyclerView.ViewHolder {
        public TextView titleText;

        public SystemMessageHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.system_text);
        }

        public void bindMessage(ChatMessage message) {
            titleText.setText(AdManager.getInstance().getSystemString(message.getId()));
        }
    }

    /**
     * Row (code 2) that asks the user to rate the app. Its button opens the app store link and
     * records the rating request.
     */
    public class AskRatingHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public Button actionButton;

        public AskRatingHolder(@NonNull View view) {
            super(view);
            titleText = view.findViewById(R.id.message_text);
            actionButton = view.findViewById(R.id.ask_rating_button);
        }

        public void bindMessage(ChatMessage message) {
            String appName = Helpchatter.getInstance().getAppName();
            // The placeholder is replaced in the text the view already shows. On the first bind
            // that is the layout's text; after that the placeholder is gone, so a recycled row
            // keeps the text from its first bind.
            String text = titleText.getText().toString().replace("{app_name}", appName);
            titleText.setText(text);

            // Ask state 1 gets the enabled background; any other state gets the disabled text
            // color and background. The click listener is set in both cases.
            if (message.getAskState() == 1) {
                actionButton.setBackgroundResource(R.drawable.button_enabled);
            } else {
                int color = context.getResources().getColor(R.color.text_disabled);
                actionButton.setTextColor(color);
                actionButton.setBackgroundResource(R.drawable.button_disabled);
            }

            actionButton.setOnClickListener((v) -> openAppStore(message, v));
        }

        /**
         * An empty link is logged and the method returns before any state changes. Otherwise the
         * rating event is sent only from state 1, the state becomes 2 and the message is marked
         * rated. notifyDataSetChanged then rebinds every row, so this button shows disabled before
         * the store opens.
         */
        public final void openAppStore(ChatMessage message, View v) {
            String appStoreLink = Helpchatter.getInstance().getAppStoreLink();
            if (appStoreLink.isEmpty()) {
                Helpchatter.getInstance().logError("MessageListAdapter.AskRatingMessageHolder: Open app store error! appStoreLink=null");
                return;
            }

            if (message.getAskState() == 1) {
                ServerApiHelper.getInstance().tagEvent("_default_rating", "{}");
            }

            message.setAskState(2);
            ChatSurveyManager.getInstance().markRated(message);
            MessageListAdapter.this.notifyDataSetChanged();

            // ACTION_VIEW lets the system pick the app that handles the link.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink));
            MessageListAdapter.this.context.startActivity(intent);
        }
    }

    /**
     * Survey row (code 3) with five star buttons, a status line, and rate, new-conversation and
     * app store buttons. Their visibility and style follow the message's survey status.
     */
    public class ChatSurveyHolder extends RecyclerView.ViewHolder {
        public TextView messageText;
        public List<ImageButton> starButtons;
        public TextView statusText;
        public Button rateButton;
        public Space spacer;
        public ConstraintLayout layout;
        public Button appStoreButton;
        public Button newConversationButton;
        /**
         * Set by setActivity from onCreateViewHolder; onStarClicked and onNewConversationResult
         * call onMessageUpdated on it.
         */
        public HelpchatterActivity activity;

        public ChatSurveyHolder(@NonNull View view) {
            super(view);
            starButtons = new ArrayList<>();

            messageText = view.findViewById(R.id.message_text);

            // List order is star value order: index 0 is star 1. Both updateStars and the click
            // wiring in bindMessage rely on this.
            starButtons.add(view.findViewById(R.id.star_button_1));
            starButtons.add(view.findViewById(R.id.star_button_2));
            starButtons.add(view.findViewById(R.id.star_button_3));
            starButtons.add(view.findViewById(R.id.star_button_4));
            starButtons.add(view.findViewById(R.id.star_button_5));

            statusText = view.findViewById(R.id.status_text);
            rateButton = view.findViewById(R.id.rate_button);
            spacer = view.findViewById(R.id.rate_spacer);
            layout = view.findViewById(R.id.app_store_layout);
            appStoreButton = view.findViewById(R.id.app_store_button);
            newConversationButton = view.findViewById(R.id.new_conversation_button);
        }

        public void setActivity(HelpchatterActivity activity) {
            this.activity = activity;
        }

        public void bindMessage(ChatMessage message) {
            String appName = Helpchatter.getInstance().getAppName();
            String text = messageText.getText().toString().replace("{app_name}", appName);
            messageText.setText(text);

            updateStars(message);

            // Each button captures its own star value, idx + 1, so the third button calls
            // onStarClicked with 3.
            for (int idx = 0; idx < 5; idx++) {
                ImageButton button = starButtons.get(idx);
                int starIndex = idx + 1;
                button.setOnClickListener((v) -> onStarClicked(message, starIndex, v));
            }

            appStoreButton.setOnClickListener((v) -> openAppStore(message, v));
            newConversationButton.setOnClickListener((v) -> onNewConversationClicked(message, v));
            // The rate button shares the new-conversation handler.
            rateButton.setOnClickListener((v) -> onNewConversationClicked(message, v));
        }

        /**
         * Unlike AskRatingHolder, this leaves the message state unchanged; the rating event is
         * sent only while the message is not yet rated.
         */
        private void openAppStore(ChatMessage message, View v) {
            String appStoreLink = Helpchatter.getInstance().getAppStoreLink();
            if (appStoreLink.isEmpty()) {
                Helpchatter.getInstance().logError("MessageListAdapter.ChatSurveyHolder: Open app store error! appStoreLink=null");
                return;
            }

            if (!message.isRated()) {
                ServerApiHelper.getInstance().tagEvent("_default_rating", "{}");
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink));
            MessageListAdapter.this.context.startActivity(intent);
        }

        /**
         * Taps after rating are ignored. The local rating and the activity update come before the
         * server call, and a failed call is only logged, so the shown rating stays.
         */
        public final void onStarClicked(ChatMessage message, int starIndex, View v) {
            if (message.isRated()) {
                return;
            }

            message.setStarRating(starIndex);
            activity.onMessageUpdated(message);

            ServerApiHelper.getInstance().ratingConversation(message.getChatSurvey(), message.getId(),
                    (res, data) -> {
                        if (!res) {
                            Helpchatter.getInstance().logError(
                                    "MessageListAdapter.ChatSurveyHolder: buttonStarListener failed! chatSurvey=" + message.getChatSurvey() + ",data=" + data);
                        }
                    });
        }

        /**
         * The message is marked before the request is sent, but the activity is told only when the
         * request succeeds.
         */
        public final void onNewConversationClicked(ChatMessage message, View v) {
            if (message.isRated()) {
                return;
            }

            message.markNewConversation();

            ServerApiHelper.getInstance().ratingConversation(message.getChatSurvey(), message.getId(),
                    (res, data) -> onNewConversationResult(message, res, data));
        }

        /**
         * On failure the error is logged, and the local mark from markNewConversation stays in
         * place.
         */
        public final void onNewConversationResult(ChatMessage message, boolean res, String data) {
            if (!res) {
                Helpchatter.getInstance().logError(
                        "MessageListAdapter.ChatSurveyHolder: newConversationButtonListener failed! chatSurvey=" + message.getChatSurvey() + ",data=" + data);
                return;
            }

            activity.onMessageUpdated(message);
        }

        /**
         * Survey status drives both visibility and star fill. Status 8 hides the controls; 1 or 2
         * show the unrated text and the rate button; 3, 4 or 5 show the rated text, and 5 also
         * shows the spacer and the app store layout. Any other status leaves those four views as
         * the last bind set them.
         */
        public void updateStars(ChatMessage message) {
            int surveyStatus = message.getSurveyStatus();

            // Status 8 hides all survey controls and shows no filled stars
            if (surveyStatus == 8) {
                statusText.setVisibility(View.GONE);
                rateButton.setVisibility(View.GONE);
                spacer.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
            } else if (surveyStatus == 1 || surveyStatus == 2) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(AdManager.getInstance().getString(R.string.survey_status_unrated));
                rateButton.setVisibility(View.VISIBLE);
                spacer.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
            } else if (surveyStatus == 3 || surveyStatus == 4 || surveyStatus == 5) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(AdManager.getInstance().getString(R.string.survey_status_rated));
                rateButton.setVisibility(View.GONE);
                if (surveyStatus == 3 || surveyStatus == 4) {
                    spacer.setVisibility(View.GONE);
                } else {
                    spacer.setVisibility(View.VISIBLE);
                }
                if (surveyStatus == 5) {
                    layout.setVisibility(View.VISIBLE);
                } else {
                    layout.setVisibility(View.GONE);
                }
            }

            // 8 becomes 0 only after the visibility chain, which still needs to see 8, so a
            // status-8 survey shows five empty stars.
            if (surveyStatus == 8) {
                surveyStatus = 0;
            }

            // The first surveyStatus stars are filled: status 3 fills stars 1 to 3, and any status
            // of 5 or more fills all five.
            for (int idx = 0; idx < 5; idx++) {
                int resId = idx < surveyStatus ? R.drawable.star_filled : R.drawable.star_empty;
                starButtons.get(idx).setImageResource(resId);
            }

            // Rated surveys get the disabled color and background on their buttons; unrated ones
            // get the enabled look.
            boolean isRated = message.isRated();
            int colorId = isRated ? R.color.text_disabled : R.color.text_enabled;
            int color = context.getResources().getColor(colorId);

            // The rate button is restyled only for statuses 1 and 2, the only ones in which it is
            // shown.
            if (surveyStatus == 1 || surveyStatus == 2) {
                rateButton.setTextColor(color);
                rateButton.setBackgroundResource(isRated ? R.drawable.button_disabled : R.drawable.button_enabled);
            }

            newConversationButton.setTextColor(color);
            newConversationButton.setBackgroundResource(isRated ? R.drawable.button_disabled : R.drawable.button_enabled);
        }
    }

    /**
     * Agent photo row (code 21). It is never registered in messageHolders, so refreshMessage does
     * not update it in place.
     */
    public class PhotoMessageHolder extends RecyclerView.ViewHolder {
        public TextView subtitleText;
        public ImageButton photoView;
        public TextView senderText;

        public PhotoMessageHolder(@NonNull View view) {
            super(view);
            subtitleText = view.findViewById(R.id.timestamp_text);
            senderText = view.findViewById(R.id.sender_text);
            photoView = view.findViewById(R.id.photo_thumbnail);
        }

        public void bindMessage(ChatMessage message) {
            subtitleText.setText(message.getTimestampText());

            String companyName = Helpchatter.getInstance().getCompanyName();
            senderText.setText(String.format("%s | %s", message.getAuthor().getName(), companyName));

            ImageLoader.getInstance().loadThumbnail(context, message, photoView, 1);
            photoView.setOnClickListener((v) -> openPhoto(message, v));
        }

        /**
         * The message is handed over through the static PhotoViewActivity.currentMessage field,
         * set before the activity starts; the intent itself carries no extra.
         */
        private void openPhoto(ChatMessage message, View v) {
            Intent intent = new Intent(context, PhotoViewActivity.class);
            PhotoViewActivity.currentMessage = message;
            context.startActivity(intent);
        }
    }

    /**
     * Client photo row (code 11). It is registered in messageHolders, so updateUploadState can
     * switch the subtitle and the cancel button in place during an upload.
     */
    public class PhotoUploadHolder extends RecyclerView.ViewHolder {
        public TextView subtitleText;
        public ImageButton photoView;
        public ImageButton actionView;

        public PhotoUploadHolder(@NonNull View view) {
            super(view);
            subtitleText = view.findViewById(R.id.timestamp_text);
            photoView = view.findViewById(R.id.photo_thumbnail);
            actionView = view.findViewById(R.id.action_button);
        }

        public void bindMessage(ChatMessage message) {
            subtitleText.setText(message.getTimestampText());
            ImageLoader.getInstance().loadThumbnail(context, message, photoView, 1);
            photoView.setOnClickListener((v) -> openPhoto(message, v));

            // Upload progress
            if (message.isUploading()) {
                actionView.setVisibility(View.VISIBLE);
                actionView.setOnClickListener((v) -> dismissMessage(message, v));
            } else {
                // The else branch resets the visibility for recycled rows.
                actionView.setVisibility(View.GONE);
            }
        }

        /**
         * The uploading label shows only for a progress report while the upload runs; a final
         * refresh or a finished upload brings the timestamp back. The cancel button follows
         * isUploading alone, whatever isProgress says.
         */
        public void updateUploadState(ChatMessage message, boolean isProgress) {
            if (isProgress && message.isUploading()) {
                subtitleText.setText(R.string.uploading);
            } else {
                subtitleText.setText(message.getTimestampText());
            }

            actionView.setVisibility(message.isUploading() ? View.VISIBLE : View.GONE);
        }

        private void openPhoto(ChatMessage message, View v) {
            Intent intent = new Intent(context, PhotoViewActivity.class);
            PhotoViewActivity.currentMessage = message;
            context.startActivity(intent);
        }

        private void dismissMessage(ChatMessage message, View v) {
            activity.removeMessageOnUi(message);
        }
    }

    /**
     * Agent video row (code 22). The thumbnail loads in the background, and a tap opens the video
     * screen.
     */
    public class VideoMessageHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView messageText;
        public ImageButton thumbnailView;
        public TextView subtitleText;
        public TextView senderText;
        public List<String> menuLinks;

        public ThumbnailLoadTask thumbnailTask;

        public VideoMessageHolder(@NonNull View view) {
            super(view);

            menuLinks = new ArrayList<>();

            messageText = view.findViewById(R.id.message_text);
            subtitleText = view.findViewById(R.id.timestamp_text);
            senderText = view.findViewById(R.id.sender_text);
            thumbnailView = view.findViewById(R.id.video_thumbnail);

            view.setOnCreateContextMenuListener(this);
        }

        public void bindMessage(ChatMessage message) {
            String textKey = message.getTextKey();
            // The text key "(video)" means the row uses the message's video text key instead, for
            // both the text and the links.
            if (textKey.equals("(video)")) {
                textKey = message.getVideoTextKey();
            }

            messageText.setText(AdManager.getInstance().getText(textKey));
            menuLinks = AdManager.getInstance().getLinks(textKey);
            messageText.setMovementMethod(LinkMovementMethod.getInstance());

            messageText.setLinkTextColor(Color.BLUE);

            subtitleText.setText(message.getTimestampText());
            String companyName = Helpchatter.getInstance().getCompanyName();
            senderText.setText(String.format("%s | %s", message.getAuthor().getName(), companyName));

            // The task started for the previously bound message is cancelled before a new one
            // starts, so a recycled row drops the old load. executeOnExecutor with the thread pool
            // lets thumbnails load in parallel rather than on AsyncTask's default serial executor.
            if (thumbnailTask != null) {
                thumbnailTask.cancel(true);
            }
            thumbnailTask = new ThumbnailLoadTask(context, thumbnailView);
            thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
            thumbnailView.setOnClickListener((v) -> openVideo(message, v));
        }

        /**
         * The message is handed over through the static VideoViewActivity.currentMessage field
         * before the activity starts.
         */
        private void openVideo(ChatMessage message, View v) {
            Intent intent = new Intent(context, VideoViewActivity.class);
            VideoViewActivity.currentMessage = message;
            context.startActivity(intent);
        }

        private boolean openLink(int which, MenuItem item) {
            AdManager.getInstance().openLink(menuLinks.get(which));
            return true;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            for (int idx = 0; idx < menuLinks.size(); idx++) {

                String title =
                        menuLinks.size() == 1 ? AdManager.getInstance().getString(R.string.open_link) :
                                String.format(AdManager.getInstance().getString(R.string.open_link_numbered), idx + 1);

                final int linkIndex = idx;
                menu.add(Menu.NONE, v.getId(), Menu.NONE, title)
                        .setOnMenuItemClickListener(item -> openLink(linkIndex, item));
            }
        }
    }

    /**
     * Client video row (code 12), registered in messageHolders. While uploading, it shows a
     * placeholder icon and a cancel button instead of the thumbnail and links.
     */
    public class OutgoingVideoHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView messageText;
        public ImageButton thumbnailView;
        public TextView subtitleText;
        public ImageButton actionView;
        public List<String> menuLinks;

        public ThumbnailLoadTask thumbnailTask;


        public OutgoingVideoHolder(@NonNull View view) {
            super(view);

            // menuLinks is reassigned only when the message is not uploading, so a new holder
            // bound to an uploading message offers no links.
            menuLinks = new ArrayList<>();

            messageText = view.findViewById(R.id.message_text);
            subtitleText = view.findViewById(R.id.timestamp_text);
            thumbnailView = view.findViewById(R.id.video_thumbnail);
            actionView = view.findViewById(R.id.action_button);

            view.setOnCreateContextMenuListener(this);
        }

        public void bindMessage(ChatMessage message) {
            boolean isUploading = message.isUploading();

            // An uploading video shows the literal "(video)" text, with no lookup and no link
            // handling.
            if (isUploading) {
                messageText.setText("(video)");
            } else {
                String key = message.getTextKey();

                // As in VideoMessageHolder, the "(video)" key redirects the text and the links to
                // the video text key.
                if (key.equals("(video)")) {
                    messageText.setText(AdManager.getInstance().getText(message.getVideoTextKey()));
                    menuLinks = AdManager.getInstance().getLinks(message.getVideoTextKey());
                } else {
                    messageText.setText(AdManager.getInstance().getText(key));
                    menuLinks = AdManager.getInstance().getLinks(key);
                }

                messageText.setMovementMethod(LinkMovementMethod.getInstance());

                messageText.setLinkTextColor(Color.WHITE);
            }

            subtitleText.setText(message.getTimestampText());

            // A recycled row drops the load and the tap of the video it showed before.
            if (thumbnailTask != null) {
                thumbnailTask.cancel(true);
            }
            // While uploading, the thumbnail is a system upload icon on a dark background with no
            // tap action, and no load task is started.
            if (isUploading) {
                thumbnailView.setBackgroundColor(context.getResources().getColor(android.R.color.background_dark));
                thumbnailView.setImageResource(android.R.drawable.stat_sys_upload);
                thumbnailView.setOnClickListener(null);
            } else {
                thumbnailTask = new ThumbnailLoadTask(context, thumbnailView);
                thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
                thumbnailView.setOnClickListener((v) -> openVideo(message, v));
            }

            // Upload progress
            if (isUploading) {
                messageText.setBackgroundResource(R.drawable.bubble_client_uploading);
                actionView.setVisibility(View.VISIBLE);
                actionView.setOnClickListener((v) -> dismissMessage(message, v));
            } else {
                // Both branches set the background and the cancel-button visibility, so a recycled
                // row does not keep its previous state.
                messageText.setBackgroundResource(R.drawable.bubble_client);
                actionView.setVisibility(View.GONE);
            }
        }

        /**
         * Same rule as PhotoUploadHolder: progress during an upload shows the uploading label, and
         * anything else shows the timestamp.
         */
        public void updateUploadState(ChatMessage message, boolean isProgress) {
            if (isProgress && message.isUploading()) {
                subtitleText.setText(R.string.uploading);
            } else {
                subtitleText.setText(message.getTimestampText());
            }

            // Upload progress
            actionView.setVisibility(message.isUploading() ? View.VISIBLE : View.GONE);
        }

        private void openVideo(ChatMessage message, View v) {
            Intent intent = new Intent(context, VideoViewActivity.class);
            VideoViewActivity.currentMessage = message;
            context.startActivity(intent);
        }

        private void dismissMessage(ChatMessage message, View v) {
            activity.removeMessageOnUi(message);
        }

        private boolean openLink(int which, MenuItem item) {
            AdManager.getInstance().openLink(menuLinks.get(which));
            return true;
        }

        /**
         * Same menu layout as the other holders: one item per link, numbered when there is more
         * than one.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            for (int idx = 0; idx < menuLinks.size(); idx++) {

                String title =
                        menuLinks.size() == 1 ? AdManager.getInstance().getString(R.string.open_link) :
                                String.format(AdManager.getInstance().getString(R.string.open_link_numbered), idx + 1);

                final int linkIndex = idx;
                menu.add(Menu.NONE, v.getId(), Menu.NONE, title)
                        .setOnMenuItemClickListener(item -> openLink(linkIndex, item));
            }
        }
    }
}
