/*
 * Walks the planning screen from the menu to a reminder notification. It launches MainActivity
 * with a server config whose theme menuMode is 0, opens the planning card and checks that there
 * are seven day tabs before and after a pause and resume. It then compares the third tab's list
 * with the "wed" entries parsed from the planning URL and opens the first programme. Confirming
 * the reminder dialog schedules an alarm; the test checks the alarm's time, fires it and reads the
 * notification it posts.
 */
package com.telvenia.radioxdevel.fragments;

import static com.telvenia.radioxdevel.fragments.MenuTabSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.PlanningItem;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlanningFragmentTest {

    @Test
    public void dayTabsToProgrammeDetailToAReminderNotification() throws Exception {
        JSONObject json = serverConfig();
        // The config is changed before launch so that the activity starts with this menu mode, and
        // the menu's planning card is then reachable.
        json.getJSONObject("theme").put("menuMode", 0);
        MainActivity a = launch(json);
        waitFor(a, MenuFragment.class).getView().findViewById(R.id.menu_planning_card_view).performClick();
        PlanningFragment planning = waitFor(a, PlanningFragment.class);
        idle(500);
        TabLayout tabs = planning.getView().findViewById(R.id.planning_tab_layout);
        // One tab for each day of the week.
        assertEquals(7, tabs.getTabCount());

        // A pause and resume keeps the seven day tabs.
        controller.pause().resume();
        idle(200);
        assertEquals(7, tabs.getTabCount());

        // Index 2 is paired with the "wed" list below, so the tabs are expected to run in order
        // from Monday.
        tabs.getTabAt(2).select();
        idle(300);
        // The same planning JSON the app reads is fetched and parsed separately, so the expected
        // row count comes from the server data and not from the adapter under test.
        ArrayList<PlanningItem> wednesday = PlanningItem.parse(new JSONObject(
                get(RadioTelveniaApplication.getRadioResult().getPlanningTab().url))).get("wed");
        RecyclerView list = planning.getView().findViewById(R.id.planning_list_recycler_view);
        assertEquals(wednesday.size(), list.getAdapter().getItemCount());
        rowAt(list, 0).performClick();

        PlanningItemFragment detail = waitFor(a, PlanningItemFragment.class);
        PlanningItem item = wednesday.get(0);
        assertEquals(item.title, ((TextView) detail.getView().findViewById(R.id.planning_details_title_textview)).getText().toString());
        detail.getView().findViewById(R.id.planning_details_note_cardview).performClick();
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarm.triggerAtTime);
        // The trigger must fall on a Wednesday at the item's start time written as "HH:mm" (9:05
        // becomes "09:05") and must lie in the future, whatever day the test runs on.
        assertEquals(Calendar.WEDNESDAY, when.get(Calendar.DAY_OF_WEEK));
        assertEquals(item.startTime, String.format("%02d:%02d", when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE)));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        // Sending the alarm's PendingIntent does now what the alarm would do at its time; the
        // resulting notification is read under id 1.
        alarm.operation.send();
        idle(100);
        Notification n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains(item.title));
    }
}
