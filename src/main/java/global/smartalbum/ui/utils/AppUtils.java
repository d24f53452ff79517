/*
 * Holds process-wide static state shared across screens, such as lists, indexes, paths and flags.
 * It also offers stateless helpers for screen size, dp conversion, copying a bundled binary into
 * app storage and checking connectivity. The static fields live as long as the process, so a
 * screen that changes them affects every other reader.
 */
package global.smartalbum.ui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import cards.Card;
import entries.Entry;

import global.smartalbum.com.images.editpack.EditItem;

import model.Album;
import model.Status;

import ui.ListEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AppUtils {

    public static boolean isEnabled = true;
    public static int counter = 0;
    public static ArrayList<global.smartalbum.com.images.editpack.EditItem> imageConfigList = new ArrayList<EditItem>();
    public static int filterIndex = -1;
    public static String themePath = null;
    public static boolean isReady = false;
    public static String cachePath = null;
    public static String cacheDir = null;
    public static int index = 0;
    public static int fileIndex = 0;
    public static String currentFile = null;
    public static String currentUrl = null;
    public static ArrayList<ListEntry> linkList = new ArrayList<>();
    public static ArrayList<Album> itemList = new ArrayList<>();
    public static ArrayList<Status> shownItems = new ArrayList<>();
    public static ArrayList<Integer> startPositions = new ArrayList<>();
    public static ArrayList<Entry> entryList = new ArrayList<>();
    public static ArrayList<Card> cardList = new ArrayList<>();
    public static ArrayList<Object> objectList = new ArrayList<>();
    public static ArrayList<String> stringList = new ArrayList<>();

    /**
     * Sizes are read from system resources without an activity context and are in pixels for the
     * current orientation.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Multiplies by density and truncates the result: 10 dp at density 2.625 gives 26.25, which
     * returns 26.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density));
        return px;
    }

    public static void logError(IOException e) {
        e.printStackTrace();
    }

    /**
     * Copies the given stream only on the first loop pass, into the app's data directory under the
     * name at fileNameList[fileIndex]. Every later name only prints a message. Afterwards it runs
     * chmod 755 on the libavcodec file in that directory, waits for the process and then destroys
     * it. With an empty list nothing is copied, but chmod still runs.
     */
    public static void extractLibrary(String[] fileNameList, InputStream inputStream, Context context) {

        for (int i = 0; i < fileNameList.length; i++) {
            try {
                if (i == 0) {

                    FileCopier copier = new FileCopier(inputStream, "/data/data/" + context.getPackageName() + "/" + fileNameList[fileIndex]);
                    copier.copyToFile();
                } else {
                    System.out.println("couldn't attach file");
                }

            } catch (IOException e) {
                logError(e);
            }
        }

        try {
            String[] args = {"/system/bin/chmod", "755", "/data/data/" + context.getPackageName() + "/libavcodec"};
            Process process = new ProcessBuilder(args).start();

            try {
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            process.destroy();
        } catch (IOException e) {
            logError(e);
        }
    }

    /**
     * Returns true when the mobile or Wi-Fi network is connected or still connecting. A missing
     * service, missing network info or any exception gives false.
     */
    public static boolean isOnline(Context context) {

        try {
            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (mobile != null && mobile.isConnectedOrConnecting())
                    return true;
                else if (wifi != null && wifi.isConnectedOrConnecting())
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
