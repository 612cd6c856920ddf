/*
 * Shows one entry of a day's programme and lets the listener ask to be reminded when it starts.
 * newInstance packs the PlanningItem and a day key into the arguments, and onCreate unpacks them
 * and registers the notification channel. onCreateView fills the layout and starts two image
 * loads: one for the visible cover, and one into target, whose bitmap becomes the reminder's large
 * icon. Tapping the note card opens a confirm dialog. On OK, buildNotification makes the
 * Notification, and scheduleNotification finds the next occurrence of that weekday and start time
 * and sets an alarm whose broadcast PlanningNotificationPublisher posts as the notification.
 */
package com.telvenia.radioxdevel.fragments;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import com.google.android.material.snackbar.Snackbar;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.NotificationPlayerActivity;
import com.telvenia.radioxdevel.PlanningNotificationPublisher;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.PlanningItem;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.Calendar;

public class PlanningItemFragment extends Fragment {

    public static final String LOG_TAG = PlanningItemFragment.class.getSimpleName();

    private static final String ARG_PLANNING_ITEM = "param1";
    private static final String ARG_DAY_KEY = "param2";

    private PlanningItem planningItem;
    private String dayKey;

    private AppCompatTextView titleView;
    private AppCompatTextView descriptionView;
    private AppCompatTextView dateRangeView;
    private AppCompatTextView noteView;

    private AppCompatImageView coverImageView;
    private CardView noteCardView;
    private View detailsView;

    Bitmap coverBitmap;
    /** Held here because the image loader keeps only a weak reference to its target. */
    Target target;
    Integer themeMode;

