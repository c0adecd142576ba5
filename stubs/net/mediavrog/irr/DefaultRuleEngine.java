// Stand-in for the rate reminder library net.mediavrog.irr, which no registry here serves (see
// README): it counts the app's starts and asks for a rating once they reach a threshold.
package net.mediavrog.irr;

import android.content.Context;
import android.content.SharedPreferences;

public class DefaultRuleEngine {

    /** The rule: ask once the app has started this many times, until the user has answered. */
    static final int APP_STARTS_BEFORE_ASKING = 5;

    private static final String PREFS = "irr_rule_engine";
    private static final String APP_STARTS = "app_starts";
    private static final String ANSWERED = "answered";

    public static void trackAppStart(Context context) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(APP_STARTS, prefs.getInt(APP_STARTS, 0) + 1).apply();
    }

    static boolean shouldAsk(Context context) {
        SharedPreferences prefs = prefs(context);
        return !prefs.getBoolean(ANSWERED, false)
                && prefs.getInt(APP_STARTS, 0) >= APP_STARTS_BEFORE_ASKING;
    }

    static void markAnswered(Context context) {
        prefs(context).edit().putBoolean(ANSWERED, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
