/*
 * Fetches an ad from a remote service on a single worker thread and builds a full-screen ad view
 * from it, with a close button on top. getView starts a fresh layout, and downloadAdPic gathers
 * device data and requests either an ad list (on Wi-Fi) or a single ad (on other networks). Each
 * download posts a message code to the main-thread handler, which queues the next step. The list
 * path runs 1 → 2 → 4, the single-ad path runs 0 → 3 → 4, and any failure posts 404. init must
 * supply a key before loadAd or show do anything, while start skips that check.
 */
package com.valrora.ad.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valrora.ad.activity.ValroraAdActivity;
import com.valrora.ad.service.GameDownloadService;
import com.valrora.ad.service.SmallGameDownloadService;
import com.valrora.ad.util.DownloadUtil;
import com.valrora.ad.util.SharedpreferenceUtil;
import com.valrora.ad.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValroraAdSdk {

    /**
     * Invoked on the main thread only after the close button has been added in message 4; it is
     * set only through loadAd, so the start path never calls it.
     */
    public interface Callback {
        public void onSucceed();
    }

    public static ValroraAdSdk instance;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static ValroraAdSdk getInstance() {
        if (instance == null) {
            instance = new ValroraAdSdk();
        }
        return instance;
    }

    /**
     * Set by init. Its non-null value is what isInit tests, and downloadAdPic sends it as the from
     * parameter of every request.
     */
    private String key;

    private Context context;
    private String macStr;
    private String fromStr;

    // Single worker thread for all downloads
    ExecutorService executor = Executors.newFixedThreadPool(1);

    private String adShowUrl;
    private String adClickUrl;

    private String screenWidth;
    private String screenHeight;
    private String isWifi;

    private String appName;

    private Bitmap bitmapForAdImage;

    private Bitmap bitmapForDefaultCancle;

    private Activity activity;

    private RelativeLayout rl;

    /**
     * Rows parsed from the ad list, one map per ad with ID, IMG and LINK as strings; index points
     * into it.
     */
    List<HashMap<String, String>> listForJson;

    /**
     * Single-ad result. ID is stored as an Integer here, so it is read back through toString. A
     * parse failure leaves this null.
     */
    HashMap<String, Object> mapForJson;

    private SharedpreferenceUtil su;

    /**
     * Display density from the third slot of Util.getWidthAndHeigth, used to scale the close
     * button from dp-like units to pixels.
     */
    private float density;

    private Class gameClass;

    /**
     * Position in listForJson of the ad being shown. The view and click statistics URLs read it
     * later, so it must stay unchanged while that ad is on screen.
     */
    private int index;

    private Callback callback;

    /**
     * Starts the same loading chain as loadAd but without the isInit check or a callback. It also
     * keeps the activity that click handlers later finish and use to start services.
     */
    public void start(Activity activity, Class gameClass) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.gameClass = gameClass;
        su = new SharedpreferenceUtil(activity, "valrora");
        // Stores a default link before any ad is chosen; message 1 or 0 replaces it with the
        // chosen ad's LINK.
        su.setUrl("http://www.gamesite.example/d?id=4275&package=sh.lilith.dgame.lemonfat&version=3.0.1&gamename=dota");

        getView();
    }

    /**
     * The key is stored as-is. A later null call turns isInit back to false.
     */
    public void init(String key) {
        this.key = key;
    }

    public boolean isInit(){
        return key != null;
    }

    /**
     * Does nothing until init has set a key. The application context is kept so that the views and
     * services do not hold this caller's context.
     */
    public void loadAd(Context context, Callback callback) {
        if (isInit()) {
            this.context = context.getApplicationContext();
            this.callback = callback;
            su = new SharedpreferenceUtil(context, "valrora");
            su.setUrl("http://www.gamesite.example/d?id=4275&package=sh.lilith.dgame.lemonfat&version=3.0.1&gamename=dota");
            getView();
        }
    }

    /**
     * Queues the view-statistics request (code 6) and opens ValroraAdActivity. adShowUrl is only
     * set once an ad image has arrived (message 2 or 3).
     */
    public void show() {
        if (isInit()){
            getData(adShowUrl, 6);
            // FLAG_ACTIVITY_NEW_TASK is required because context here is the application context,
            // not an activity.
            context.startActivity(new Intent(context, ValroraAdActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Returns the layout even if the ad is still loading; children are added to it later as
     * handler messages arrive. It also replaces the activity that click handlers finish.
     */
    public View getContentView(Activity activity){
        this.activity = activity;
        return rl;
    }

    /**
     * Each call creates a new empty layout, so a view handed out earlier by getContentView stops
     * receiving the ad images.
     */
    private void getView() {
        rl = new RelativeLayout(context);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(rllp);
        downloadAdPic();
    }

    // Collects device parameters and requests the ad list (Wi-Fi) or a single ad (mobile)
    private void downloadAdPic() {
        // Without a network nothing is requested, so rl stays empty and the callback is never
        // called.
        if (!Util.isNetworking(context)) {
            Log.d("TAG", "" + Util.isNetworking(context));
        } else {
            macStr = Util.getMacAddress(context);
            fromStr = key;
            // The returned array holds width, height and density in slots 0, 1 and 2. Width and
            // height are truncated to whole numbers before being sent.
            float[] wandh = Util.getWidthAndHeigth(context);
            density = wandh[2];
            screenWidth = "" + (int) wandh[0];
            screenHeight = "" + (int) wandh[1];
            appName = Util.getApplicationName(context);

            // Wi-Fi asks for the whole list (handled as code 1) and lets the SDK pick an ad. Other
            // networks ask for one ad (code 0) and add wifi=false to the request.
            if (Util.isWifi(context)) {
                isWifi = "true";
                Log.d("TAG", "" + Util.isNetworking(context));
                String adListUrl = "http://sdk.api.adnet.example/ads/do.ashx?type=getall&format=json&"
                        + "mac=" + macStr + "&from=" + fromStr
                        + "&screenwidth=" + screenWidth + "&screenheight="
                        + screenHeight + "&appname=" + appName;
                Log.d("TAG", adListUrl);
                getData(adListUrl, 1);
            } else {
                isWifi = "false";
                String adOneUrl = "http://sdk.api.adnet.example/ads/do?type=get&format=json&" + "mac="
                        + macStr + "&from=" + fromStr + "&screenwidth="
                        + screenWidth + "&screenheight=" + screenHeight
                        + "&appname=" + appName + "&wifi=" + isWifi;
                getData(adOneUrl, 0);
            }
        }
    }

    // Runs a download on the worker thread and reports the result through the handler
    private void getData(final String url, final int dataType) {
        // The executor has one thread, so requests run strictly in submission order. For example,
        // the close image (code 4) always downloads after the ad image that queued it.
        executor.submit(new Thread() {
            public void run() {
                DownloadUtil du = new DownloadUtil();
                // Codes 0 to 4 each post the same code on success or 404 on failure. Codes 6 and 7
                // only send statistics and post nothing.
                switch (dataType) {
                    case 0: // single ad JSON
                        String adOneResult = du.getForJSON(url);
                        parseOneJsonData(adOneResult);
                        // parseOneJsonData sets mapForJson to null on any JSON error, so this
                        // branch reports failure for malformed or incomplete replies.
                        if (mapForJson != null) {
                            handler.sendEmptyMessage(dataType);
                        } else {
                            handler.sendEmptyMessage(404);
                        }
                        break;
                    case 1: // ad list JSON
                        Log.d("TAG", "Constants.TYPE_LIST_JSON-->" + dataType);
                        String adListResult = du.getForJSON(url);
                        Log.d("TAG", adListResult);
                        parseListJsonData(adListResult);
                        // An empty list counts as failure, which also guarantees that getAdIndex
                        // in message 1 never sees zero rows.
                        if (listForJson != null && !listForJson.isEmpty()) {
                            Log.d("TAG", "--------------");
                            handler.sendEmptyMessage(dataType);
                        } else {
                            handler.sendEmptyMessage(404);
                        }
                        break;
                    case 2: // ad image from the list
                        bitmapForAdImage = du.getForBitmapAndSave(url, context);
                        if (bitmapForAdImage != null) {
                            handler.sendEmptyMessage(dataType);
                        } else {
                            handler.sendEmptyMessage(404);
                        }
                        break;
                    case 3: // ad image of the single ad
                        bitmapForAdImage = du.getForBitmapAndSave(url, context);
                        if (bitmapForAdImage != null) {
                            handler.sendEmptyMessage(dataType);
                        } else {
                            handler.sendEmptyMessage(404);
                        }
                        break;
                    case 4: // close button image
                        bitmapForDefaultCancle = du.getForBitmapAndSave(url,
                                context);
                        if (bitmapForDefaultCancle != null) {
                            handler.sendEmptyMessage(dataType);
                        } else {
                            handler.sendEmptyMessage(404);
                        }
                        break;
                    // View and click statistics are sent without a result check or a handler
                    // message.
                    case 6:
                        du.adShowStatistics(url);
                        break;
                    case 7:
                        du.adClickStatistics(url);
                        break;
                }
            }
        });
    }

    // Builds the ad view on the main thread as the downloads complete
    private Handler handler = new Handler() {
        // Runs on the thread that created the handler and chains the next download from each
        // result, so every view change happens here rather than on the worker.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Chooses the ad, records its LINK through su, then downloads its IMG as code
                    // 2.
                    index = getAdIndex(listForJson);
                    su.setUrl(listForJson.get(index).get("LINK").toString());
                    getData(listForJson.get(index).get("IMG").toString(), 2);
                    break;
                case 4: // close button in the top right corner
                    ImageView imgCancel = new ImageView(context);
                    RelativeLayout.LayoutParams cancelLp = new RelativeLayout.LayoutParams(
                            (int) (20 * density), (int) (20 * density));
                    cancelLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    cancelLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                    // These margins are raw pixels and are not multiplied by density.
                    cancelLp.setMargins(0, 10, 10, 0);

                    imgCancel.setLayoutParams(cancelLp);
                    if (bitmapForDefaultCancle != null) {
                        imgCancel.setImageBitmap(bitmapForDefaultCancle);
                    }
                    rl.addView(imgCancel);
                    // Pressing close starts SmallGameDownloadService and finishes the activity
                    // last stored by start or getContentView.
                    imgCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent serviceIntent = new Intent(activity,
                                    SmallGameDownloadService.class);
                            activity.startService(serviceIntent);

                            activity.finish();
                        }
                    });
                    System.out.println("callback=" + callback);
                    // Reached only after the ad image and the close image have both arrived; a 404
                    // anywhere in the chain skips it.
                    if (callback != null) {
                        callback.onSucceed();
                    }
                    break;
                case 2:
                    // The view-statistics URL exists only from this point, so show() needs to run
                    // after this message.
                    adShowUrl = "http://sdk.api.adnet.example/count/do?type=" + "view" + "&mac=" + macStr
                            + "&from=" + fromStr + "&adsid="
                            + listForJson.get(index).get("ID").toString();
                    ImageView img = new ImageView(context);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    img.setLayoutParams(lp);
                    // FIT_XY stretches the image to fill the layout. The single-ad branch below
                    // keeps ImageView's default FIT_CENTER.
                    img.setScaleType(ImageView.ScaleType.FIT_XY);
                    img.setImageBitmap(bitmapForAdImage);
                    rl.addView(img);
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Click statistics and the download service are only triggered when
                            // external storage is mounted. The activity is finished in either
                            // case.
                            boolean sdCardExist = Environment
                                    .getExternalStorageState().equals(
                                            Environment.MEDIA_MOUNTED);
                            if (sdCardExist) {
                                adClickUrl = "http://sdk.api.adnet.example/count/do?type=" + "click"
                                        + "&mac=" + macStr + "&from=" + fromStr
                                        + "&adsid="
                                        + listForJson.get(index).get("ID")
                                        .toString();
                                getData(adClickUrl, 7);
                                Intent serviceIntent = new Intent(activity,
                                        GameDownloadService.class);
                                activity.startService(serviceIntent);
                            }
                            activity.finish();
                        }
                    });

                    // The close image is requested only after the ad image is in place, so the
                    // button is added later and drawn above the ad.
                    getData("http://sdk.api.adnet.example/static/img/close.png",
                            4);

                    break;
                case 0:
                    // Single-ad counterpart of message 1: there is no choice to make, so its LINK
                    // is stored and its image downloaded as code 3.
                    su.setUrl(mapForJson.get("LINK").toString());
                    Log.d("TAG", mapForJson.get("LINK").toString());
                    getData(mapForJson.get("IMG").toString(),
                            3);
                    break;
                case 3:
                    adShowUrl = "http://sdk.api.adnet.example/count/do?type=" + "view" + "&mac=" + macStr
                            + "&from=" + fromStr + "&adsid="
                            + mapForJson.get("ID").toString();

                    ImageView img1 = new ImageView(context);
                    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    img1.setLayoutParams(lp1);
                    img1.setImageBitmap(bitmapForAdImage);
                    rl.addView(img1);
                    img1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean sdCardExist = Environment
                                    .getExternalStorageState().equals(
                                            Environment.MEDIA_MOUNTED);
                            if (sdCardExist) {
                                adClickUrl = "http://sdk.api.adnet.example/count/do?type=" + "click"
                                        + "&mac=" + macStr + "&from=" + fromStr
                                        + "&adsid="
                                        + mapForJson.get("ID").toString();
                                getData(adClickUrl, 7);
                                Intent serviceIntent = new Intent(activity,
                                        GameDownloadService.class);
                                activity.startService(serviceIntent);
                            }
                            activity.finish();
                        }
                    });

                    getData("http://sdk.api.adnet.example/static/img/close.png",
                            4);

                    break;
                case 404:
                    // On failure a short toast is shown; views already added stay, and the
                    // callback is not called.
                    Toast.makeText(context, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25...", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    // Deletes the downloaded apk once the installed version matches the stored one
    @SuppressWarnings("unused")
    private void deleteApk(String downloadUrl) {

        // Reads the package name between "&package=" and "&version=", checks whether that package
        // is installed, and deletes the saved apk named after gamename when the installed version
        // equals the stored one.
        String pName = "";
        int startp = downloadUrl.lastIndexOf("&package=") + 9;
        int endp = downloadUrl.lastIndexOf("&version=");
        if (startp != -1 && endp != -1) {
            pName = downloadUrl.substring(startp, endp);
        }
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(pName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            pi = null;
            e.printStackTrace();
        }
        if (pi != null) {
            String localVersion = "" + pi.versionName;
            int start = downloadUrl.lastIndexOf("&version=") + 9;
            int end = downloadUrl.lastIndexOf("&gamename=");
            if (start != -1 && end != -1) {
                // The offsets come from downloadUrl but are applied to su.getUrl(), so both
                // strings must have the same layout up to "&gamename=".
                String version = su.getUrl().substring(start, end);
                if (localVersion.equals(version)) {
                    boolean sdCardExist = Environment
                            .getExternalStorageState().equals(
                                    Environment.MEDIA_MOUNTED);
                    if (!sdCardExist) {
                    } else {
                        // For "...&gamename=g" the file looked for is "g.apk" under
                        // DownloadUtil.getRootPath.
                        if (downloadUrl.lastIndexOf("gamename=") != -1) {
                            String gameName = downloadUrl
                                    .substring(downloadUrl
                                            .lastIndexOf("gamename=") + 9)
                                    + ".apk";
                            File gamefile = new File(
                                    DownloadUtil.getRootPath(context), gameName);
                            if (gamefile.exists()) {
                                gamefile.delete();
                            }
                        }
                    }
                }
            }
        }

    }

    // Half of the time prefers the ad with ID 131, otherwise picks one at random
    private int getAdIndex(List<HashMap<String, String>> list) {

        // r falls in 0–99, so r < 50 is a 50 percent chance of scanning for the fixed ID. For
        // example, with four rows and that ID at row 2, r = 30 returns 2, while r = 70, or a list
        // without that ID, returns nextInt(4).
        Random random = new Random();
        int r = random.nextInt(100);
        System.out.println("random=" + r);
        if (r < 50) {
            for (int i = 0; i < list.size(); i++) {
                System.out.println("ID=" + list.get(i).get("ID"));
                if (list.get(i).get("ID").equals("131")) {
                    System.out.println("index=" + i);
                    return i;
                }
            }
        }
        return random.nextInt(list.size());
    }

    // Checks whether the installed version of the game matches the stored one
    @SuppressWarnings("unused")
    private boolean isNewGameInstall(String downloadUrl) {

        String pName = "";
        int startp = downloadUrl.lastIndexOf("&package=") + 9;
        int endp = downloadUrl.lastIndexOf("&version=");
        // Because "&package=" is 9 characters long, a missing marker gives -1 + 9 = 8, so
        // comparing with 8 detects absence. In "a&package=p.q&version=2&gamename=g", startp is 10
        // and the package is "p.q".
        if (startp != 8 && endp != -1) {
            pName = downloadUrl.substring(startp, endp);
        }
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(pName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            pi = null;
            e.printStackTrace();
        }
        if (pi != null) {
            String localVersion = "" + pi.versionName;
            int start = downloadUrl.lastIndexOf("&version=") + 9;
            int end = downloadUrl.lastIndexOf("&gamename=");
            // Version offsets are found in downloadUrl but cut from su.getUrl(), so true means the
            // installed versionName equals the text at that position in the stored link.
            if (start != 8 && end != -1) {
                String version = su.getUrl().substring(start, end);
                if (localVersion.equals(version)) {
                    return true;
                }
            }
        }
        return false;

    }

    private void parseListJsonData(String result) {
        try {
            JSONObject job = new JSONObject(result);
            // A fresh list is created only after the outer object parses. If parsing fails
            // earlier, listForJson keeps its previous value, and a row missing a key stops the
            // loop and leaves the rows read so far.
            listForJson = new ArrayList<HashMap<String, String>>();
            JSONArray jar = job.getJSONArray("Infos");
            for (int i = 0; i < jar.length(); i++) {
                JSONObject joba = jar.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ID", joba.getString("ID"));
                map.put("IMG", joba.getString("IMG"));
                map.put("LINK", joba.getString("LINK"));
                listForJson.add(map);
            }
        } catch (JSONException e) {
        }
    }

    private void parseOneJsonData(String result) {
        try {
            JSONObject job = new JSONObject(result);
            // ID is read with getInt, so a non-numeric ID makes the whole result null rather than
            // storing partial data.
            mapForJson = new HashMap<String, Object>();
            JSONObject joba = job.getJSONObject("Info");
            mapForJson.put("ID", joba.getInt("ID"));
            mapForJson.put("IMG", joba.getString("IMG"));
            mapForJson.put("LINK", joba.getString("LINK"));
        } catch (JSONException e) {
            // Clearing the map here is what makes getData report 404 for this reply.
            mapForJson = null;

        }
    }

}