    /**
     * The item is stored as a Serializable, so PlanningItem must stay serializable.
     * scheduleNotification understands the day keys "sat" through "fri", and it treats any other
     * key as Monday.
     */
    public static PlanningItemFragment newInstance(PlanningItem planningItem, String dayKey) {
        PlanningItemFragment fragment = new PlanningItemFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PLANNING_ITEM, planningItem);
        args.putString(ARG_DAY_KEY, dayKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the reminder on the channel id that createNotificationChannel registers, and tapping
     * it opens NotificationPlayerActivity. The title wraps the item title in quotes before the
     * localised planning_content_title suffix, for example "Morning Show" followed by that string.
     */
    private Notification buildNotification(String title, String content, Bitmap iconBitmap) {
        Intent notificationIntent = new Intent(getContext(), NotificationPlayerActivity.class);

        PendingIntent notificationPendingIntent = PendingIntent.getActivity(getContext(),
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // This channel id must match the one registered in createNotificationChannel, or the
        // notification has no channel on API 26 and above.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext(), "planning_notification_527");
        // Priority only matters below API 26; from API 26 on, the channel's default importance set
        // in createNotificationChannel governs instead.
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        mBuilder.setColor(MainActivity.primaryColor)
                .setContentIntent(notificationPendingIntent)
                .setContentTitle("\"" + title + "\" " + getString(R.string.planning_content_title))
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_notifications_black_24dp);

        // iconBitmap is null when no image load or fallback has set coverBitmap yet, and the
        // notification then carries only the small icon. Otherwise the bitmap is scaled to 128 by
        // 128 pixels.
        if (iconBitmap != null) {
            Bitmap resizedIcon = AppUtils.resizeBitmap(iconBitmap, 128, 128);
            mBuilder.setLargeIcon(resizedIcon);
        }

        return mBuilder.build();
    }

    public PlanningItemFragment() {
        // Required empty public constructor
    }

    /**
     * Asks for confirmation before scheduling. title only fills the message; the OK handler reads
     * planningItem, dayKey and coverBitmap as they are at the moment of the tap.
     */
    private void showNotifyDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.get_notified_dialog_msg, title))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        // coverBitmap holds whatever target or the fallback has set by now, so a
                        // slow image load gives a reminder without a large icon.
                        Notification n = buildNotification(planningItem.title,
                                planningItem.note,
                                coverBitmap);

                        scheduleNotification(n, planningItem.startTime, dayKey);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * time must be "H:MM" or "HH:MM" in 24-hour form. A value without a colon, or with non-numeric
     * parts, throws before any alarm is set.
     */
    private void scheduleNotification (Notification notification, String time, String dayKey) {

        // These extra names match what PlanningNotificationPublisher reads, and the notification
        // id is always 1.
        Intent notificationIntent = new Intent(getContext(), PlanningNotificationPublisher.class);
        notificationIntent.putExtra("notification-id", 1);
        notificationIntent.putExtra("notification", notification);

        // The same component and request code 0 with FLAG_UPDATE_CURRENT give the same
        // PendingIntent every time. A new schedule therefore replaces its extras and, through
        // AlarmManager.set, the earlier alarm, so only one planning reminder waits at a time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(),
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Integer dayOfWeek, currentDayOfWeek = 0;
        // Maps the day key to a Calendar constant. An unknown key gives -1, which the next switch
        // sends to its default.
        switch (dayKey) {
            case "sat":
                dayOfWeek = Calendar.SATURDAY;
                break;
            case "sun":
                dayOfWeek = Calendar.SUNDAY;
                break;
            case "mon":
                dayOfWeek = Calendar.MONDAY;
                break;
            case "tue":
                dayOfWeek = Calendar.TUESDAY;
                break;
            case "wed":
                dayOfWeek = Calendar.WEDNESDAY;
                break;
            case "thu":
                dayOfWeek = Calendar.THURSDAY;
                break;
            case "fri":
                dayOfWeek = Calendar.FRIDAY;
                break;
            default:
                dayOfWeek = -1;
                break;
        }


        // Turns the target day into an offset for the rewind below. Sunday is -1, Monday -2 and so
        // on up to Friday -6, while Saturday is 0 and an unknown day is -2, the same as Monday.
        switch(dayOfWeek){
            case Calendar.SATURDAY:
                currentDayOfWeek = 0;
                break;
            case Calendar.SUNDAY:
                currentDayOfWeek = -1;
                break;
            case Calendar.MONDAY:
                currentDayOfWeek = -2;
                break;
            case Calendar.TUESDAY:
                currentDayOfWeek = -3;
                break;
            case Calendar.WEDNESDAY:
                currentDayOfWeek = -4;
                break;
            case Calendar.THURSDAY:
                currentDayOfWeek = -5;
                break;
            case Calendar.FRIDAY:
                currentDayOfWeek = -6;
                break;
            default:
                currentDayOfWeek = -2;
                break;
        }

        Log.d(LOG_TAG, "scheduleNotification daykey "+dayKey+" dayOffset "+currentDayOfWeek);

        String separatedHour[] = time.split(":");
        Log.d(LOG_TAG, "scheduleNotification separatedHour "+separatedHour[0]+" "+separatedHour[1]);
        Calendar calendar = Calendar.getInstance();


        // Rewinds to the target day in, or just before, the current week. Example: today is
        // Wednesday (DAY_OF_WEEK 4) and the target is Friday (offset -6), so it adds -(4-6) = +2
        // days, giving this week's Friday. For Saturday (offset 0) it adds -(4+0) = -4 days,
        // giving last Saturday, which the loop below moves forward.
        calendar.add(Calendar.DAY_OF_WEEK, (-1)*(calendar.get(Calendar.DAY_OF_WEEK)+currentDayOfWeek));

        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(separatedHour[0]));
        calendar.set(Calendar.MINUTE, Integer.valueOf(separatedHour[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);


        // The rewind can land in the past, as in the Saturday case or when today's start time has
        // already gone, so whole weeks are added until the moment lies ahead. Example: last
        // Saturday at 20:00, seen on a Wednesday, becomes this Saturday at 20:00 after one step.
        Long time_ = calendar.getTimeInMillis();
        // move ahead by whole weeks until the time is no longer in the past
        while (time_-System.currentTimeMillis()<0){
            Log.d(LOG_TAG, "scheduleNotification add timer "+time_);
            time_= time_+AlarmManager.INTERVAL_DAY*7;
        }

        Log.d(LOG_TAG, "scheduleNotification "+time_);
        Log.d(LOG_TAG, "scheduleNotification current "+System.currentTimeMillis());
        Log.d(LOG_TAG, "scheduleNotification diff "+(time_-System.currentTimeMillis()));

        // RTC_WAKEUP uses wall-clock time and wakes the device. The fragment must still be
        // attached, because getActivity() supplies both the service and the snackbar anchor.
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        alarmManager.set(AlarmManager.RTC_WAKEUP, time_, pendingIntent);

        // snackbar
        Snackbar snackbar = Snackbar
                .make(getActivity().findViewById(R.id.menu_wrapper_anchor),
                        R.string.get_notified_snackbar_msg,
                        Snackbar.LENGTH_SHORT)
                .setAction("Action", null);
        // The snackbar is anchored to the activity's menu_wrapper_anchor view, which must exist in
        // the host layout.
        snackbar.show();
    }


    /**
     * Registers a channel named after the app with default importance. Creating an existing
     * channel id again does not duplicate it, so calling this on every onCreate is fine.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = "";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("planning_notification_527", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getActivity().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView needs planningItem, so the fragment must be created through newInstance for
        // these arguments to be present.
        if (getArguments() != null) {
            planningItem = (PlanningItem) getArguments().getSerializable(ARG_PLANNING_ITEM);
            dayKey = getArguments().getString(ARG_DAY_KEY);
        }

        // Called here so the channel exists before the dialog can build a notification on it.
        createNotificationChannel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // themeMode 2 selects the alternate layout; 1 and any other value keep the default one.
        themeMode = RadioTelveniaApplication.getRadioResult().getPlayer().themeMode;
        Integer layoutId = R.layout.fragment_planning_details;
        if (themeMode == 1) layoutId = R.layout.fragment_planning_details;
        else if (themeMode == 2) layoutId = R.layout.fragment_planning_details_2;

        detailsView = inflater.inflate(layoutId, container, false);

        coverImageView = (AppCompatImageView)detailsView.findViewById(R.id.planning_details_cover_imageview);
        titleView = (AppCompatTextView)detailsView.findViewById(R.id.planning_details_title_textview);
        dateRangeView = (AppCompatTextView)detailsView.findViewById(R.id.planning_details_date_range_textview);
        descriptionView = (AppCompatTextView) detailsView.findViewById(R.id.planning_details_description_textview);
        noteCardView = (CardView) detailsView.findViewById(R.id.planning_details_note_cardview);
        noteView = (AppCompatTextView) detailsView.findViewById(R.id.planning_details_note_textview);

        // Keeps the loaded bitmap for the reminder icon rather than showing it. A failed load
        // leaves coverBitmap as it was.
        target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                coverBitmap = bitmap;
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

        };
        // Picasso rejects an empty image path with IllegalArgumentException, and the catch then
        // shows the config's default cover instead.
        try {
            RequestCreator requestCreator = Picasso.with(getContext())
                    .load(planningItem.imageUrl);
            requestCreator.transform(AppUtils.createResizeTransformation());
            requestCreator.into(coverImageView);
        } catch (IllegalArgumentException illegalArgumentException) {
            Log.e(LOG_TAG, illegalArgumentException.toString());
            coverImageView.setImageBitmap(RadioTelveniaApplication.getRadioResult().getDefaultCoverBitmap());
        }
        // A second load fetches the separate notification image. If its path is rejected, the
        // launcher icon is decoded so the reminder still gets a large icon.
        try {
            RequestCreator requestCreator = Picasso.with(getContext())
                    .load(planningItem.notificationImageUrl);
            requestCreator.transform(AppUtils.createResizeTransformation());
            requestCreator.into(target);
        } catch (IllegalArgumentException illegalArgumentException) {
            Log.e(LOG_TAG, illegalArgumentException.toString());
            coverBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        titleView.setText(planningItem.title);
        dateRangeView.setText(getString(R.string.planning_details_date_range,
                AppUtils.getTabName(getContext(), dayKey),
                planningItem.startTime,
                planningItem.endTime));
        descriptionView.setText(planningItem.description);

        // These colours come from MainActivity's static theme fields and are read once, when the
        // view is created.
        titleView.setTextColor(MainActivity.dividerColor);
        dateRangeView.setTextColor(MainActivity.dividerColor);
        descriptionView.setTextColor(MainActivity.dividerColor);

        noteView.setBackgroundColor(MainActivity.highlightColor);
        noteView.setTextColor(MainActivity.accentColor);

        // The note card is the only way into the reminder flow.
        noteCardView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNotifyDialog(planningItem.title);
            }
        });

        return detailsView;
    }

    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PlaybackController; any other context throws at attach
        // time.
        if (context instanceof PlaybackController) {
            PlaybackController listener = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onResume() {
        // On every resume the fragment shows the activity's back button and sets the activity's
        // title view to the planning label.
        super.onResume();

        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        AppCompatTextView title = (AppCompatTextView)getActivity().findViewById(R.id.main_textview_title);
        title.setText(R.string.planning);
    }
}
