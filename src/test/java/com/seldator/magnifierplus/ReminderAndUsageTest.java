/*
 * Checks two side effects of ordinary use. One is a rating reminder that first appears on the
 * fifth launch and sends the user to the store page. The other is the analytics event logged for a
 * button press, read from Robolectric's captured log.
 */
package com.seldator.magnifierplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ReminderAndUsageTest extends CameraActivityTestBase {

    @Test
    public void reminderShowsOnTheFifthLaunchAndRateOpensTheStore() {
        // Four full launch-to-destroy cycles each keep the reminder hidden. The count must
        // therefore outlive each destroy, since the fifth launch is the first to show it.
        for (int i = 1; i < 5; i++) {
            launch();
            assertEquals(View.GONE, activity.findViewById(R.id.irr_layout).getVisibility());
            controller.pause().stop().destroy();
        }
        launch();
        ViewGroup reminder = activity.findViewById(R.id.irr_layout);
        assertEquals(View.VISIBLE, reminder.getVisibility());

        // Clicking child 1 of the reminder must open this package's store page and hide the
        // reminder.
        reminder.getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.seldator.magnifierplus", intent.getDataString());
        assertEquals(View.GONE, reminder.getVisibility());
    }

    @Test
    public void buttonPressIsLogged() {
        launch();
        click(R.id.contrast_button);
        // The event is checked through its log line: a select_content entry naming Contrast as the
        // item.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log ->
                log.msg.startsWith("select_content") && log.msg.contains("item_id=Contrast")));
    }
}
