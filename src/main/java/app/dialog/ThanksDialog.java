/*
 * Decides when to ask the user to share or rate the app, and builds that prompt. updateThanksState
 * reads and advances a run counter in the default shared preferences and sets two static flags.
 * showPendingDialog uses the first flag to show dialog 44 once, and createThanksDialog uses the
 * second to pick a sharing or a rating message. Because the flags are static, updateThanksState
 * must run before the other two for them to match stored state.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

import app.collage.assets.FileUtils;
import app.collage.assets.Logger;
import ru.dalvalia.android.blendcollage.free.R;

public class ThanksDialog {

    /**
     * Set by updateThanksState and cleared when showPendingDialog shows the prompt.
     */
    private static boolean ratingPending = false;
    /**
     * Gives the sharing variant until updateThanksState derives it from the stored day.
     */
    private static boolean showFriendsMessage = true;

    /**
     * Returns null for a null activity. Every button finishes the activity, and neither variant
     * can be cancelled with back, so the user must pick a button.
     */
    public static Dialog createThanksDialog(final Activity activity) {
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.app_name);
            int tid;

            DialogInterface.OnClickListener cancelListener =
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.finish();
                        }
                    };
            DialogInterface.OnClickListener neverListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                markThanksDismissed(activity);
                                activity.finish();
                            }
                        };

            DialogInterface.OnClickListener yesListener;
            if (showFriendsMessage) {
                tid = R.string.msg_thanks_friends;
                yesListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        shareApp(activity);
                        activity.finish();
                    }
                };
                builder.setCancelable(false);
            } else {
                tid = R.string.msg_thanks_rating;
                yesListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            FileUtils.openUrl(activity, "market://details?id=ru.dalvalia.android.blendcollage.free");
                            markThanksDismissed(activity);
                            activity.finish();
                        }
                    };
                builder.setCancelable(false);
            }
            builder.setMessage(tid);
            builder.setPositiveButton(R.string.caption_yes, yesListener);
            // This choice only finishes the activity, so the run counter keeps growing and the
            // prompt comes back on a later run.
            builder.setNeutralButton(R.string.caption_dontno, cancelListener);
            builder.setNegativeButton(R.string.caption_never, neverListener);

            return builder.create();
        }

        return null;
    }

    public static void shareApp(Activity activity) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.msg_thanks_email_1));
            String msg = activity.getString(R.string.msg_thanks_email_2);
            //noinspection SpellCheckingInspection
            String packageName = activity.getPackageName();
            // Picks which store link to append by comparing a hash of the package name with a
            // fixed number.
            if (packageName.hashCode() == 910825210) {
                msg += " https://play.google.com/store/apps/details?id=ru.dalvalia.android.blendcollage.pro";
            } else {
                msg += " https://play.google.com/store/apps/details?id=ru.dalvalia.android.blendcollage.free";
            }
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.app_name)));

        } catch (Throwable e) {
            Logger.logException(e);
        }

        // Runs even when the share intent failed, so a failed share still stops later prompts.
        markThanksDismissed(activity);
    }

    private static void markThanksDismissed(Context context) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("dont_show_thanks", true);
                    // commit writes synchronously, so the flag is stored before the caller
                    // finishes the activity.
                    editor.commit();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    public static boolean showPendingDialog(Activity activity) {
        // The flag is cleared first, so a second call in the same process returns false.
        if (ratingPending && (activity != null)) {
            ratingPending = false;
            activity.showDialog(44);
            return true;
        }

        return false;
    }

    public static void updateThanksState(Activity activity) {
        if (activity != null) {
            Calendar calendar = Calendar.getInstance();
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            int prevDay = currentDay;
            int count = 1;

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            if (settings != null) {
                // With nothing stored, the day defaults to today and the count to 1. The day is
                // written back unchanged, so the first run's day stays fixed from then on.
                prevDay = settings.getInt("thanks_day", prevDay);
                count = settings.getInt("thanks_run", count);
                if (settings.getBoolean("dont_show_thanks", false)) {
                    // Zero keeps ratingPending false once the prompt has been dismissed for good.
                    count = 0;
                } else {
                    SharedPreferences.Editor editor = settings.edit();
                    if (editor != null) {
                        editor.putInt("thanks_day", prevDay);
                        editor.putInt("thanks_run", count + 1);
                        editor.commit();
                    }
                }
            }

            // The first three runs read 1, 2 and 3 and store 2, 3 and 4, so the fourth run reads 4
            // and the prompt becomes pending.
            ratingPending = count > 3;
            // An even stored day picks the sharing message and an odd one the rating message. For
            // example, a first run on the 14th always gives the sharing message.
            showFriendsMessage = ((prevDay % 2) == 0);
        }
    }

}
