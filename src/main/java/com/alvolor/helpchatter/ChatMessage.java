/*
 * Holds one conversation row and converts it to and from the JSON object that the server sends and
 * the local store saves, with type tests that decide how the row is shown. fromJson gives every
 * stored field a default when its key is missing, and toJson writes the same keys back. A client
 * row counts as uploading while sent is false, and isRated reads surveyStatus for a survey row and
 * askState for any other row.
 */
package com.alvolor.helpchatter;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * One row of the conversation, as the chat server and the local store write it: id, timestamp,
 * sender ("client" or "agent"), type ("text", "photo", "video", "system", "ask_rating" or
 * "survey"), text, url, video, author, askState, surveyStatus and chatSurvey. A client message is
 * uploading until the server acknowledges it.
 */
public class ChatMessage {
    public enum SenderType {
        Client,
        Agent
    }

    public static class Author {
        private final String name;

        public Author(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    long id;
    long timestamp;
    SenderType senderType;
    String type;
    String text;
    String url;
    String video;
    Author author;
    int askState;
    int surveyStatus;
    String chatSurvey;
    /**
     * False only for a client message that the server has not yet acknowledged; isUploading reads
     * it.
     */
    boolean sent;
    /**
     * Neither this nor attachment is written by toJson, so both are lost when the row is stored
     * and read back.
     */
    boolean failed;
    MediaAttachment attachment;

    static ChatMessage fromJson(JSONObject json) {
        ChatMessage message = new ChatMessage();
        message.id = json.optLong("id");
        message.timestamp = json.optLong("timestamp");
        // Any sender other than exactly "client", including a missing one, becomes Agent.
        message.senderType = "client".equals(json.optString("sender")) ? SenderType.Client : SenderType.Agent;
        // The other strings come back as "" when missing, but a missing type falls back to "text".
        message.type = json.optString("type", "text");
        message.text = json.optString("text");
        message.url = json.optString("url");
        message.video = json.optString("video");
        message.author = new Author(json.optString("author"));
        message.askState = json.optInt("askState");
        message.surveyStatus = json.optInt("surveyStatus");
        message.chatSurvey = json.optString("chatSurvey");
        // Defaults to true, so a server row without the key is never treated as uploading.
        message.sent = json.optBoolean("sent", true);
        return message;
    }

    JSONObject toJson() throws JSONException {
        // author has to be non-null here; fromJson and ChatSurveyManager.createMessage always set
        // one.
        return new JSONObject().put("id", id).put("timestamp", timestamp)
                .put("sender", senderType == SenderType.Client ? "client" : "agent").put("type", type)
                .put("text", text).put("url", url).put("video", video).put("author", author.getName())
                .put("askState", askState).put("surveyStatus", surveyStatus).put("chatSurvey", chatSurvey).put("sent", sent);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getId() {
        return id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isPhoto() {
        return "photo".equals(type);
    }

    public boolean isVideo() {
        return "video".equals(type);
    }

    public boolean isVideoUpload() {
        return isVideo() && isUploading();
    }

    public boolean isSystemMessage() {
        return "system".equals(type);
    }

    public boolean isAskRating() {
        return "ask_rating".equals(type);
    }

    public boolean isChatSurvey() {
        return "survey".equals(type);
    }

    public SenderType getSenderType() {
        return senderType;
    }

    public String getTextKey() {
        return text;
    }

    public String getVideoTextKey() {
        return video;
    }

    public String getTimestampText() {
        // The timestamp is read as milliseconds since the epoch and shown as a short date and time
        // in the device's locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(timestamp));
    }

    public Author getAuthor() {
        return author;
    }

    public boolean isUploading() {
        // Agent messages are never uploading, whatever sent holds.
        return senderType == SenderType.Client && !sent;
    }

    public int getAskState() {
        return askState;
    }

    public void setAskState(int askState) {
        this.askState = askState;
    }

    /**
     * A survey is rated from three stars on, or once a new conversation was asked for (8); fewer
     * stars still offer a new conversation. An ask-rating row is rated once its button was used.
     */
    public boolean isRated() {
        return isChatSurvey() ? surveyStatus >= 3 : askState == 2;
    }

    public void setStarRating(int stars) {
        // The star count goes straight into surveyStatus, so 2 stars leaves isRated false and 3
        // makes it true.
        surveyStatus = stars;
    }

    public JSONObject getChatSurvey() {
        try {
            return new JSONObject().put("id", chatSurvey).put("status", surveyStatus);
        } catch (JSONException exception) {
            // put only fails on a null key or a non-finite number, which these literal keys and
            // values cannot give, so the checked exception is rethrown unchecked.
            throw new IllegalStateException(exception);
        }
    }

    public void markNewConversation() {
        // 8 is at least 3, so the row also counts as rated afterwards.
        surveyStatus = 8;
    }

    public int getSurveyStatus() {
        return surveyStatus;
    }
}
