/*
 * Serves as the Application class, which opens one private shared preferences file at startup and
 * keeps it, with its editor, in static fields. The static getters and setters then read and write
 * named keys from anywhere in the app. Every accessor depends on onCreate having run
 * initPreferences first, since both fields start null. Each setter commits synchronously, so the
 * value is written when the call returns.
 */
package global.smartalbum.ui.utils;

import android.app.Application;
import android.content.SharedPreferences;
import android.widget.Toast;

import logging.ErrorLogger;

public class PreferenceManager extends Application{
    static SharedPreferences preferences;
    /**
     * One editor is shared by all setters; each does a put followed by a commit.
     */
    static SharedPreferences.Editor editor;

    public static int getCounter()
    {
        return preferences.getInt("counter",0);
    }

    public static void setCounter(int counter)
    {
        editor.putInt("counter",counter);
        editor.commit();
    }


    public static Boolean isMusicEnabled()
    {
        return preferences.getBoolean("ismusic",false);
    }

    public static void setMusicEnabled(Boolean isMusic)
    {
        editor.putBoolean("ismusic",isMusic);
        editor.commit();
    }

    /**
     * Returns "square" when no mode has been stored.
     */
    public static String getImageMode()
    {
        return preferences.getString("imgmode","square");
    }



    public static int getIndexId()
    {
        return preferences.getInt("indexid",0);
    }

    public static int getShowcase()
    {
        return preferences.getInt("showcase",0);
    }

    public static void setCropIndex(int index) {
        editor.putInt("cropindex",index);
        editor.commit();

    }

    public static int getRateCounter() {
        return preferences.getInt("ratecounter",0);
    }

    public static void setIndexId(int indexId) {
        editor.putInt("indexid",indexId);
        editor.commit();
    }

    public static void setShowcase(int i)
    {
        editor.putInt("showcase",i);
        editor.commit();
    }

    public static void setRateCounter(int counter)
    {
        editor.putInt("ratecounter",counter);
        editor.commit();
    }
    /**
     * A value of 0 means no width has been computed yet; MainActivity uses this to decide whether
     * to call ImageWidthHelper.
     */
    public static int getSquareWidth()
    {
        return preferences.getInt("squarewidth",0);
    }

    public static void setSquareWidth(int i)
    {
        editor.putInt("squarewidth",i);
        editor.commit();
    }
    public static int getPortraitWidth()
    {
        return preferences.getInt("portraitwidth",0);
    }

    public static int getPortraitHeight()
    {
        return preferences.getInt("portraitheigth",0);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // A failure here is logged and shown as a long toast rather than ending startup, which
        // leaves the static fields null.
        try
        {
            initPreferences();
        }
        catch (Exception e) {
            ErrorLogger.logException(e);
            Toast.makeText(this,""+e.toString(),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private void initPreferences() {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = getSharedPreferences("birthdaymaker",MODE_PRIVATE);
        editor = preferences.edit();
        editor.commit();

    }

}
