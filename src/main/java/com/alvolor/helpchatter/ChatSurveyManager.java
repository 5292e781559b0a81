package com.alvolor.helpchatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The conversation's store: the shown messages, older ones held locally for paging, and the
 * client messages of an earlier run that the server never acknowledged, which are sent again. It
 * is kept in a file of the app.
 */
public class ChatSurveyManager {
    /** How many of the stored messages are shown when the chat opens. */
    static final int SHOWN = 20;

    private static ChatSurveyManager instance;
    public final List<ChatMessage> messages = new ArrayList<>();
    private final List<ChatMessage> older = new ArrayList<>();

    public static ChatSurveyManager getInstance() {
        if (instance == null) {
            instance = new ChatSurveyManager();
        }
        return instance;
    }

    private static File file() {
        return new File(Helpchatter.getInstance().context.getFilesDir(), "helpchatter_messages.json");
    }

    public void start() {
        messages.clear();
        older.clear();
        File file = file();
        if (!file.exists()) {
            return;
        }
        try {
            JSONArray stored = new JSONArray(new String(ServerApiHelper.readAll(new FileInputStream(file)), "UTF-8"));
            for (int i = 0; i < stored.length(); i++) {
                ChatMessage message = ChatMessage.fromJson(stored.getJSONObject(i));
                message.failed = message.isUploading();
                (stored.length() - i > SHOWN ? older : messages).add(message);
            }
        } catch (IOException | JSONException exception) {
            Helpchatter.getInstance().logError("ChatSurveyManager.start: error=" + exception);
        }
    }

    public boolean isEmpty() {
        return messages.isEmpty() && older.isEmpty();
    }

    public void save() {
        try (FileOutputStream out = new FileOutputStream(file())) {
            JSONArray stored = new JSONArray();
            for (ChatMessage message : all()) {
                stored.put(message.toJson());
            }
            out.write(stored.toString().getBytes("UTF-8"));
        } catch (IOException | JSONException exception) {
            Helpchatter.getInstance().logError("ChatSurveyManager.save: error=" + exception);
        }
    }

    /** Every held message, oldest first. */
    private List<ChatMessage> all() {
        List<ChatMessage> all = new ArrayList<>(older);
        all.addAll(messages);
        return all;
    }

    ChatMessage find(long id) {
        for (ChatMessage message : all()) {
            if (message.id == id) {
                return message;
            }
        }
        return null;
    }

    public void addIncomingMessage(JSONObject json, DoneCallback callback) {
        downloadMessage(json, callback);
    }

    /**
     * A message from the server joins the end of the list; one already held takes the server's
     * state (a survey or rating row changes there).
     */
    public void downloadMessage(JSONObject json, DoneCallback callback) {
        ChatMessage message = ChatMessage.fromJson(json);
        ChatMessage held = find(message.id);
        if (held == null) {
            messages.add(message);
        } else {
            held.askState = message.askState;
            held.surveyStatus = message.surveyStatus;
        }
        save();
        callback.run();
    }

    /**
     * An older message from the server goes to the top of the list.
     */
    public void insertMessage(JSONObject json, DoneCallback callback) {
        ChatMessage message = ChatMessage.fromJson(json);
        if (find(message.id) == null) {
            messages.add(0, message);
            save();
        }
        callback.run();
    }

    public int getOldCount() {
        return older.size();
    }

    public int getItemCount() {
        return messages.size();
    }

    /**
     * With nothing held, the conversation's history is asked from the server.
     */
    public void prefetch(HelpchatterActivity activity) {
        ServerApiHelper.getInstance().getOldMessages(System.currentTimeMillis() + 1, (isSuccess, data) -> {
            if (isSuccess && data != null) {
                activity.onOldMessagesDownloaded(true, data);
            }
        });
    }

    /**
     * Moves up to count of the newest older messages to the top of the list.
     */
    public void loadMore(int count, DoneCallback callback) {
        int from = Math.max(0, older.size() - count);
        List<ChatMessage> page = new ArrayList<>(older.subList(from, older.size()));
        older.subList(from, older.size()).clear();
        messages.addAll(0, page);
        callback.run();
    }

    public long getLastTimestamp() {
        long last = 0;
        for (ChatMessage message : all()) {
            if (message.sent) {
                last = Math.max(last, message.timestamp);
            }
        }
        return last;
    }

    public ChatMessage createMessage(long timestamp, String content, MediaAttachment attachment) {
        ChatMessage message = new ChatMessage();
        message.timestamp = timestamp;
        message.senderType = ChatMessage.SenderType.Client;
        message.type = attachment == null ? "text" : attachment.video ? "video" : "photo";
        message.text = content;
        message.url = attachment == null ? "" : attachment.filePath;
        message.video = "";
        message.author = new ChatMessage.Author("");
        message.chatSurvey = "";
        message.attachment = attachment;
        messages.add(message);
        return message;
    }

    public void endSend(ChatMessage message, long serverTimestamp, String videoUrl) {
        if (!videoUrl.isEmpty()) {
            message.video = videoUrl;
        }
        updateTimestamp(message, serverTimestamp);
    }

    public boolean isRemovable(ChatMessage message) {
        return message.isChatSurvey() && message.isRated();
    }

    public void removeMessage(ChatMessage message) {
        messages.remove(message);
        older.remove(message);
        save();
    }

    /**
     * The next unacknowledged message of an earlier run that can go again: text, or media that
     * already reached the server.
     */
    public ChatMessage getFailedMessage() {
        for (ChatMessage message : all()) {
            if (message.failed && !message.sent && (message.type.equals("text") || message.url.startsWith("http"))) {
                return message;
            }
        }
        return null;
    }

    public void updateTimestamp(ChatMessage message, long timestamp) {
        message.id = timestamp;
        message.timestamp = timestamp;
        message.sent = true;
        message.failed = false;
        save();
    }

    public void markRated(ChatMessage message) {
        save();
    }
}
