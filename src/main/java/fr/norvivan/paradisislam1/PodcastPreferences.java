/*
 * Reads the player type setting from the default shared preferences, where it is stored as a
 * constant name.
 */
package fr.norvivan.paradisislam1;

import android.content.Context;
import android.preference.PreferenceManager;

/** The podcast settings kept in the app's default preferences. */
public class PodcastPreferences {
    /** The player type stored under "PLAYER_TYPE" (a PlayerType name); STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
