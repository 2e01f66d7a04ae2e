/*
 * Wraps SharedPreferences reads and writes for settings, a reconnect counter, a server rotation
 * index, stream slots and the colour theme. Every method opens the file named by
 * conf.getProject(), except the long getter and setter, which use conf.getDatabase(); a long saved
 * here can only be read back through getThisLong. Writes use commit(), which finishes
 * synchronously before the method returns. The counter methods share the "reconnectcount" key and
 * treat a missing key as 1. The rotation uses "rotateserver" with 0 as missing, and the four theme
 * methods all switch on the same "themecolor" value.
 */
package net.lanmetia.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.lanmetia.radyobandera.R;
import net.lanmetia.radyobandera._Config;

public class GetThis {

    private static String TAG = "GetThis";

    /**
     * Supplies only the two preferences file names used below.
     */
    _Config conf = new _Config();
    /**
     * Must be non-null before any call, since every method calls getSharedPreferences on it.
     */
    public Context context;

    public GetThis(Context cont) {
        context = cont;
    }

    /**
     * The remove and the put are committed separately, so the key is briefly absent between two
     * synchronous writes.
     */
    public void saveThisLong(String key, long value)
    {
        SharedPreferences prefs = context.getSharedPreferences(conf.getDatabase(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key).commit();
        editor.putLong(key, value).commit();
        Log.i(TAG, "Long key: " + key + " value: " + value);
    }

    /**
     * Same remove-then-put pattern as saveThisLong, but in the project file, so getThisString
     * finds the value and getThisLong does not.
     */
    public void saveThisString(String key, String value)
    {
        SharedPreferences prefs = context.getSharedPreferences(conf.getProject(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key).commit();
        editor.putString(key, value).commit();
        Log.i(TAG, "key: " + key + " value: " + value);
    }

    public void saveThisStrings(String key1, String key2, String value1, String value2)
    {
        SharedPreferences prefs = context.getSharedPreferences(conf.getProject(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Exceptions from the removal step are printed and ignored. The finally block still stages
        // both new values and writes them in one commit, so the two keys change together.
        try{
            editor.remove(key1).commit();
            editor.remove(key1).commit();
        }catch (Exception e) { e.printStackTrace(); }
        finally {
            editor.putString(key1, value1);
            editor.putString(key2, value2);
            editor.commit();
        }
        Log.i(TAG, "key: " + key1 + "," + key2 + " value: " + value1 + "," + value2);
    }

    /**
     * putBoolean unboxes value, so a null Boolean throws NullPointerException. title only extends
     * the log tag, for example "GetThis theCounter.this".
     */
    public void saveThisBoolean(String key, Boolean value, String title)
    {
        SharedPreferences prefs = context.getSharedPreferences(conf.getProject(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key).commit();
        editor.putBoolean(key, value).commit();
        Log.i(TAG + " " + title, "key: " + key + " value: " + value);
    }

    /**
     * Returns value when key is absent; a non-string stored under key makes getString throw
     * ClassCastException.
     */
    public String getThisString(String key, String value)
    {
        SharedPreferences prefs = context.getSharedPreferences(conf.getProject(), Context.MODE_PRIVATE);
        return prefs.getString(key,value);
    }

    /**
     * A missing key reads as 0, and the result is never null, so callers can unbox it directly.
     */
    public Long getThisLong(String key)
    {
        SharedPreferences prefs = context.getSharedPreferences(conf.getDatabase(), Context.MODE_PRIVATE);
        return prefs.getLong(key,0);
    }

    public Boolean getThisBoolean(String key, boolean value)
    {
        SharedPreferences prefs = context.getSharedPreferences(conf.getProject(), Context.MODE_PRIVATE);
        return prefs.getBoolean(key,value);
    }

    public void saveThisInt(String key, int value)
    {
        SharedPreferences prefs = context.getSharedPreferences(conf.getProject(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key).commit();
        editor.putInt(key, value).commit();
        Log.i(TAG, "key: " + key + " value: " + value);
    }

    /**
     * Counterpart of saveThisInt; both use the project file, and a missing key reads back as 0.
     */
    public int getThisInt(String key)
    {
        SharedPreferences prefs = context.getSharedPreferences(conf.getProject(), Context.MODE_PRIVATE);
        return prefs.getInt(key,0);
    }

    /**
     * Removing a missing key changes nothing but still commits.
     */
    public void removeThisKey(String key) {
        SharedPreferences prefs = context.getSharedPreferences(conf.getProject(), Context.MODE_PRIVATE);
        prefs.edit().remove(key).commit();
        Log.i(TAG, key + " removed");
    }

    /**
     * Returns true when retries should stop. A pending "forcestopreconnect" flag wins: it is
     * cleared and true comes back with the count untouched. A limit of 0 returns false without
     * counting. Otherwise the stored count, 1 when missing, is compared with the limit: at or past
     * it the key is removed and true returned, and below it the count goes up by one. With limit 3
     * and no key, calls return false (stores 2), false (stores 3), then true and clear the key, so
     * the next run starts from 1.
     */
    public boolean theCounter(int myMaxCount)
    {
        SharedPreferences prefs = context.getSharedPreferences(conf.getProject(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int mReconnect = prefs.getInt("reconnectcount", 1);

        if (getThisBoolean("forcestopreconnect",false)) {
            saveThisBoolean("forcestopreconnect",false,"theCounter.this");
            Log.i(TAG, "Clear Reconnects");
            return true;
        } else {
            if (myMaxCount == 0) {
                Log.i("THECOUNTER", "LOOP FOREVER");
                return false;
            } else {
                if (mReconnect >= myMaxCount) {
                    editor.remove("reconnectcount");
                    editor.commit();
                    Log.i("THECOUNTER", "MAX COUNT REACH");
                    return true;
                } else {
                    // A stored count below 1 falls through every branch and returns false at the
                    // end, unchanged.
                    if (mReconnect >= 1) {
                        editor.remove("reconnectcount");
                        mReconnect += 1;
                        editor.putInt("reconnectcount", mReconnect);
                        editor.commit();
                        Log.i("THECOUNTER", mReconnect + "/" + myMaxCount);
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the counter without changing it; a missing key gives 1, the same default theCounter
     * and addCounter use.
     */
    public int getCounter() {
        SharedPreferences prefs = context.getSharedPreferences(conf.getProject(), Context.MODE_PRIVATE);
        return prefs.getInt("reconnectcount", 1);
    }

    /**
     * Removing the key instead of storing 1 still makes every reader see 1, since all of them use
     * 1 as the default.
     */
    public void resetCounter()
    {
        SharedPreferences prefs = context.getSharedPreferences(conf.getProject(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("reconnectcount");
        editor.commit();
        Log.i("THECOUNTER", "COUNTER RESET");
    }

    /**
     * Increments with no limit check, unlike theCounter; starting from a missing key it stores 2.
     */
    public void addCounter()
    {
        SharedPreferences prefs = context.getSharedPreferences(conf.getProject(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int mReconnect = prefs.getInt("reconnectcount", 1);
        mReconnect += 1;
        editor.putInt("reconnectcount", mReconnect);
        editor.commit();
    }

    /**
     * A missing key reads as 1.
     */
    public int getOldServerCount() {
        SharedPreferences prefs = context.getSharedPreferences(conf.getProject(), Context.MODE_PRIVATE);
        return prefs.getInt("playserver", 1);
    }

    /**
     * The remove and the put are staged in one editor and written in one commit. The put is staged
     * later, so nowServer is what ends up stored.
     */
    public void setNowServerCount(int nowServer) {
        SharedPreferences prefs = context.getSharedPreferences(conf.getProject(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("playserver");
        editor.putInt("playserver", nowServer);
        editor.commit();
    }

    /**
     * Advances a 1-based index stored under "rotateserver" and returns it, wrapping back to 1
     * after myMaxCount. A missing key reads as 0, and a stored value equal to the limit is treated
     * as 0. With limit 3, successive calls return 1, 2, 3, 1, 2, 3, storing each value they
     * return. A limit of 1 or less always stores and returns 1. A stored value above the limit,
     * such as 5 with limit 3, removes the key and returns 3, and the next call starts again at 1.
     */
    public int getRotateServer(int myMaxCount)
    {
        SharedPreferences prefs = context.getSharedPreferences(conf.getProject(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int mReconnect = prefs.getInt("rotateserver", 0);
        // This reset turns the value stored by the call that returned the limit into a fresh start
        // at 1.
        if(mReconnect == myMaxCount){
            mReconnect = 0;
        }
        if(myMaxCount <= 1) {
            mReconnect = 1;
            editor.putInt("rotateserver", mReconnect);
            editor.commit();
        } else {
            // The three increment branches below do the same thing; together they cover every
            // value from 0 up to one below the limit.
            if(myMaxCount > 1) {
                if(mReconnect == 0)
                {
                    mReconnect += 1;
                    editor.putInt("rotateserver", mReconnect);
                    editor.commit();
                    return mReconnect;
                }
                else if(mReconnect == 1)
                {
                    mReconnect += 1;
                    editor.putInt("rotateserver", mReconnect);
                    editor.commit();
                    return mReconnect;
                }
                else if(mReconnect > 1 && mReconnect < myMaxCount)
                {
                    mReconnect += 1;
                    editor.putInt("rotateserver", mReconnect);
                    editor.commit();
                    return mReconnect;
                }
                else if(mReconnect >= myMaxCount)
                {
                    editor.remove("rotateserver");
                    editor.commit();
                    return myMaxCount;
                }
            }
        }

        return mReconnect;
    }

    /**
     * Counts how many of the five slots, stream_0 to stream_4, hold a non-empty string, so the
     * result is 0 to 5. Each slot is checked on its own and a missing key reads as empty. With
     * only stream_0 and stream_2 set, the result is 2 despite the gap.
     */
    public int getStreamCount() {
        int mInt = 0;
        if(!"".equals(getThisString("stream_0",""))) {
            mInt = 1;
        }
        if(!"".equals(getThisString("stream_1",""))) {
            mInt += 1;
        }
        if(!"".equals(getThisString("stream_2",""))) {
            mInt += 1;
        }
        if(!"".equals(getThisString("stream_3",""))) {
            mInt += 1;
        }
        if(!"".equals(getThisString("stream_4",""))) {
            mInt += 1;
        }
        return mInt;
    }

    /**
     * Maps the stored colour name, or the _Config default when none is stored, to a style
     * resource. Names are exact and case-sensitive, and any unknown name falls to the
     * black-and-white style. The same twenty names appear in the three methods below, so a new
     * colour has to be added to all four switches. A switch on a String throws
     * NullPointerException on null, so the default must not be null when no colour is stored.
     */
    public int getTheme() {
        switch (getThisString("themecolor", new _Config().getDefaultColor())) {
            case "red":
                return R.style.AppTheme_Red;
            case "pink":
                return R.style.AppTheme_Pink;
            case "purple":
                return R.style.AppTheme_Purple;
            case "deeppurple":
                return R.style.AppTheme_DeepPurple;
            case "indigo":
                return R.style.AppTheme_Indigo;
            case "blue":
                return R.style.AppTheme_Blue;
            case "lightblue":
                return R.style.AppTheme_LightBlue;
            case "cyan":
                return R.style.AppTheme_Cyan;
            case "teal":
                return R.style.AppTheme_Teal;
            case "green":
                return R.style.AppTheme_Green;
            case "lightgreen":
                return R.style.AppTheme_LightGreen;
            case "lime":
                return R.style.AppTheme_Lime;
            case "yellow":
                return R.style.AppTheme_Yellow;
            case "amber":
                return R.style.AppTheme_Amber;
            case "orange":
                return R.style.AppTheme_Orange;
            case "deeporange":
                return R.style.AppTheme_DeepOrange;
            case "brown":
                return R.style.AppTheme_Brown;
            case "darkgrey":
                return R.style.AppTheme_DarkGrey;
            case "grey":
                return R.style.AppTheme_Grey;
            case "bluegrey":
                return R.style.AppTheme_BlueGrey;
            default:
                return R.style.AppTheme_BlackWhite;
        }
    }

    /**
     * Picks the player gradient drawable for the same colour name, with the black-and-white
     * gradient as fallback.
     */
    public int getGradientTheme() {
        switch (getThisString("themecolor", new _Config().getDefaultColor())) {
            case "red":
                return R.drawable.gradient_player_red;
            case "pink":
                return R.drawable.gradient_player_pink;
            case "purple":
                return R.drawable.gradient_player_purple;
            case "deeppurple":
                return R.drawable.gradient_player_deeppurple;
            case "indigo":
                return R.drawable.gradient_player_indigo;
            case "blue":
                return R.drawable.gradient_player_blue;
            case "lightblue":
                return R.drawable.gradient_player_lightblue;
            case "cyan":
                return R.drawable.gradient_player_cyan;
            case "teal":
                return R.drawable.gradient_player_teal;
            case "green":
                return R.drawable.gradient_player_green;
            case "lightgreen":
                return R.drawable.gradient_player_lightgreen;
            case "lime":
                return R.drawable.gradient_player_lime;
            case "yellow":
                return R.drawable.gradient_player_yellow;
            case "amber":
                return R.drawable.gradient_player_amber;
            case "orange":
                return R.drawable.gradient_player_orange;
            case "deeporange":
                return R.drawable.gradient_player_deeporange;
            case "brown":
                return R.drawable.gradient_player_brown;
            case "darkgrey":
                return R.drawable.gradient_player_darkgrey;
            case "grey":
                return R.drawable.gradient_player_grey;
            case "bluegrey":
                return R.drawable.gradient_player_bluegrey;
            default:
                return R.drawable.gradient_player_blackwhite;
        }
    }

    /**
     * Picks the player button effect drawable, with the same names and fallback as getTheme.
     */
    public int getPlayerButtonTheme() {
        switch (getThisString("themecolor", new _Config().getDefaultColor())) {
            case "red":
                return R.drawable.button_effect_red;
            case "pink":
                return R.drawable.button_effect_pink;
            case "purple":
                return R.drawable.button_effect_purple;
            case "deeppurple":
                return R.drawable.button_effect_deeppurple;
            case "indigo":
                return R.drawable.button_effect_indigo;
            case "blue":
                return R.drawable.button_effect_blue;
            case "lightblue":
                return R.drawable.button_effect_lightblue;
            case "cyan":
                return R.drawable.button_effect_cyan;
            case "teal":
                return R.drawable.button_effect_teal;
            case "green":
                return R.drawable.button_effect_green;
            case "lightgreen":
                return R.drawable.button_effect_lightgreen;
            case "lime":
                return R.drawable.button_effect_lime;
            case "yellow":
                return R.drawable.button_effect_yellow;
            case "amber":
                return R.drawable.button_effect_amber;
            case "orange":
                return R.drawable.button_effect_orange;
            case "deeporange":
                return R.drawable.button_effect_deeporange;
            case "brown":
                return R.drawable.button_effect_brown;
            case "darkgrey":
                return R.drawable.button_effect_darkgrey;
            case "grey":
                return R.drawable.button_effect_grey;
            case "bluegrey":
                return R.drawable.button_effect_bluegrey;
            default:
                return R.drawable.button_effect_blackwhite;
        }
    }

    /**
     * Picks the rounded button drawable, with the same names and fallback as getTheme.
     */
    public int getButtonTheme() {
        switch (getThisString("themecolor", new _Config().getDefaultColor())) {
            case "red":
                return R.drawable.button_radius_red;
            case "pink":
                return R.drawable.button_radius_pink;
            case "purple":
                return R.drawable.button_radius_purple;
            case "deeppurple":
                return R.drawable.button_radius_deeppurple;
            case "indigo":
                return R.drawable.button_radius_indigo;
            case "blue":
                return R.drawable.button_radius_blue;
            case "lightblue":
                return R.drawable.button_radius_lightblue;
            case "cyan":
                return R.drawable.button_radius_cyan;
            case "teal":
                return R.drawable.button_radius_teal;
            case "green":
                return R.drawable.button_radius_green;
            case "lightgreen":
                return R.drawable.button_radius_lightgreen;
            case "lime":
                return R.drawable.button_radius_lime;
            case "yellow":
                return R.drawable.button_radius_yellow;
            case "amber":
                return R.drawable.button_radius_amber;
            case "orange":
                return R.drawable.button_radius_orange;
            case "deeporange":
                return R.drawable.button_radius_deeporange;
            case "brown":
                return R.drawable.button_radius_brown;
            case "darkgrey":
                return R.drawable.button_radius_darkgrey;
            case "grey":
                return R.drawable.button_radius_grey;
            case "bluegrey":
                return R.drawable.button_radius_bluegrey;
            default:
                return R.drawable.button_radius_blackwhite;
        }
    }
}
