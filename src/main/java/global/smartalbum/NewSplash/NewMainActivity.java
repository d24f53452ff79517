/*
 * Splash and home screen of the album app. On create it shows an interstitial through AdManager,
 * asks for storage permission, clears leftover images and temp folders, and hands asset copying
 * (music, themes, a native library) to AssetCopyTask on a background thread. It also fills a
 * horizontal grid with promoted apps. AppListLoader fetches that list as JSON, splits it into the
 * first ten items and the rest, and caches both halves in default SharedPreferences; when offline,
 * the cached first half is shown instead. NetworkChangeReceiver lives from onCreate to onDestroy
 * and calls scheduleAppListLoad, which retries the fetch 4 seconds after connectivity returns.
 * onResume resets the static state in AppUtils and the stored counters.
 */
package global.smartalbum.NewSplash;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialripple.MaterialRippleLayout;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import logging.ErrorLogger;

import global.smartalbum.R;
import global.smartalbum.ui.activity.AlbumListActivity;
import global.smartalbum.ui.imagealbumselection.MainActivity;
import global.smartalbum.ui.utils.AppUtils;
import global.smartalbum.ui.utils.ImageWidthHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMainActivity extends Activity implements InterstitialAdListener {

    /**
     * Set to this activity in onCreate; being static, it keeps the activity reachable after it is
     * destroyed.
     */
    static Context appContext;
    /**
     * Replaced with new empty lists on every onCreate.
     */
    public static ArrayList<HashMap<String, String>> itemMaps, pendingMaps, cachedMaps;
    BroadcastReceiver networkReceiver;
    LinearLayout nativeAdContainer, splashLayout, startLayout;
    private String storageRoot;
    private TwoWayGridView gridView;
    MaterialRippleLayout startButton;
    private MaterialRippleLayout myAlbumButton;
    private InterstitialAd interstitialAd;
    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    ImageLoader imageLoader;
    private SplashAdapter firstAdapter, secondAdapter;
    private AppListLoader appListLoader;
    /**
     * Static, so a recreated activity finds the list already filled and only rebinds adapters. It
     * holds the feed items at indexes 0 to 9, and the grid click handler looks up tapped positions
     * in it. secondPageApps holds items from index 10 onward.
     */
    public static ArrayList<AppInfo> firstPageApps  = new ArrayList<>();
    public static ArrayList<AppInfo> secondPageApps = new ArrayList<>();
    /**
     * JSON keys: the feed object holds an array under jsonArrayKey, and each item must carry all
     * four string keys or parsing stops at that item.
     */
    static String jsonArrayKey = "data";
    static String appNameKey = "app_name";
    static String appLinkKey = "app_link";
    static String appIconKey = "app_icon";
    static String accountLinkKey = "account_link";
    JSONArray jsonItems = null;
    /**
     * Preferences key for the second-page list; appListMainKey below keys the first page.
     */
    public static String appGridBackKey = "appgridback";
    int appCount = 0, pageCount = 0;
    /**
     * Feed address, taken from the system property smartalbum.feed when it is set, otherwise the
     * built-in default.
     */
    String appListUrl = System.getProperty("smartalbum.feed", "http://www.appfeed.example/json_data/apps.php");
    String appListMainKey = "applistmain";
    /**
     * appListLoaded turns true once a fetch returns a non-null object and blocks the delayed
     * reload in scheduleAppListLoad; the receiver resets it to false.
     */
    boolean networkAvailable  = false, appListLoaded = false;
    String storagePermissionMessage = "Storage Permission required for this app";

    /**
     * Receives Wi-Fi state and connectivity broadcasts. When Wi-Fi or mobile is available and the
     * active network is connected or connecting, it schedules a reload.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        /**
         * Only the first broadcast after registration sets networkAvailable; later ones skip this
         * block.
         */
        boolean firstReceive = true;
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d("Network Available ", "Flag No 11");
            if(firstReceive){
                firstReceive = false;
                networkAvailable= true;
                Log.d("Network Available ", "Flag No 22");
            }

            // Two checks must pass: a per-type availability check, then isOnline for the active
            // network.
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetworkInfo =connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if((wifiNetworkInfo != null && wifiNetworkInfo.isAvailable()) || (mobileNetworkInfo != null && mobileNetworkInfo.isAvailable())) {
                Log.d("Network Available ", "Flag No 1");
                if(isOnline(context)) {
                    Log.d("Network Available ", "Flag No 2");
                    scheduleAppListLoad(context);
                    // The flags are cleared right after scheduling, so the runnable that fires 4
                    // seconds later sees appListLoaded as false unless a loader has set it in
                    // between.
                    networkAvailable = false;
                    appListLoaded = false;
                }
           }
        }
    }

    /**
     * Returns true only when the music folder already exists with exactly two entries. A new
     * folder gets .nomedia and returns false, so copyMusicAssets copies. Example: .nomedia plus
     * one track gives 2 and copying is skipped; .nomedia alone gives 1 and copying runs again.
     */
    private boolean ensureMusicFolder() {
        // Lazily builds the app folder path on external storage when onResume hasn't set it yet.
        if (storageRoot == null)
            storageRoot = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        boolean exists = true;
        File dirPath = new File(storageRoot + "/music");
        if (!dirPath.exists()) {
            dirPath.mkdirs();
            exists = false;
            File ff = new File(dirPath, ".nomedia");
            try {
                ff.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (dirPath.list().length == 2)
                exists = true;
            else
                exists = false;
        }
        return exists;
    }

    /**
     * Unlike the music check, any entry counts. A folder holding only .nomedia returns true, so
     * theme copying happens only on the run that creates the folder.
     */
    private boolean ensureThemesFolder() {
        if (storageRoot == null)
            storageRoot = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        boolean exists = true;
        File dirPath = new File(storageRoot + "/Themes");
        if (!dirPath.exists()) {
            dirPath.mkdirs();
            exists = false;
            File ff = new File(dirPath, ".nomedia");
            try {
                ff.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (dirPath.list().length > 0)
                exists = true;
            else
                exists = false;
        }
        return exists;
    }

    /**
     * Copies assets/music/<fileName> to destPath in 1 KB chunks, but only when no file of that
     * name exists there. Existing files are never overwritten, so repeated calls fill only gaps.
     * Both streams close through try-with-resources.
     */
    private void copyMusicFile(String fileName, String destPath) {
        try (InputStream in = getAssets().open("music/" + fileName)) {
            File album = new File(destPath + "/" + fileName);
            if (!album.exists()) {
                try (OutputStream out = new FileOutputStream(destPath + "/" + fileName)) {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, which ends the loop; a 0-byte read also
                    // ends it.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hashes each signing certificate with MD5 and Base64-encodes the digest. The loop overwrites
     * hash, so only the last certificate's value is returned. onCreate stores the result in
     * ErrorLogger.signatureHash. If the package lookup fails, the result stays empty.
     */
    private String getSignatureHash() {
        String hash = "";
        try {
            Signature[] sigs = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for (Signature sig : sigs) {
                try {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update(sig.toByteArray());
                    // Flag 0 is Base64.DEFAULT, which ends the output with a newline; the trim
                    // below removes it.
                    hash = new String(Base64.encode(md.digest(), 0));
                } catch (Exception e) {
                }
            }
            hash = hash.trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Same copy as copyMusicFile, reading from assets/themes and skipping files already present.
     */
    private void copyThemeFile(String fileName, String destPath) {
        try (InputStream in = getAssets().open("themes/" + fileName)) {
            File album = new File(destPath + "/" + fileName);
            if (!album.exists()) {
                try (OutputStream out = new FileOutputStream(destPath + "/" + fileName)) {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decided once, in onCreate: when connected, a smart banner with AdManager's unit id is added
     * to the adView container and requested; otherwise the container is hidden and nothing retries
     * later.
     */
    private void loadBannerAd(){
        if (isNetworkConnected()) {
            com.google.android.gms.ads.AdView mAdView = new com.google.android.gms.ads.AdView(this);
            mAdView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
            mAdView.setAdUnitId(AdManager.bannerUnitId);
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.adView);
            layout.addView(mAdView);
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.adView);
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after startButton, myAlbumButton and gridView are found, as onCreate orders it.
     * Each button opens its screen first and then shows AdManager's interstitial only if it has
     * already loaded.
     */
    private void setupClickListeners(){
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Clears the /temp folder before starting a new album.
                deleteTempFolder();
                int[] startingLocation = new int[2];
                startButton.getLocationOnScreen(startingLocation);
                // The reveal origin is the button's horizontal center at its top edge. Example:
                // left at 100 and width 200 give x = 200.
                startingLocation[0] += startButton.getWidth() / 2;
                AlbumListActivity.start(startingLocation, NewMainActivity.this, 0);
                if (AdManager.interstitialAd.isLoaded()) {
                    AdManager.interstitialAd.show();
                }
            }
        });
        myAlbumButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int[] startingLocation = new int[2];
                myAlbumButton.getLocationOnScreen(startingLocation);
                startingLocation[0] += myAlbumButton.getWidth() / 2;
                openMainActivity(startingLocation, NewMainActivity.this, 0);
                if (AdManager.interstitialAd.isLoaded()) {
                    AdManager.interstitialAd.show();
                }
            }
        });
        // Grid positions index firstPageApps, matching firstAdapter. Offline, a toast is shown
        // instead; any failure to look up or launch the link is swallowed and the tap does
        // nothing.
        gridView.setOnItemClickListener(new AdapterView2.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView2<?> adapterView2, View view, int position, long id) {
                if (isOnline(NewMainActivity.this)){
                    try{
                        String url = firstPageApps.get(position).getLink();
                        Uri uri = Uri.parse(url);
                        Intent packetIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(packetIntent);
                    } catch (Exception e){}
                } else {
                    Toast.makeText(NewMainActivity.this, "Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Deletes .jpg and .png files directly in the app folder. Subfolders are not entered.
     */
    private void deleteCachedImages(){
        File imageFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name));
        if (imageFolder.exists()) {
            File[] files = imageFolder.listFiles();
            if (files != null) {
                for (File mFile : files) {
                    if (mFile.getName().endsWith(".jpg") || mFile.getName().endsWith(".png")) {
                        mFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Copies only when ensureMusicFolder reports the folder new or incomplete. Runs on
     * AssetCopyTask's background thread.
     */
    private void copyMusicAssets() {
        if (!ensureMusicFolder()) {
            if (storageRoot == null)
                storageRoot = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
            String dirPath = storageRoot + "/music";
            String[] files = null;
            try {
                files = getAssets().list("music");
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (String filename : files) {
                copyMusicFile(filename, dirPath);
            }
        }
    }

    private void copyThemeAssets() {
        if (!ensureThemesFolder()) {
            if (storageRoot == null)
                storageRoot = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
            String dirPath = storageRoot + "/Themes";
            // Recreates .nomedia if it is missing, so the media scanner keeps skipping the theme
            // files.
            File nomedia = new File(new File(dirPath), ".nomedia");
            try {
                if (!nomedia.exists())
                    nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String[] files = null;
            try {
                files = getAssets().list("themes");
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (String filename : files) {
                copyThemeFile(filename, dirPath);
            }
        }
    }

    /**
     * Configures the global ImageLoader singleton: disk cache files named by MD5 of the URL,
     * memory and disk caching, RGB_565 bitmaps at 2 bytes per pixel, and a 400 ms fade-in.
     * onCreate calls it before any grid adapter is set.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(400)).build())
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * An extra createmore of 1 in the starting intent goes straight to the album list; a missing
     * extra defaults to 0 and changes nothing.
     */
    private void handleCreateMoreIntent() {
        if (getIntent() != null) {
            int createmore = getIntent().getIntExtra("createmore", 0);
            if (createmore == 1) {
                openAlbumList();
            }
        }
    }

    /**
     * Removes the QyzxcTmp subfolder of the app folder, with its contents, through
     * MainActivity.deleteRecursive.
     */
    private void clearTempDirectory() {
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp");
        MainActivity.deleteRecursive(file);
    }

    /**
     * Creates the app folder when it is missing and returns, since a new folder has nothing to
     * delete. Otherwise it deletes top-level .jpg files.
     */
    private void deleteJpgFiles() {
        if (storageRoot == null)
            storageRoot = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);

        File fileStoragePath = new File(storageRoot);

        if (!fileStoragePath.exists()) {
            fileStoragePath.mkdirs();
            return;
        } else if (fileStoragePath.exists()) {
            File[] files = fileStoragePath.listFiles();
            if (files != null) {
                for (File mFile : files) {
                    if (mFile.getName().endsWith(".jpg")) {
                        mFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Deletes the direct children of /temp at the storage root, then the folder itself.
     * File.delete fails on a non-empty subfolder, and then /temp also remains.
     */
    private void deleteTempFolder() {
        String tempPath = Environment.getExternalStorageDirectory() + "/temp";
        File file = new File(tempPath);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File mFile : files) {
                    mFile.delete();
                }
            }
            file.delete();
        }
    }

    /**
     * Request code 1 and the read-then-write order are what onRequestPermissionsResult relies on:
     * grantResults[0] is read and grantResults[1] is write.
     */
    private void requestStoragePermissions(){
        ActivityCompat.requestPermissions(NewMainActivity.this,
                new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The only effect is a toast; the screen does not wait for the answer, and onCreate
        // carries on at once.
        switch (requestCode) {
            case 1:{
                if (grantResults.length > 0) {
                    boolean readStorage = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeStorage = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (readStorage && writeStorage) {
                        Toast.makeText(this, "Permission Granted", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
    }

    /**
     * Back does not finish this activity; it opens Exit with CLEAR_TOP instead.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, Exit.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Uses the bottom-right screen corner as the reveal origin, since no button was tapped.
     */
    void openAlbumList() {
        int[] startingLocation = new int[2];
        startingLocation[0] = AppUtils.getScreenWidth();
        startingLocation[1] = AppUtils.getScreenHeight();
        AlbumListActivity.start(startingLocation, this, 0);
    }

    /**
     * Static so other screens can call it. MainActivity receives the reveal origin under
     * reveal_start_location and the index under instaidx.
     */
    public static void openMainActivity(int[] startingLocation, Activity startingActivity, int instaIndex) {
        Intent intent = new Intent(startingActivity, MainActivity.class);
        intent.putExtra("reveal_start_location", startingLocation);
        intent.putExtra("instaidx", instaIndex);
        startingActivity.startActivity(intent);
    }

    /**
     * Builds adapters over the static lists. Only the first-page adapter is attached to the grid.
     */
    void setupGridAdapters(Context context){

        firstAdapter  = new SplashAdapter(context, firstPageApps);
        secondAdapter = new SplashAdapter(context, secondPageApps);
        // Setting Adapter
        gridView.setAdapter(firstAdapter);

    }

    /**
     * Serializes the list with Gson under keyName. commit writes synchronously, and here it runs
     * on the main thread from onPostExecute.
     */
    void saveAppList(Context context, ArrayList<AppInfo> aList, String keyName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(aList);
        editor.putString(keyName, json);
        editor.commit();
    }

    /**
     * Returns null when nothing has been saved under keyName, because Gson turns a null string
     * into null; onCreate checks for that before using the cache.
     */
    public static ArrayList<AppInfo> loadSavedAppList(Context context, String keyName) {
        ArrayList<AppInfo> aList;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = prefs.getString(keyName, null);
        aList = gson.fromJson(json, new TypeToken<ArrayList<AppInfo>>() {}.getType());
        return aList;
    }

    /**
     * Same test as isOnline, but uses this activity instead of a given context.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return ni.isConnectedOrConnecting();
    }

    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public void setupPrivacyLink(){
        TextView tv = (TextView) findViewById(R.id.text);
        // The underline flag is OR-ed in, so the text keeps its existing paint flags.
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 if (isNetworkConnected()) {
                    Uri uri = Uri.parse("https://policies.example/privacy-policy");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                } else {
                    // Offline, a toast is shown and no browser is started.
                    com.sdsmdg.tastytoast.TastyToast.makeText(getApplicationContext(),"No internet Connection Available...", 0, 6);
                }

            }
        });
    }

    /**
     * Offline path: the grid shows the first-page list cached by saveAppList under appListMainKey.
     */
    void setupCachedGridAdapter(Context context) {

        SplashAdapter defaultAdapter = new global.smartalbum.NewSplash.SplashAdapter(context, loadSavedAppList(this, appListMainKey));
        new global.smartalbum.NewSplash.SplashAdapter(context, loadSavedAppList(this, appGridBackKey));
        gridView.setAdapter(defaultAdapter);
    }

    /**
     * Raw AsyncTask. doInBackground fetches the JSON off the main thread; onPostExecute parses it
     * and binds adapters on the main thread. onPreExecute empties both static lists first, so they
     * stay empty until the response arrives.
     */
    private class AppListLoader extends AsyncTask{

        String url;
        Context context;
        JSONArray items = new JSONArray();

        AppListLoader(String url, Context context){
            this.url = url;
            this.context = context;
        }

        /**
         * Uses the url given to the constructor; the varargs are ignored.
         */
        protected JSONObject fetchAppListJson(String... args){
            global.smartalbum.NewSplash.JsonFetcher jsonFetcher = new global.smartalbum.NewSplash.JsonFetcher();
            JSONObject json = jsonFetcher.getJsonFromUrl(url);
            return json;
        }

        /**
         * Items 0 to 9 go to the first page and the rest to the second. After each add, the list
         * is shuffled and saved, so the saved copy ends up with the whole page in shuffled order.
         * Example: 15 items give 10 and 5. appListLoaded turns true for any non-null object, even
         * if parsing then throws. Adapters are rebuilt even when json is null, leaving the grid
         * empty.
         */
        protected void parseAppList(JSONObject json){
             if (json != null) {
                appListLoaded = true;

                 try {
                     items = json.getJSONArray(jsonArrayKey);
                     for(int i=0; i < items.length(); i++){
                         AppInfo appInfo = new AppInfo();
                         JSONObject jsn = items.getJSONObject(i);
                         String name = jsn.getString(appNameKey);
                         String link = jsn.getString(appLinkKey);
                         String subtitle = jsn.getString(accountLinkKey);
                         String thmbUrl = jsn.getString(appIconKey);
                         appInfo.setName(name);
                         appInfo.setLink(link);
                         appInfo.setSubtitle(subtitle);
                         appInfo.setIconUrl(thmbUrl);
                         if(i < 10) {
                             firstPageApps.add(appInfo);
                             Collections.shuffle(firstPageApps);
                             saveAppList(context, firstPageApps, appListMainKey);
                         }else if(i > 9){
                             secondPageApps.add(appInfo);
                             Collections.shuffle(secondPageApps);
                             saveAppList(context, secondPageApps, appGridBackKey);
                         }
                     }
                 } catch (JSONException e) {
                     e.printStackTrace();
                 }

            }
            setupGridAdapters(context);

        }

        /**
         * execute(new String[0]) passes the String[] itself as the params array, so this cast
         * succeeds.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            return fetchAppListJson((String[])args);
        }

        @Override
        protected void onPostExecute(Object json){
            parseAppList((JSONObject)json);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            firstPageApps.clear();
            secondPageApps.clear();
        }
    }

    public boolean hasStoragePermissions() {
        int permissionA = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionB = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionA == PackageManager.PERMISSION_GRANTED
                && permissionB == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Posts to a Handler on the calling thread, the main thread when called from the receiver.
     * After 4000 ms it fetches only if nothing has loaded, the device is online, and no loader is
     * pending or running. If the lists are already filled, it only rebinds adapters. Any exception
     * is swallowed.
     */
    public void scheduleAppListLoad(final Context context){

        System.out.println("DD-okok");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!appListLoaded && isOnline(context) && (appListLoader == null || appListLoader.getStatus() == AsyncTask.Status.FINISHED)){
                    try {
                         if (firstPageApps.size() == 0) {
                             (appListLoader = new AppListLoader(appListUrl, context)).execute(new String[0]);
                         } else{
                             setupGridAdapters(context);
                         }
                    } catch(Exception e){

                    }
                }
            }
        }, 4000);

    }

    /**
     * Runs the music and theme copies and extracts the libavcodec asset through
     * AppUtils.extractLibrary, all off the main thread. The result is always null.
     */
    private class AssetCopyTask extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            copyMusicAssets();
            copyThemeAssets();
            try {
                AppUtils.extractLibrary(new String[]{"libavcodec"}, getAssets().open("libavcodec"), NewMainActivity.this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onCopyFinished(Boolean success) {
            super.onPostExecute(success);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onCopyFinished(result);
        }
    }

    /**
     * setContentView must come first because everything below looks views up in that layout. The
     * interstitial is requested before anything else.
     */
    @Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main12);
        AdManager.showInterstitial(this, AdManager.interstitialUnitId);

        splashLayout = (LinearLayout) findViewById(R.id.splace);
        gridView = (TwoWayGridView) findViewById(R.id.gridview);
        nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container1);

        if (!hasStoragePermissions()) {
            requestStoragePermissions();
        }

        setupPrivacyLink();

        try {
            ErrorLogger.signatureHash = getSignatureHash();
            appContext = this;

             // The square width is computed from the action bar height only while the stored width
             // is still 0; a missing attribute yields -1.
             if (global.smartalbum.ui.utils.PreferenceManager.getSquareWidth() == 0) {

                int[] attrs = new int[]{android.R.attr.actionBarSize};
                TypedArray ta = obtainStyledAttributes(attrs);
                int toolBarSize = ta.getDimensionPixelSize(0, -1);
                ta.recycle();
                 ImageWidthHelper.applySquareWidth(toolBarSize);
             }
            initImageLoader();
            handleCreateMoreIntent();
            // run() is called directly, so the deletions happen synchronously on the main thread;
            // only the asset copy goes to a background thread.
            Runnable timer = new Runnable(){

                public void run() {
                    deleteJpgFiles();
                    deleteCachedImages();
                    clearTempDirectory();
                    deleteTempFolder();
                    new AssetCopyTask().execute();
                }
            };
            timer.run();
        } catch (Exception e){
            ErrorLogger.logException(e);
            Toast.makeText(this, "" + e.toString(), Toast.LENGTH_SHORT).show();
        }
        networkAvailable = true;
        loadBannerAd();
        itemMaps = new ArrayList<> ();
        pendingMaps = new ArrayList<>();
        cachedMaps = new ArrayList<>();
        startLayout = (LinearLayout) findViewById(R.id.startlv);
        startButton = (MaterialRippleLayout) findViewById(R.id.start);
        myAlbumButton = (MaterialRippleLayout) findViewById(R.id.myalbum);

        // Lists surviving from an earlier instance are reused without a fetch. Otherwise the list
        // is fetched when online, or the cached copy is shown when one exists.
        if(firstPageApps.size() == 0){

            if (isNetworkConnected()) {
                (appListLoader = new AppListLoader(appListUrl, this)).execute(new String[0]);
            } else {
                appListLoaded = false;
                if(loadSavedAppList(this, appListMainKey) != null){
                    System.out.println("DD-"+loadSavedAppList(this, appListMainKey));
                    setupCachedGridAdapter(this);
                }
            }

        }else{
            setupGridAdapters(this);
        }

        // Registered here and unregistered in onDestroy; the pair must stay balanced.
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registers the network change receiver and its intent filters
       registerReceiver(networkReceiver, intentFilter);

        setupClickListeners();

        // The app-indexing client is built here and connected in onStart.
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Every time this screen returns to the front, storageRoot is recomputed, the static lists in
     * AppUtils are emptied, and the stored counter and crop and index values go back to 0 with
     * music switched off.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            storageRoot = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
            AppUtils.counter = 0;
            if (AppUtils.itemList.size() > 0)
                AppUtils.itemList.clear();

            if (AppUtils.shownItems.size() > 0)
                AppUtils.shownItems.clear();

            if (AppUtils.imageConfigList.size() > 0)
                AppUtils.imageConfigList.clear();

            if (AppUtils.entryList.size() > 0)
                AppUtils.entryList.clear();

            if (AppUtils.linkList.size() > 0)
                AppUtils.linkList.clear();

            if (AppUtils.cardList.size() > 0)
                AppUtils.cardList.clear();

            if (AppUtils.stringList.size() > 0)
                AppUtils.stringList.clear();

            if (AppUtils.objectList.size() > 0)
                AppUtils.objectList.clear();
            global.smartalbum.ui.utils.PreferenceManager.setCounter(0);
            global.smartalbum.ui.utils.PreferenceManager.setCropIndex(0);
            global.smartalbum.ui.utils.PreferenceManager.setIndexId(0);
            global.smartalbum.ui.utils.PreferenceManager.setMusicEnabled(false);
        } catch (Exception e){
            ErrorLogger.logException(e);
            Toast.makeText(this, "" + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError adError) {

    }

    /**
     * Shows the interstitial as soon as it loads; errors while showing are ignored.
     */
    @Override
    public void onAdLoaded(Ad ad) {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            try {
                interstitialAd.show();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    /**
     * Destroys the ad if one exists, and unregisters the receiver that onCreate registered.
     */
    @Override
    protected void onDestroy() {
        if (interstitialAd != null)
            interstitialAd.destroy();
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    /**
     * Connects the client first, then starts the view action; onStop ends it before disconnecting.
     */
    @Override
    public void onStart() {
        super.onStart();
        apiClient.connect();
        AppIndex.AppIndexApi.start(apiClient, buildAppIndexAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(apiClient, buildAppIndexAction());
        apiClient.disconnect();
    }

    /**
     * Builds the action fresh on each call; onStart and onStop must describe the same page. It is
     * a view action on a Thing named Main Page, marked completed.
     */
    public Action buildAppIndexAction() {
        Thing object = new Thing.Builder()
                .setName("Main Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder("http://schema.org/ViewAction")
                .setObject(object)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();
    }
}
