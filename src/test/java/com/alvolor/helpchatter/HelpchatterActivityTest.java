package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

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

@RunWith(RobolectricTestRunner.class)
public class HelpchatterActivityTest {
    private ActivityController<HelpchatterActivity> controller;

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
        Helpchatter.openConversation();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(HelpchatterActivity.class, intent).setup();
        HelpchatterActivity chat = controller.get();
        ChatServer.waitFor(() -> chat.loadingBar.getVisibility() == View.GONE);
        return chat;
    }

    @Test
    public void chatOpensWithTheConversation() throws Exception {
        ChatServer.agentSays(new JSONObject().put("text", "Hello, how can we help?").put("author", "Anna"));
        ChatServer.agentSays(new JSONObject().put("type", "system").put("text", "Conversation started"));

        HelpchatterActivity chat = openChat();

        assertEquals(2, chat.adapter.getItemCount());
        assertEquals(20, chat.adapter.getItemViewType(0));
        assertEquals(1, chat.adapter.getItemViewType(1));
        assertEquals("Alvolor", Helpchatter.getInstance().getCompanyName());
        JSONArray metadata = ChatServer.state().getJSONArray("metadata");
        assertTrue(metadata.getJSONObject(0).getBoolean("first"));
        assertFalse(chat.isFinishing());
    }
}
