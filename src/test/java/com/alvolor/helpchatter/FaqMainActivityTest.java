/*
 * Robolectric tests of the FAQ screen against the local chat server. Each test points Helpchatter
 * at a server address, opens FaqMainActivity through open(), waits for the progress bar to hide
 * and then drives the views, checking list size, visibility and the activities started. The search
 * query lives in the FaqRepository singleton, so the tests check that it is stored lowercased,
 * dropped when search closes and empty on a newly opened screen. closeFaq destroys whichever
 * activity open() built last and is also called mid-test before a second open().
 */
package com.alvolor.helpchatter;

import static com.alvolor.helpchatter.ChatServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;

import com.alvolor.helpchatter.faq.FaqMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class FaqMainActivityTest {
    /**
     * Last activity built by open(); closeFaq uses it to run the activity through to destroy.
     */
    private ActivityController<FaqMainActivity> controller;

    @Before
    public void pointAtServer() throws Exception {
        // Every test starts from the running server's address; the offline test then overrides it.
        Helpchatter.getInstance().serverUrl = ChatServer.url();
    }

    @After
    public void closeFaq() {
        if (controller != null) {
            // Mid-test calls are always followed by open(), which replaces controller, so @After
            // never destroys the same activity twice.
            controller.pause().stop().destroy();
        }
    }

    private FaqMainActivity open() {
        // setup() runs create, start, resume and makes the activity visible, so loading has
        // already begun when this returns.
        controller = Robolectric.buildActivity(FaqMainActivity.class).setup();
        return controller.get();
    }

    private static Intent nextStarted() {
        // Pops one intent from the application's record of started activities; each call consumes
        // it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void layout(View list) {
        // RecyclerView creates view holders only after measure and layout; a fixed 1080 by 4000
        // area is tall enough for all three entries, so findViewHolderForAdapterPosition does not
        // return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    @Test
    public void entriesLoadFilterAndOpen() throws Exception {
        FaqMainActivity faq = open();
        // The progress bar hides when the FAQ request ends; the server's FAQ has three entries.
        waitFor(() -> faq.progressBar.getVisibility() == View.GONE);
        assertEquals(3, faq.adapter.getItemCount());

        // Opening search swaps the contact button out for the search field.
        faq.searchButton.performClick();
        assertEquals(View.VISIBLE, faq.searchField.getVisibility());
        assertEquals(View.GONE, faq.contactButton.getVisibility());
        // Mixed-case input is kept lowercased in the repository and narrows the list to the one
        // matching entry, with the clear button shown.
        faq.searchField.setText("DAILY Gift");
        assertEquals("daily gift", FaqRepository.getInstance().searchQuery);
        assertEquals(1, faq.adapter.getItemCount());
        assertEquals(View.VISIBLE, faq.clearButton.getVisibility());

        layout(faq.recyclerView);
        faq.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping an entry starts an activity whose data is that entry's web address.
        assertEquals(Uri.parse("https://help.example.com/faq/daily-gift"), nextStarted().getData());

        // The clear icon empties the query, restoring all three entries and hiding itself.
        faq.findViewById(R.id.clear_icon).performClick();
        assertEquals(3, faq.adapter.getItemCount());
        assertEquals(View.GONE, faq.clearButton.getVisibility());
        faq.searchField.setText("phone");
        // Back while searching closes search and drops the typed "phone" query rather than leaving
        // the screen.
        faq.findViewById(R.id.back_container).performClick();
        assertEquals(View.GONE, faq.searchField.getVisibility());
        assertEquals("", FaqRepository.getInstance().searchQuery);
        assertEquals(3, faq.adapter.getItemCount());

        faq.contactButton.performClick();
        assertEquals(HelpchatterActivity.class.getName(), nextStarted().getComponent().getClassName());
        // With search closed, back finishes the activity instead.
        faq.findViewById(R.id.back_container).performClick();
        assertEquals(true, faq.isFinishing());
    }

    @Test
    public void reopenedFaqStartsWithNoQuery() throws Exception {
        FaqMainActivity first = open();
        waitFor(() -> first.progressBar.getVisibility() == View.GONE);
        first.searchButton.performClick();
        first.searchField.setText("gift");
        // Leaves this screen with a "gift" query typed before destroying it.
        first.onBackPressed();
        closeFaq();

        FaqMainActivity faq = open();
        waitFor(() -> faq.progressBar.getVisibility() == View.GONE);
        layout(faq.recyclerView);
        // Position 2 exists only if no filter carried over, since "gift" matched a single entry.
        faq.recyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(Uri.parse("https://help.example.com/faq/new-phone"), nextStarted().getData());
    }

    @Test
    public void serverDownOrFailingShowsTheOfflineView() throws Exception {
        // Nothing listens on this port, so the FAQ request fails to connect.
        Helpchatter.getInstance().serverUrl = ChatServer.downUrl();

        FaqMainActivity faq = open();

        // The empty view shows, the progress bar hides and the list stays empty.
        waitFor(() -> faq.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, faq.progressBar.getVisibility());
        assertEquals(0, faq.adapter.getItemCount());

        // A server that answers with an error ends the loading too.
        closeFaq();
        // The server is reachable but the FAQ path under /missing does not exist, so the request
        // gets an error response.
        Helpchatter.getInstance().serverUrl = ChatServer.url() + "/missing";
        FaqMainActivity failed = open();
        waitFor(() -> failed.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, failed.progressBar.getVisibility());
    }

    @Test
    public void chatHelpButtonOpensTheFaq() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        // ShakeScreenshot.start is given an accelerometer to find; its detector is static, so it
        // is stopped at the end to keep it out of later tests.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShakeScreenshot.start(RuntimeEnvironment.getApplication());
        ActivityController<HelpchatterActivity> chat = Robolectric.buildActivity(HelpchatterActivity.class).setup();

        chat.get().findViewById(R.id.help_center_button).performClick();

        Intent faq = shadowOf(chat.get()).getNextStartedActivity();
        // The chat screen's help center button starts FaqMainActivity.
        assertEquals(FaqMainActivity.class.getName(), faq.getComponent().getClassName());
        chat.pause().stop().destroy();
        ShakeScreenshot.getDetector().stop();
    }
}
