/*
 * Static helpers used across the app. initConstant fills the bundle name, app id, database folder
 * and temp folder paths, and the temp-file helpers and deleteTmpDirectory read those paths, so
 * initConstant has to run first. The rest are independent groups: JSON getters that fall back to
 * defaults, an MD5 hex digest, Base64 and bitmap loading, web-page popups, a news share chooser
 * filled in after a background link-shortening step, device naming, screen-size scaling of views,
 * and one flag that lockBase claims in a single synchronized step.
 */
package galrolor.renlalor.renlalor.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.sqlite.QueriesLibrary;
import galrolor.renlalor.renlalor.views.FLBrowserView;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLUtils {

    public static final int NEWS_LIMIT = 20;
    public static String idApp = "";
    public static String appBundle = "";
    public static boolean fromShare = false;
    public static boolean fromBack = false;
    /**
     * Read without a lock elsewhere; volatile makes the value written inside lockBase visible to
     * those reads on other threads.
     */
    public static volatile boolean baseIsLocked = false;
    public static int kNotationOuverture = 20;
    public static int kAdFrequency = 7;
    public static int kNewsPadding = 4;
    public static int kShadowSize = 2;
    public static int sizeMax = 150;
    public static int sizeMin = 50;
    public static float currentRatio = 1.0F;
    /**
     * Null until initConstant runs, and so is TMP_PARENT; getTmpFile and deleteTmpDirectory build
     * File objects from them directly.
     */
    public static String TMP_PATH;
    public static String TMP_PARENT;

    /**
     * Both temp paths sit under the external storage root and are named after the bundle string.
     * For a bundle "x", TMP_PARENT is "<root>/x/" and TMP_PATH, where getTmpFile writes, is
     * "<root>/x/img/".
     */
    public static void initConstant(Context a) {
        appBundle = a.getResources().getString(R.string.app_bundle);
        idApp = a.getResources().getString(R.string.id_app);
        // These paths must be set before the database or any temp file path is used. The database
        // folder is the one SQLiteOpenHelper opens its files in.
        QueriesLibrary.DB_PATH = a.getDatabasePath(appBundle).getParent() + "/";
        TMP_PARENT = Environment.getExternalStorageDirectory() + "/" + appBundle + "/";
        TMP_PATH = Environment.getExternalStorageDirectory() + "/" + appBundle + "/img/";
    }

    /**
     * Deletes the img folder first, then the bundle folder. File.delete removes a directory only
     * when it is empty, so each folder's direct children are deleted before the folder itself.
     */
    public static void deleteTmpDirectory() {
        File dir = new File(TMP_PATH);
        if (dir.exists()){
            if (dir.listFiles().length > 0){
                for (File f : dir.listFiles()){
                    f.delete();
                }
            }
            dir.delete();
        }

        // The img folder is already gone at this point, so it no longer shows up among the
        // parent's children. A non-empty subfolder other than img would still be there and keep
        // the parent from being deleted.
        File parentDir = new File(TMP_PARENT);
        if (parentDir.exists()){
            if (parentDir.listFiles().length > 0){
                for (File f : parentDir.listFiles()){
                    f.delete();
                }
            }
            parentDir.delete();
        }
    }

    /**
     * Hide keyboard for each EditText in the layout
     */
    public static void hideKeyboardInLayout(Activity a, LinearLayout ll){
        // Only direct children of ll are checked, so an EditText inside a nested layout is not
        // reached. A null or empty layout does nothing.
        if (ll != null && ll.getChildCount() > 0){
            for (int n = 0; n < ll.getChildCount(); n++){
                if (ll.getChildAt(n) instanceof EditText){
                    hideKeyboard(a, (EditText) ll.getChildAt(n));
                }
            }
        }
    }

    public static void hideKeyboard(Context a, EditText e){
        // Hides the soft keyboard attached to the window that e belongs to; flag 0 sets no extra
        // hide conditions.
        InputMethodManager inputManager = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(e.getWindowToken(), 0);
    }

    /**
     * Tells scaleView which LayoutParams subclass to cast to when scaling margins. GridLayout and
     * ViewGroupLayout have no case there, so their margins stay as they are.
     */
    public enum LayoutType{
        FrameLayout,RelativeLayout,LinearLayout,GridLayout,ViewGroupLayout
    }

    public enum FLArticleViewSource {
        FLArticleViewSourceTimeline,
        FLArticleViewSourceKeyword,
        FLArticleViewSourceTop3,
        FLArticleViewSourcePush,
        FLArticleViewSourceALireEgalement,
    }

    /**
     * md5
     */
    public static final String md5(final String string) throws NoSuchAlgorithmException {
        final char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        // getBytes uses the platform default charset, so the hash covers the text as that charset
        // encodes it.
        byte[] stringBytes = string.getBytes();

        final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(stringBytes);
        final byte[] digestBytes = messageDigest.digest();

        // Each digest byte becomes two lowercase hex characters, so the 16-byte MD5 digest gives a
        // 32-character string.
        final int N = digestBytes.length;
        final char hexDigestChars[] = new char[2 * N];
        int digestIndex = 0;
        for (int i = 0; i < N; i++) {
            byte b = digestBytes[i];
            // The mask matters because b is sign-extended when widened: for byte 0xFF (-1), b >>>
            // 4 is 0x0FFFFFFF, and & 0xf gives 15, which is 'f'. Byte 0x3A gives '3' then 'a'.
            hexDigestChars[digestIndex++] = hexDigits[(b >>> 4) & 0xf];
            hexDigestChars[digestIndex++] = hexDigits[b & 0xf];
        }

        return new String(hexDigestChars);
    }

    /**
     * Is email address valid
     */
    public static boolean isValidEmailAddress(String emailAddress) {
        String  emailRegEx = "^[\\w\\-]([\\.\\w])*[\\w]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(emailRegEx, Pattern.CASE_INSENSITIVE);
        if (pattern.matcher(emailAddress).matches())
            return true;
        else
            return false;
    }

    /**
     * Convert file to base64
     */
    public static String base64(File file){
        // A missing file and any read failure both give "", so a caller cannot tell them apart
        // from an empty file.
        if (file.exists()) {
            // The whole file is held in memory. The length is cast to int, so the buffer is sized
            // from the low 32 bits of the file length.
            int size = (int) file.length();
            byte[] bytes = new byte[size];
            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                buf.read(bytes, 0, bytes.length);
                buf.close();
            } catch (FileNotFoundException e) {
                Log.v("FLUtils", "FileNotFoundException : " + e.getMessage());
                return "";
            } catch (IOException e) {
                Log.v("FLUtils", "IOException : " + e.getMessage());
                return "";
            }

            // Base64.DEFAULT does not set NO_WRAP, so the encoded text has line breaks in it.
            byte[] encoded = Base64.encode(bytes, Base64.DEFAULT);
            return new String(encoded);
        }
        else {
            return "";
        }
    }

    /**
     * base64
     */
    public static String base64(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect and the bytes encode the
            // bitmap's pixels exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] b = baos.toByteArray();
            return Base64.encodeToString(b, Base64.DEFAULT);
        }
        else {
            return "";
        }
    }

    /**
     * Get value in DP
     */
    public static int getValueInDP(Context context, int value){
        // Multiplies by the display density, which turns a dp count into pixels, and the cast
        // drops the fraction: 10 at density 1.5 gives 15, 3 gives 4.
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (value * density);
    }

    /**
     * getStringValueFromJSON
     */
    public static String getStringValueFromJSON(JSONObject d, String key){
        // The JSON getters below share one pattern. A missing key, a value the getter cannot
        // coerce, and even a null d, whose NullPointerException lands in the catch, all return the
        // default. That default is "", 0, 0.0, false or null depending on the type.
        String value = "";
        try{
            if (d.has(key)){
                value = d.getString(key);
            }
        } catch (Exception e){}
        return value;
    }

    /**
     * getIntValueFromJSON
     */
    public static int getIntValueFromJSON(JSONObject d, String key){
        // org.json coerces numeric strings and truncates doubles, so "12" gives 12 and 3.7 gives
        // 3.
        int value = 0;
        try{
            if (d.has(key)){
                value = d.getInt(key);
            }
        } catch (Exception e){}
        return value;
    }

    /**
     * getDoubleValueFromJSON
     */
    public static double getDoubleValueFromJSON(JSONObject d, String key){
        double value = 0;
        try{
            if (d.has(key)){
                value = d.getDouble(key);
            }
        } catch (Exception e){}
        return value;
    }

    /**
     * getLongValueFromJSON
     */
    public static long getLongValueFromJSON(JSONObject d, String key){
        long value = 0;
        try{
            if (d.has(key)){
                value = d.getLong(key);
            }
        } catch (Exception e){}
        return value;
    }

    /**
     * getBooleanValueFromJSON
     */
    public static boolean getBooleanValueFromJSON(JSONObject d, String key){
        boolean value = false;
        try{
            if (d.has(key)){
                value = d.getBoolean(key);
            }
        } catch (Exception e){}
        return value;
    }

    /**
     * getJSONObjectFromJSON
     */
    public static JSONObject getJSONObjectFromJSON(JSONObject d, String key){
        // Returns null, not an empty object, when the key is missing or its value is not an
        // object. Callers must check for null before reading from it.
        JSONObject value = null;
        try{
            if (d.has(key)){
                value = d.getJSONObject(key);
            }
        } catch (Exception e){}
        return value;
    }

    /**
     * getJSONArrayFromJSON
     */
    public static JSONArray getJSONArrayFromJSON(JSONObject d, String key){
        // Returns null, not an empty array, in the same cases, so a loop over the result needs a
        // null check.
        JSONArray value = null;
        try{
            if (d.has(key)){
                value = d.getJSONArray(key);
            }
        } catch (Exception e){}
        return value;
    }

    /**
     * Display web page
     */
    public static void webAction(final FLMainActivity a, String url, boolean fullscreen){
        if (!url.startsWith("http://") && !url.startsWith("https://")){
            url = "http://" + url;
        }

        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The browser view fills its parent through MATCH_PARENT in both directions and is handed
        // to the activity's vertical popup.
        FLBrowserView v = new FLBrowserView(a, url);
        v.setLayoutParams(lp);
        a.showPopupVertically(true, v);
    }

    public static void webAction(final FLMainActivity a, String url){
        webAction(a, url, false);
    }

    /**
     * Display web page
     */
    public static void webAction(final FLMainActivity a, String url, FLNews n, boolean fullscreen){
        if (!url.startsWith("http://") && !url.startsWith("https://")){
            url = "http://" + url;
        }

        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Same as the three-argument form, except the news item goes to the browser view with the
        // URL.
        FLBrowserView v = new FLBrowserView(a, url, n);
        v.setLayoutParams(lp);
        a.showPopupVertically(true, v);
    }
    public static void webAction(final FLMainActivity a, String url, FLNews n){
        webAction(a, url, n, false);
    }

    /**
     * If camera is available
     */
    public static boolean isCameraAvailable(Context a){
        PackageManager pckm = a.getPackageManager();
        // FEATURE_CAMERA_ANY is reported for a camera facing any direction, front or back.
        if(pckm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Get resource ID
     */
    public static int getDrawableResourceByName(Context context, String name){
        String packageName = context.getPackageName();
        int resId = 0;
        try{
            // getIdentifier returns 0 when no drawable of that name exists in this package, and
            // the catch maps any failure to 0 too, so callers only need to test for 0.
            resId = context.getResources().getIdentifier(name, "drawable" , packageName);
        } catch (Exception e){
            resId = 0;
        }

        return resId;
    }

    /**
     * Load image with a sample size fitting the given size, optionally scaled to it
     */
    public static Bitmap loadResizedBitmap(String pathName, int maxWidth, int maxHeight, boolean resize) {
        // Get original image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first decode reads only the image's dimensions into o and allocates no pixels.
        o.inJustDecodeBounds = true;
        o.inPurgeable = true;
        BitmapFactory.decodeFile(pathName, o);

        // No dimension data
        if (o.outHeight <= 0 || o.outWidth <= 0) {
            return null;
        }

        // The divisor starts at 2 and is raised while both scaled sides still exceed the limits,
        // then lowered by one. For a 4000x3000 file with limits 1000x1000: at 2 it is 2000x1500,
        // so it goes to 3, where 1000 is not above 1000, so it stops and steps back to 2.
        int scale = 2;
        // inJustDecodeBounds must be cleared here, or the second decode would again return no
        // bitmap.
        o.inJustDecodeBounds = false;
        o.inSampleSize = scale;
        while (o.outWidth / o.inSampleSize > maxWidth && o.outHeight / o.inSampleSize > maxHeight) {
            o.inSampleSize++;
        }
        o.inSampleSize--;
        // Returns null when the file cannot be decoded. BitmapFactory may round the sample size
        // down to a power of two.
        Bitmap result = BitmapFactory.decodeFile(pathName, o);
        // With resize on and both limits positive, the bitmap is stretched to exactly maxWidth by
        // maxHeight whatever its aspect ratio; with resize off, its size comes from the sample
        // size alone.
        if (result != null && resize && maxWidth > 0 && maxHeight > 0) {
            result = Bitmap.createScaledBitmap(result, maxWidth, maxHeight, false);
        }
        return result;
    }

    /**
     * getRealPathFromURI
     */
    public static String getRealPathFromURI(Activity context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        // managedQuery puts the cursor under the activity's control, which is why it is not closed
        // here.
        Cursor cursor = context.managedQuery(contentUri, proj, null, null, null);
        // A null cursor, no row or no such column gives null. Only the first row is read.
        if (cursor == null) return null;
        int column_index = cursor
                .getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index < 0 || !cursor.moveToFirst()) return null;
        return cursor.getString(column_index);
    }

    /**
     * Content URI of a temp file, the form another app such as the camera is given it in
     */
    public static Uri getTmpFileUri(Context context, File file) {
        // The authority is the package name plus ".fileprovider", and it must match the provider
        // declared for the app. FileProvider throws IllegalArgumentException for a file outside
        // the paths that provider is set up to share.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * get temp file
     */
    public static File getTmpFile() {
        // Every call returns the same "tmp.png" in TMP_PATH, so anything written there later
        // replaces the earlier content. initConstant must have run, or TMP_PATH is null.
        String root = TMP_PATH;

        // Create folder if not exists
        File dir = new File(root);
        if (!dir.exists()){
            dir.mkdirs();
        }

        File newfile = new File(root + "tmp.png");

        // If the file cannot be created, the stack trace is printed and the File is still
        // returned. Callers find out only when they try to use it.
        if (!newfile.exists()) {
            try {
                newfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return newfile;
    }

    /**
     * Share news
     */
    public static void shareNews(final FLMainActivity a, final FLNews n){
        // The news item and the activity must both be set before startTask, because both task
        // methods dereference n and a.
        ShareTask st = new ShareTask();
        st.setNews(n);
        st.setActivity(a);
        st.startTask();
    }
    public static class ShareTask extends FLAsyncTask{
        FLNews n;
        FLMainActivity a;
        /**
         * Written by doInBackground and read by onPostExecute.
         */
        String url;
        public FLNews getNews(){return n;}
        public void setNews(FLNews n){this.n = n;}
        public FLMainActivity getActivity(){return a;}
        public void setActivity(FLMainActivity a){this.a = a;}
        @Override
        protected Void doInBackground(Void... params) {
            try{
                // The editor's message URL takes precedence when it is non-empty; otherwise the
                // article link is used. If the shortener throws, url keeps the long link already
                // assigned. If reading the editor throws, url stays null and later shows as "null"
                // in the texts.
                if (n.getEditor().getMessageUrl().length() > 0){
                    url = n.getEditor().getMessageUrl();
                } else {
                    url = n.getLink();
                }
                url = FLWebservices.shorten(a, url);
            } catch (Exception e){}
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Builds the long text used for e-mail, Gmail and SMS: the title, the URL, a blank
            // line, a download line naming the app, then the website.
            String shareMessage = "";
            shareMessage = shareMessage + n.getTitle();
            shareMessage = shareMessage + "\n";
            shareMessage =  shareMessage + url;
            shareMessage = shareMessage + "\n";
            shareMessage = shareMessage + "\n";
            shareMessage = shareMessage + "Télécharger l'application " + a.getResources().getString(R.string.app_name) + " sur iPhone, iPad et Android";
            shareMessage = shareMessage + "\n";
            shareMessage = shareMessage + a.getResources().getString(R.string.website);

            // Title
            String title = "À LIRE : " + n.getTitle();

            // Generic text for the other apps
            String tweetBody;
            tweetBody = "" + n.getTitle();
            tweetBody = tweetBody + "\n";
            tweetBody = tweetBody + "via l'application #" + a.getResources().getString(R.string.app_name);
            tweetBody = tweetBody + "\n";
            tweetBody = tweetBody + url;

            // Share Intent
            final Intent finalIntent = new Intent();
            finalIntent.setAction(Intent.ACTION_SEND);
            finalIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            finalIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            // Base intent for the chooser. The rfc822 type limits its own targets to mail apps,
            // and the other apps are added below as extra entries.
            finalIntent.setType("message/rfc822");

            PackageManager pm = a.getPackageManager();
            // Used only to list every app that accepts plain-text sends; it is never launched.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            Intent openInChooser = Intent.createChooser(finalIntent, a.getResources().getString(R.string.partager));
            List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
            List<LabeledIntent> intentList = new ArrayList<>();
            for (int i = 0; i < resInfo.size(); i++) {
                // Extract the label, append it, and repackage it in a LabeledIntent
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;

                // Keep Emails intent
                if(packageName.contains("android.email")) {
                    // The last mail app found is the only package the base intent targets, so the
                    // chooser offers it with the long message.
                    finalIntent.setPackage(packageName);
                    // Dedicated intents for the selected apps
                } else if (packageName.contains("twitter") ||
                        packageName.contains("facebook.katana") ||
                        packageName.contains("android.gm") ||
                        packageName.contains("linkedin") ||
                        packageName.contains("android.mms") ||
                        packageName.contains("android.apps.plus")){
                    // Each listed app gets an explicit component, so its entry opens exactly the
                    // activity found by the query, with its own text.
                    Intent ext = new Intent();
                    ext.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    ext.setAction(Intent.ACTION_SEND);

                    // The branches test substrings in this order, so "twitter" is matched first.
                    // Only the Facebook, Gmail and SMS packages named above reach the next three
                    // branches, and LinkedIn and the apps.plus package fall to the last one.
                    if (packageName.contains("twitter")) {
                        ext.setType("text/plain");
                        ext.putExtra(Intent.EXTRA_TEXT, n.getTitle() + "\nvia @" + a.getResources().getString(R.string.twitter_name) + " " + url);
                    } else if (packageName.contains("facebook")) {
                        ext.setType("text/plain");
                        // The Facebook entry gets only the article link, not the shortened url or
                        // any title.
                        ext.putExtra(Intent.EXTRA_TEXT, n.getLink());
                    } else if (packageName.contains("android.gm")) {
                        ext.setType("text/html");
                        ext.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        ext.putExtra(Intent.EXTRA_SUBJECT, title);
                    } else if (packageName.contains("mms")) {
                        String body = n.getTitle() + "\n" + url;
                        body = body + "\n" + "Télécharger l'application " + a.getResources().getString(R.string.app_name) + " sur iPhone, iPad et Android";
                        body = body + "\n" + a.getResources().getString(R.string.website);
                        // The SMS entry puts its text in the "sms_body" extra rather than
                        // EXTRA_TEXT, and its type is set to image/gif.
                        ext.setType("image/gif");
                        ext.putExtra("sms_body", body);
                    } else {
                        ext.setType("text/*");
                        ext.putExtra(Intent.EXTRA_TEXT, tweetBody);
                    }

                    // The label and icon come from the app's own ResolveInfo, so the extra entry
                    // looks like that app in the chooser.
                    intentList.add(new LabeledIntent(ext, packageName, ri.loadLabel(pm), ri.icon));
                }
            }

            LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
            // EXTRA_INITIAL_INTENTS adds these tailored entries to the chooser alongside the mail
            // targets.
            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            // Raised just before the chooser launches. Request code 999 is the code the activity's
            // result callback gets back for it.
            FLUtils.fromShare = true;
            a.startActivityForResult(openInChooser, 999);
        }
    }

    /**
     * getDeviceName
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Gives the model when it begins with the manufacturer, else the manufacturer alone.
        // Manufacturer "motorola" with model "motorola x" gives "Motorola x"; "samsung" with
        // "SM-G930F" gives "Samsung".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer);
        }
    }

    /**
     * getDeviceModel
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * capitalise
     */
    public static String capitalize(String s) {
        // Only the first character changes: "pixel" becomes "Pixel", "iPhone" becomes "IPhone",
        // and null or "" gives "".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Screen ratio
     */
    public static int screenRatio(Activity a, float pixel, boolean rotation){
        float result = 1.0F;

        // Small and normal screens keep the factor 1. Large screens use 1.75, or 1.0 when rotation
        // is true, and xlarge screens use 2.5, or 1.25.
        if((a.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            result = (float) (rotation ? 1.0 : 1.75);
        }
        else if((a.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
            result = (float) (rotation ? 1.25 : 2.5);
        }

        // The product is truncated. 20 on an xlarge screen gives 50, or 25 with rotation; 15 on a
        // large screen gives 26, because 26.25 loses its fraction.
        return (int) (pixel * result);
    }

    public static void scaleView(Activity a, View v, LayoutType layout, boolean rotation) {
        // Only positive sizes are scaled, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 keep their
        // meaning. Each call multiplies the current values again, so scaling the same view twice
        // compounds the factor.
        if (v.getLayoutParams().width > 0){
            v.getLayoutParams().width = screenRatio(a, v.getLayoutParams().width, rotation);
        }
        if (v.getLayoutParams().height > 0){
            v.getLayoutParams().height = screenRatio(a, v.getLayoutParams().height, rotation);
        }

        // Padding is left unscaled for EditText views.
        if (!(v instanceof EditText)){
            v.setPadding(screenRatio(a, v.getPaddingLeft(), rotation), screenRatio(a, v.getPaddingTop(), rotation), screenRatio(a, v.getPaddingRight(), rotation), screenRatio(a, v.getPaddingBottom(), rotation));
        }

        // The cast must match the view's real LayoutParams class, or ClassCastException is thrown.
        // GridLayout and ViewGroupLayout skip margin scaling.
        switch (layout){
            case LinearLayout:
                ((LinearLayout.LayoutParams) v.getLayoutParams()).topMargin = screenRatio(a, ((LinearLayout.LayoutParams) v.getLayoutParams()).topMargin, rotation);
                ((LinearLayout.LayoutParams) v.getLayoutParams()).bottomMargin = screenRatio(a, ((LinearLayout.LayoutParams) v.getLayoutParams()).bottomMargin, rotation);
                ((LinearLayout.LayoutParams) v.getLayoutParams()).leftMargin = screenRatio(a, ((LinearLayout.LayoutParams) v.getLayoutParams()).leftMargin, rotation);
                ((LinearLayout.LayoutParams) v.getLayoutParams()).rightMargin = screenRatio(a, ((LinearLayout.LayoutParams) v.getLayoutParams()).rightMargin, rotation);
                break;
            case RelativeLayout:
                ((RelativeLayout.LayoutParams) v.getLayoutParams()).topMargin = screenRatio(a, ((RelativeLayout.LayoutParams) v.getLayoutParams()).topMargin, rotation);
                ((RelativeLayout.LayoutParams) v.getLayoutParams()).bottomMargin = screenRatio(a, ((RelativeLayout.LayoutParams) v.getLayoutParams()).bottomMargin, rotation);
                ((RelativeLayout.LayoutParams) v.getLayoutParams()).leftMargin = screenRatio(a, ((RelativeLayout.LayoutParams) v.getLayoutParams()).leftMargin, rotation);
                ((RelativeLayout.LayoutParams) v.getLayoutParams()).rightMargin = screenRatio(a, ((RelativeLayout.LayoutParams) v.getLayoutParams()).rightMargin, rotation);
                break;
            case FrameLayout:
                ((FrameLayout.LayoutParams) v.getLayoutParams()).topMargin = screenRatio(a, ((FrameLayout.LayoutParams) v.getLayoutParams()).topMargin, rotation);
                ((FrameLayout.LayoutParams) v.getLayoutParams()).bottomMargin = screenRatio(a, ((FrameLayout.LayoutParams) v.getLayoutParams()).bottomMargin, rotation);
                ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin = screenRatio(a, ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin, rotation);
                ((FrameLayout.LayoutParams) v.getLayoutParams()).rightMargin = screenRatio(a, ((FrameLayout.LayoutParams) v.getLayoutParams()).rightMargin, rotation);
                break;
        }

        // getTextSize is in pixels; it is truncated to int, scaled, and written back in pixels, so
        // screen density is not applied a second time. Subpixel text positioning is turned on at
        // the same time.
        if (v instanceof TextView){
            ((TextView) v).setPaintFlags(((TextView) v).getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, screenRatio(a, (int) ((TextView) v).getTextSize(), rotation));
        } else if (v instanceof EditText){
            ((EditText) v).setPaintFlags(((EditText) v).getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            ((EditText) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, screenRatio(a, (int) ((EditText) v).getTextSize(), rotation));
        }
    }

    /**
     * Takes the database flag if no one holds it: the check and the set are one step.
     */
    public static synchronized boolean lockBase() {
        // Returns true only to the caller that changed the flag from false. Because the method is
        // synchronized, two threads cannot both see false and both take the flag.
        if (baseIsLocked) {
            return false;
        }
        baseIsLocked = true;
        return true;
    }

    public static boolean isTablet(Context context) {
        // Screen size classes are ordered numbers, so >= LARGE counts both large and xlarge
        // screens as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
