/*
 * Shows a single-choice dialog that lists the sounds from LocalAlarm.getAll followed by the
 * device's alarm ringtones. Each tapped entry plays once as a preview. On OK the chosen title and
 * code are stored in PrefManager before the callback runs. play turns a stored code back into a
 * Uri and starts the MediaPlayer it is given. The preview player is created on the first tap and
 * released when the dialog is dismissed.
 */
package com.tellalio.android.sleeptime.media;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.sleeptime.R;
import com.tellalio.android.sleeptime.storage.PrefManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks and plays alarm sounds: the app's own sounds and the device's alarm ringtones. A sound is
 * stored as its raw resource id, or as -(position + 2) for the device's alarm ringtone at that
 * position of RingtoneManager's list; -1 stands for the app's default "Alarm" sound.
 */
public class AudioBrowser extends DialogFragment {

    public interface AudioBrowserCallback {
        void onConfirmClicked();

        void onCancelClicked();
    }

    private static final String LOG_TAG = "AudioBrowser";

    private AudioBrowserCallback mCallback;
    private MediaPlayer mPreview;
    private int mSelected;

    public void setCallback(AudioBrowserCallback callback) {
        mCallback = callback;
    }

    /**
     * Plays the stored sound on the music stream. A sound that cannot be played falls back to
     * the app's "Alarm" sound.
     */
    public static void play(int sound, MediaPlayer player, Context context, boolean loop) {
        // -1, the stored default, maps to the "Alarm" raw resource.
        if (sound == -1) {
            sound = R.raw.alarm;
        }
        try {
            Uri uri = null;
            // A code of -5 reads ringtone position 3 from a new TYPE_ALARM list. The code only
            // points to the same ringtone while that list keeps the order it had when
            // onCreateDialog built it.
            if (sound < -1) {
                RingtoneManager ringtoneManager = new RingtoneManager(context);
                ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
                Cursor cursor = ringtoneManager.getCursor();
                uri = ringtoneManager.getRingtoneUri(-sound - 2);
                if (cursor != null) {
                    cursor.close();
                }
            }
            // A ringtone position with no Uri falls back to the "Alarm" resource. A code of -1 or
            // above is used as a raw resource id.
            if (uri == null) {
                uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + (sound < -1 ? R.raw.alarm : sound));
            }
            // reset lets one player be reused for each new sound. prepare is synchronous, so the
            // call blocks until the sound is loaded.
            player.reset();
            player.setDataSource(context, uri);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setLooping(loop);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not play sound " + sound, e);
            // Tries the "Alarm" sound once. If that fails too, this check ends the recursion.
            if (sound != R.raw.alarm) {
                play(R.raw.alarm, player, context, loop);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        final List<String> titles = new ArrayList<>();
        final List<Integer> sounds = new ArrayList<>();
        for (LocalAlarm alarm : LocalAlarm.getAll(context)) {
            titles.add(alarm.getTitle());
            sounds.add(alarm.getResId());
        }
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
        Cursor cursor = ringtoneManager.getCursor();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                // Encodes the code as -(position + 2): position 0 gives -2, which leaves -1 free
                // for the default.
                sounds.add(-cursor.getPosition() - 2);
            }
            cursor.close();
        }
        PrefManager.init(context);
        int stored = PrefManager.getInt("pref_audio_res", -1);
        // The default -1 is looked up as the "Alarm" resource id. A stored code that is not in the
        // list gives -1, so no item is checked.
        mSelected = sounds.indexOf(stored == -1 ? R.raw.alarm : stored);

        return new AlertDialog.Builder(context)
                .setTitle(R.string.sleep_audio_browser_title)
                .setSingleChoiceItems(titles.toArray(new CharSequence[0]), mSelected, (dialog, which) -> {
                    mSelected = which;
                    if (mPreview == null) {
                        mPreview = new MediaPlayer();
                    }
                    // The preview plays once, without looping.
                    play(sounds.get(which), mPreview, context, false);
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Nothing is stored when no item was checked or tapped.
                    if (mSelected >= 0) {
                        PrefManager.putString("pref_audio_title", titles.get(mSelected));
                        PrefManager.putInt("pref_audio_res", sounds.get(mSelected));
                    }
                    if (mCallback != null) {
                        mCallback.onConfirmClicked();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (mCallback != null) {
                        mCallback.onCancelClicked();
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mPreview != null) {
            mPreview.release();
            mPreview = null;
        }
    }
}
