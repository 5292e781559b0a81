/*
 * Robolectric tests of the chat screen against the local chat server. Agent rows are posted
 * through ChatServer before the screen opens, and results are checked both in the adapter's rows
 * and in ChatServer.state(). openChat goes through Helpchatter.openConversation, builds the
 * activity from the intent it started and waits for loading to end; row() lays out the message
 * list so a position has a view holder. Uploads, ratings and connection state finish on other
 * threads, so those checks go through waitFor, which keeps the main looper running. closeChat
 * destroys the last built chat activity after each test.
 */
package com.alvolor.helpchatter;

import static com.alvolor.helpchatter.ChatServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.alvolor.helpchatter.permission.PermissionDescriptionActivity;
import com.alvolor.unity.CustomUnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HelpchatterActivityTest {
    /**
     * Set by openChat or by tests that build the activity themselves, so closeChat can destroy it.
     */
    private ActivityController<HelpchatterActivity> controller;
    private HelpchatterActivity chat;

    @Before
    public void pointAtServer() throws Exception {
        Helpchatter.getInstance().serverUrl = ChatServer.url();
    }

    @After
    public void closeChat() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private HelpchatterActivity openChat() throws Exception {
        // Takes the intent that Helpchatter.openConversation has just started and builds the
        // activity from it.
        Helpchatter.openConversation();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(HelpchatterActivity.class, intent).setup();
        chat = controller.get();
        // Rows are checked only after the loading bar hides, once the first load is over.
        waitFor(() -> chat.loadingBar.getVisibility() == View.GONE);
        return chat;
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView list = chat.messageList;
        // 30000 px tall so every row in these tests gets a view holder; a list that has not been
        // laid out returns null for any position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private ChatMessage last() {
        // Newest row; callers need at least one row, or get(-1) throws.
        return chat.adapter.messages.get(chat.adapter.getItemCount() - 1);
    }

    private JSONObject lastOnServer() throws Exception {
        JSONArray messages = ChatServer.state().getJSONArray("messages");
        // Last message the server stored for this device, read from a fresh state snapshot.
        return messages.getJSONObject(messages.length() - 1);
    }

    private static JSONObject agent(String type, String text) throws Exception {
        // author is set so the sender line of the row can be checked.
        return new JSONObject().put("type", type).put("text", text).put("author", "Anna");
    }

    @Test
    public void chatOpensWithRowsOfEveryKind() throws Exception {
        // Six agent rows are stored on the server before the chat opens, so they all arrive with
        // the first load, in posting order.
        ChatServer.agentSays(agent("text", "Hello, how can we help?"));
        ChatServer.agentSays(agent("photo", "(photo)").put("url", ChatServer.url() + "/uploads/none.png"));
        ChatServer.agentSays(agent("video", "(video)").put("video", ChatServer.url() + "/uploads/none.mp4"));
        ChatServer.agentSays(agent("system", "Conversation started"));
        ChatServer.agentSays(agent("ask_rating", "").put("askState", 1));
        ChatServer.agentSays(agent("survey", "").put("chatSurvey", "s1"));

        openChat();

        int[] types = new int[6];
        for (int i = 0; i < 6; i++) {
            types[i] = chat.adapter.getItemViewType(i);
        }
        // View types come back in posting order; the test pins the numbers the adapter returns for
        // these six kinds.
        assertEquals("[20, 21, 22, 1, 2, 3]", java.util.Arrays.toString(types));
        // The sender line appends a team name to the row's author.
        assertEquals("Anna | Alvolor", ((TextView) row(0).itemView.findViewById(R.id.sender_text)).getText().toString());
        assertEquals("Conversation started", ((TextView) row(3).itemView.findViewById(R.id.system_text)).getText().toString());
        assertEquals("How did Pocket Family support do?", ((TextView) row(5).itemView.findViewById(R.id.message_text)).getText().toString());
        assertEquals("Pocket Family Support", ((TextView) chat.findViewById(R.id.action_bar_title)).getText().toString());
        // Opening the chat sent one metadata record, flagged as the first.
        assertTrue(ChatServer.state().getJSONArray("metadata").getJSONObject(0).getBoolean("first"));
    }

    @Test
    public void firstChatAfterTheStartShowsPhotoAndVideoButtons() throws Exception {
        // The app's start has asked for the app info; the request goes out once the main looper
        // runs, after pointAtServer.
        Helpchatter.getInstance().parseAppInfo("{}");
        // Image sending is allowed only once the app info request has been answered.
        waitFor(() -> Helpchatter.getInstance().canSendingImage());

        openChat();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.photo_container).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.video_container).getVisibility());
    }

    @Test
    public void launchNeedsTheSdkOrAChatPushForThisApp() throws Exception {
        Bundle push = new Bundle();
        // A push Bundle under hcClick whose bundleId names another app makes the activity finish
        // during create.
        push.putString("bundleId", "com.other.app");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpchatterActivity.class);
        assertTrue(Robolectric.buildActivity(HelpchatterActivity.class, new Intent(intent).putExtra("hcClick", push)).create().get().isFinishing());

        // With this app's own id the chat stays open and the server counts one push open.
        push.putString("bundleId", "com.alvolor.pocketfamily");
        controller = Robolectric.buildActivity(HelpchatterActivity.class, new Intent(intent).putExtra("hcClick", push)).setup();
        assertFalse(controller.get().isFinishing());
        waitFor(() -> ChatServer.state().optInt("pushOpens") == 1);

        // With no SDK context and no push the activity also finishes; finally restores the context
        // because the Helpchatter singleton outlives this test.
        Helpchatter.getInstance().context = null;
        try {
            assertTrue(Robolectric.buildActivity(HelpchatterActivity.class, intent).create().get().isFinishing());
        } finally {
            Helpchatter.getInstance().context = RuntimeEnvironment.getApplication();
        }
    }

    @Test
    public void typedMessageIsSentAndAcknowledged() throws Exception {
        // A draft set before opening fills the input field and is then cleared from Helpchatter.
        Helpchatter.setChatInputText("draft");
        openChat();
        assertEquals("draft", chat.inputField.getText().toString());
        assertEquals("", Helpchatter.getInstance().getChatInputText());

        // Whitespace-only input sends nothing and adds no row.
        chat.inputField.setText("   ");
        chat.findViewById(R.id.send_container).performClick();
        assertEquals(0, chat.adapter.getItemCount());

        chat.inputField.setText("Hi, see https://example.com/bug");
        chat.findViewById(R.id.send_container).performClick();
        // The row appears at once as uploading and the field is emptied, before the server
        // answers.
        ChatMessage sent = last();
        assertTrue(sent.isUploading());
        assertEquals("", chat.inputField.getText().toString());
        waitFor(() -> !sent.isUploading());
        JSONObject onServer = lastOnServer();
        assertEquals("Hi, see https://example.com/bug", onServer.getString("text"));
        // After acknowledgement the message's id equals the timestamp the server stored for it.
        assertEquals(onServer.getLong("timestamp"), sent.getId());
    }

    @Test
    public void inputIsCutToTheEscapedLimit() throws Exception {
        openChat();

        // 400 plain characters are cut to 363, but 400 apostrophes to 181; that fits each
        // apostrophe counting twice once escaped, since 181 times 2 is 362 and fits while 182
        // times 2 is 364 does not.
        chat.inputField.setText("a".repeat(400));
        assertEquals(363, chat.inputField.length());
        chat.inputField.setText("'".repeat(400));
        assertEquals(181, chat.inputField.length());
    }

    @Test
    public void agentTypingShowsUntilTheAgentMessage() throws Exception {
        openChat();

        ChatServer.agentTypes("Anna");
        // The typing notice reaches the chat through the server and shows the agent's name.
        waitFor(() -> chat.typingIndicator.getVisibility() == View.VISIBLE);
        assertTrue(chat.typingIndicator.getText().toString().startsWith("Anna | Alvolor is typing"));

        // A message near the last typing tick posts a second stop before the first has run.
        Thread stops = new Thread(() -> { chat.stopTypingIfActive(); chat.stopTypingIfActive(); });
        // Both stops run off the main thread, so they are only posted; idling the looper then runs
        // both, and the indicator must end hidden.
        stops.start();
        stops.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, chat.typingIndicator.getVisibility());

        ChatServer.agentSays(agent("text", "Here is the answer"));
        // The agent's message arrives as the only row and the indicator stays hidden.
        waitFor(() -> chat.adapter.getItemCount() == 1 && chat.typingIndicator.getVisibility() == View.GONE);
        assertEquals("Here is the answer", last().getTextKey());
    }

    @Test
    public void storedConversationIsPagedThenAskedFromTheServer() throws Exception {
        // This message exists only on the server and is older than everything stored locally.
        ChatServer.agentSays(agent("text", "oldest, on the server"));
        // Local ids start 100 s ahead of now, so all stored rows are newer than the server's
        // message.
        long base = System.currentTimeMillis() + 100000;
        ChatSurveyManager store = ChatSurveyManager.getInstance();
        // Fills the local store directly with 25 downloaded rows and one created row that was
        // never acknowledged, saved before the chat opens.
        store.start();
        for (int i = 0; i < 25; i++) {
            store.downloadMessage(agent("text", "stored " + i).put("id", base + i).put("timestamp", base + i), () -> { });
        }
        store.createMessage(base + 30, "never acknowledged", null);
        store.save();

        openChat();
        // On open the unacknowledged message is shown last and sent again until the server has it.
        ChatMessage resent = last();
        assertEquals("never acknowledged", resent.getTextKey());
        waitFor(() -> !resent.isUploading());
        assertEquals("never acknowledged", lastOnServer().getString("text"));
        // Only ChatSurveyManager.SHOWN rows appear at first, and pull-to-refresh stays off while
        // older rows remain in the local store.
        assertEquals(ChatSurveyManager.SHOWN, store.getItemCount());
        assertFalse(chat.refreshLayout.isEnabled());

        // Loading older rows brings the count to 26, the 25 stored plus the resent one; with the
        // store exhausted, refresh is turned on.
        chat.loadOlderMessages();
        assertEquals(26, store.getItemCount());
        assertEquals("stored 0", store.messages.get(0).getTextKey());
        assertTrue(chat.refreshLayout.isEnabled());

        // Refresh then asks the server, which adds its older message at the top, making 27.
        chat.onRefresh();
        waitFor(() -> store.getItemCount() == 27);
        assertEquals("oldest, on the server", store.messages.get(0).getTextKey());
    }

    @Test
    public void serverDownShowsOfflineAndRetries() throws Exception {
        // Nothing listens on this port, so the connection attempt fails.
        Helpchatter.getInstance().serverUrl = ChatServer.downUrl();
        Helpchatter.openConversation();
        controller = Robolectric.buildActivity(HelpchatterActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        chat = controller.get();
        // A retry is queued in pendingHandlers while the status text is still hidden.
        waitFor(() -> !chat.pendingHandlers.isEmpty());
        assertEquals(View.GONE, chat.statusText.getVisibility());

        // After 5 s of looper time the offline status shows and another retry is queued.
        ChatServer.idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, chat.statusText.getVisibility());
        waitFor(() -> !chat.pendingHandlers.isEmpty());
        assertFalse(ServerApiHelper.getInstance().isConnected());

        // With the server's address restored, the next retry connects, and the metadata has still
        // been sent only once.
        Helpchatter.getInstance().serverUrl = ChatServer.url();
        ChatServer.idleFor(Duration.ofSeconds(5));
        waitFor(() -> SocketClient.getInstance().connected);
        assertEquals(1, ChatServer.state().getJSONArray("metadata").length());
    }

    @Test
    public void surveyAndAskRatingReachTheServer() throws Exception {
        // Reply ids let each rating on the server be matched to its survey row.
        long good = ChatServer.agentSays(agent("survey", "").put("chatSurvey", "s1")).getLong("id");
        long bad = ChatServer.agentSays(agent("survey", "").put("chatSurvey", "s2")).getLong("id");
        ChatServer.agentSays(agent("ask_rating", "").put("askState", 1));
        openChat();

        // Four stars on survey s1 sends one rating with that status and marks the row rated.
        row(0).itemView.findViewById(R.id.star_button_4).performClick();
        waitFor(() -> ChatServer.state().optJSONArray("ratings").length() == 1);
        JSONObject rating = ChatServer.state().getJSONArray("ratings").getJSONObject(0);
        assertEquals(good, rating.getLong("messageId"));
        assertEquals("{\"id\":\"s1\",\"status\":4}", rating.getJSONObject("chatSurvey").toString());
        assertTrue(chat.adapter.messages.get(0).isRated());
        // A rated row ignores further stars, so its status stays 4.
        row(0).itemView.findViewById(R.id.star_button_1).performClick();
        assertEquals(4, chat.adapter.messages.get(0).getSurveyStatus());

        // After two stars on s2 the rate button shows; pressing new conversation brings the
        // server's ratings to three, the last one for s2, and the stored s2 message gets
        // surveyStatus 8.
        row(1).itemView.findViewById(R.id.star_button_2).performClick();
        assertEquals(View.VISIBLE, row(1).itemView.findViewById(R.id.rate_button).getVisibility());
        row(1).itemView.findViewById(R.id.new_conversation_button).performClick();
        waitFor(() -> ChatServer.state().optJSONArray("ratings").length() == 3);
        assertEquals(bad, ChatServer.state().getJSONArray("ratings").getJSONObject(2).getLong("messageId"));
        assertEquals(8, ChatServer.state().getJSONArray("messages").getJSONObject(1).getInt("surveyStatus"));

        // After two presses the next started activity is this app's store page, the row's ask
        // state is 2 and one event named _default_rating reaches the server.
        row(2).itemView.findViewById(R.id.ask_rating_button).performClick();
        row(2).itemView.findViewById(R.id.ask_rating_button).performClick();
        Intent store = shadowOf(chat).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.alvolor.pocketfamily"), store.getData());
        assertEquals(2, chat.adapter.messages.get(2).getAskState());
        waitFor(() -> ChatServer.state().optJSONArray("events").length() == 1);
        assertEquals("_default_rating", ChatServer.state().getJSONArray("events").getJSONObject(0).getString("name"));
    }

    @Test
    public void linksAreClickableAndInTheContextMenu() throws Exception {
        ChatServer.agentSays(agent("text", "Read https://example.com/a and https://example.com/b"));
        ChatServer.agentSays(agent("text", "Only https://example.com/c"));
        openChat();

        TextView text = row(0).itemView.findViewById(R.id.message_text);
        // Two links in one message become two clickable URLSpans.
        assertEquals(2, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
        // The context menu is built on the holder directly; with several links each item is
        // numbered.
        ContextMenuBuilder menu = new ContextMenuBuilder(chat);
        ((MessageListAdapter.TextMessageHolder) row(0)).onCreateContextMenu(menu, row(0).itemView, null);
        assertEquals("Open link 2", menu.getItem(1).getTitle().toString());

        ContextMenuBuilder single = new ContextMenuBuilder(chat);
        ((MessageListAdapter.TextMessageHolder) row(1)).onCreateContextMenu(single, row(1).itemView, null);
        // A single link gives one unnumbered item, and choosing it opens that link.
        assertEquals(1, single.size());
        assertEquals("Open link", single.getItem(0).getTitle().toString());
        single.performItemAction(single.getItem(0), 0);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/c"), opened.getData());
    }

    private Uri picked(String name, boolean image) throws Exception {
        // Writes the picked file into the cache dir: a 40 by 30 PNG for a photo, otherwise the
        // eight fixed bytes below.
        File file = new File(chat.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (image) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
            }
        }
        return Uri.fromFile(file);
    }

    /** Confirms the upload and runs the main looper only until the message is in the list. */
    private ChatMessage confirmUpload() {
        // Runs one task at a time and stops as soon as the row count changes, leaving later upload
        // tasks queued so the row is still uploading.
        int count = chat.adapter.getItemCount();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        while (chat.adapter.getItemCount() == count) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return last();
    }

    @Test
    public void photoGoesThroughTheExplainerConfirmationAndUpload() throws Exception {
        ChatServer.agentSays(agent("text", "Send us a screenshot"));
        openChat();
        Intent pick = new Intent().setData(picked("shot.png", true));

        // Without READ_MEDIA_IMAGES granted, the picked photo leads to the permission explainer
        // with SAVE_PHOTO as its type instead of an upload.
        chat.onActivityResult(11, Activity.RESULT_OK, pick);
        Intent explainer = shadowOf(chat).getNextStartedActivity();
        assertEquals(PermissionDescriptionActivity.class.getName(), explainer.getComponent().getClassName());
        assertSame(PermissionType.SAVE_PHOTO, PermissionDescriptionActivity.permissionType);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Once granted, the same result asks for confirmation; confirming adds an uploading photo
        // row after the agent's message, with its action button and an uploading label.
        chat.onActivityResult(11, Activity.RESULT_OK, pick);
        ChatMessage photo = confirmUpload();
        assertTrue(photo.isPhoto() && photo.isUploading());
        assertEquals(View.VISIBLE, row(1).itemView.findViewById(R.id.action_button).getVisibility());
        TextView state = row(1).itemView.findViewById(R.id.timestamp_text);
        assertEquals(chat.getString(R.string.uploading), state.getText().toString());
        // A final refresh right after a progress refresh is not dropped by the throttle.
        chat.adapter.refreshMessageAsync(photo, true);
        chat.adapter.refreshMessageAsync(photo, false);
        assertEquals(photo.getTimestampText(), state.getText().toString());
        // A second pick while a photo is still sending only shows the still-sending toast.
        chat.pickImage();
        assertEquals(chat.getString(R.string.still_sending), ShadowToast.getTextOfLatestToast());

        // When the upload ends the label shows the time, the server's last message is a photo, its
        // url points at the server's uploads and sendingMedia is cleared.
        waitFor(() -> !photo.isUploading());
        assertEquals(photo.getTimestampText(), state.getText().toString());
        assertEquals("photo", lastOnServer().getString("type"));
        assertTrue(photo.url.startsWith(ChatServer.url() + "/uploads/"));
        assertFalse(chat.sendingMedia);

        // Tapping the thumbnail opens the photo viewer, which takes this message from a static
        // field.
        row(1).itemView.findViewById(R.id.photo_thumbnail).performClick();
        assertEquals(PhotoViewActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertSame(photo, PhotoViewActivity.currentMessage);
    }

    @Test
    public void dismissedUploadIsNotSent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        openChat();

        chat.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(picked("shot.png", true)));
        ChatMessage photo = confirmUpload();
        // The action button on the uploading row removes it and clears sendingMedia.
        row(0).itemView.findViewById(R.id.action_button).performClick();
        waitFor(() -> chat.adapter.getItemCount() == 0);
        assertFalse(chat.sendingMedia);

        // Once the upload has ended, a message typed after it is the first that the server gets.
        String uploads = ChatServer.url() + "/uploads/";
        waitFor(() -> photo.url.startsWith(uploads));
        chat.inputField.setText("after the upload");
        chat.findViewById(R.id.send_container).performClick();
        ChatMessage typed = last();
        waitFor(() -> !typed.isUploading());
        // The server holds only the typed message: the dismissed photo is never sent even after
        // its upload finished, and it stays marked uploading. The state string is the failure
        // message.
        assertEquals(ChatServer.state().toString(), 1, ChatServer.state().getJSONArray("messages").length());
        assertTrue(photo.isUploading());
    }

    @Test
    public void videoIsUploadedWithItsThumbnail() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        openChat();

        // The picked video goes through the same confirmation and shows as view type 12, labelled
        // uploading until the server stores its video address.
        chat.onActivityResult(21, Activity.RESULT_OK, new Intent().setData(picked("clip.mp4", false)));
        ChatMessage video = confirmUpload();
        assertEquals(12, chat.adapter.getItemViewType(0));
        TextView state = row(0).itemView.findViewById(R.id.timestamp_text);
        assertEquals(chat.getString(R.string.uploading), state.getText().toString());
        waitFor(() -> !video.isUploading());
        assertEquals(video.getTimestampText(), state.getText().toString());
        assertEquals(video.video, lastOnServer().getString("video"));

        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        // Registers a 16 by 9 frame for the uploaded video's address with Robolectric's media
        // retriever; rebinding loads it, and height 9 shows the thumbnail came from that frame.
        ShadowMediaMetadataRetriever.addFrame(video.video, new HashMap<>(), 0, frame);
        chat.adapter.notifyDataSetChanged();
        ImageButton thumbnail = row(0).itemView.findViewById(R.id.video_thumbnail);
        waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getHeight() == 9);

        // Tapping the loaded thumbnail opens the video viewer with this message.
        thumbnail.performClick();
        assertEquals(VideoViewActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertSame(video, VideoViewActivity.currentMessage);

        // The row, recycled for a video still uploading, drops the finished video's load and tap.
        MessageListAdapter.OutgoingVideoHolder holder = (MessageListAdapter.OutgoingVideoHolder) row(0);
        holder.bindMessage(video);
        ThumbnailLoadTask load = holder.thumbnailTask;
        // A client video with sent false is one still uploading; binding it must cancel the
        // previous load task and remove the tap listener.
        holder.bindMessage(ChatMessage.fromJson(new JSONObject().put("sender", "client").put("type", "video").put("sent", false)));
        assertTrue(load.isCancelled());
        assertFalse(thumbnail.hasOnClickListeners());
    }

    @Test
    public void shakeScreenshotIsSentOnceWhenTheChatOpens() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // An accelerometer is registered before ShakeScreenshot.start so the detector has a
        // sensor.
        shadowOf(sensors).addSensor(accelerometer);
        ShakeScreenshot.start(RuntimeEnvironment.getApplication());
        ActivityController<CustomUnityPlayerActivity> game = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
        game.pause();
        // While the game activity is paused, a strong shake (30 on z) takes no screenshot.
        ShakeScreenshot.getDetector().onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 30}).build());
        assertNull(ShakeScreenshot.lastScreenshot);

        game.resume();
        // After resume the same shake takes a screenshot and starts the chat activity.
        ShakeScreenshot.getDetector().onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 30}).build());

        assertNotNull(ShakeScreenshot.lastScreenshot);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HelpchatterActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(HelpchatterActivity.class, intent).setup();
        chat = controller.get();
        // The chat sends the stored screenshot as a photo and clears it, so it goes out only once;
        // the help center button is shown.
        waitFor(() -> chat.adapter.getItemCount() == 1 && !chat.adapter.messages.get(0).isUploading());
        assertNull(ShakeScreenshot.lastScreenshot);
        assertEquals("photo", lastOnServer().getString("type"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.help_center_button).getVisibility());
        // The detector is static, so it is stopped to keep it out of later tests.
        ShakeScreenshot.getDetector().stop();
    }
}
