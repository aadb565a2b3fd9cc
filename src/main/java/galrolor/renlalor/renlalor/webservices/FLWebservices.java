/*
 * Sends HTTP requests for an Android news app to a remote JSON data provider: app config and news,
 * login and sign-up, profile and password changes, reports with an optional image, author
 * favorites, read statistics, push registration and URL shortening. Each request method builds a
 * URL or a form body from kURLBase, a service path and FLUtils.idApp. It passes that, with an
 * optional Basic Authorization value, to callHttp (GET) or callHttpWithPostBody (POST), reads the
 * whole response body into one string and parses it as JSON. The only shared state is the default
 * SharedPreferences, where getAuthorizationString reads the stored "email" and "RenlaLorPassword".
 * Failures are logged and end as null, false or the untouched input URL, never as an exception to
 * the caller.
 */
package galrolor.renlalor.renlalor.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.models.FLWidget;
import galrolor.renlalor.renlalor.utils.FLSettingsManager;
import galrolor.renlalor.renlalor.utils.FLUtils;

/**
 * Holds only static constants and static methods, so no instance is ever needed and no state is
 * kept between calls. Each request runs synchronously on the calling thread.
 */
public class FLWebservices {
    public static final String TAG = "WS";

    /**
     * Read once, when the class is initialised, from the JVM system property of the same name,
     * with a built-in default otherwise. Every service path below is appended to it directly, so
     * the value must end with a slash.
     */
    public static final String kURLBase = System.getProperty("kURLBase", "https://admin.newsportal.example/data-provider/");
    /**
     * Paths ending in "=" expect a value concatenated right after them, such as the app id or an
     * author id. Paths with no query part are POST targets whose fields travel in the body.
     */
    public static final String kServiceLogin = "login?app=";
    public static final String kServiceInscription = "usercreate?app=";
    public static final String kServiceEdit = "usermodify";
    public static final String kServicePush = "push-registration?app=";
    public static final String kServicePassword = "pwdmodify?pwd=";
    public static final String kServiceGetNews = "getnews?app=";
    public static final String kServiceGetConfig = "getconfig?app=";
    public static final String kServiceLiveReport = "articleadd";

    public static final String kServiceFavoriteAdd = "favoriteadd?author=";
    public static final String kServiceFavoriteDel = "favoriteremove?author=";
    public static final String kServiceReads = "reads";

    /**
     * Read from a system property like kURLBase. It ends with "longUrl=", so shorten appends the
     * URL-encoded long URL straight after it.
     */
    public static final String kServiceBitLy = System.getProperty("kServiceBitLy", "http://api.bit.ly/shorten?version=2.0.1&format=json&login=YOUR_BITLY_LOGIN&apiKey=YOUR_BITLY_API_KEY&longUrl=");

    /**
     * Fetches the app configuration changed since lastUpdate. With an app id of 12 and lastUpdate
     * 0, the query is "getconfig?app=12&last_update=0&max_widget=<ordinal>&max_position=99".
     * Returns null on an empty body or any failure.
     */
    public static JSONObject getConfigWithLastUpdate(Context context, long lastUpdate) {
        JSONObject result = null;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            String url = kURLBase+kServiceGetConfig+FLUtils.idApp + "&last_update=" + lastUpdate;
            // The value is the enum constant's position in FLWidgetType, so reordering or
            // inserting constants before it changes what the server receives.
            url += "&max_widget=" + FLWidget.FLWidgetType.FLWidgetTypeLigatus5.ordinal();
            url += "&max_position="+99;

            System.out.println("url getconfig " + url);

            String authorizationString = "";
            String email = pref.getString("email", "");
            // Authorization is only attempted once an email is stored. Even then,
            // getAuthorizationString returns "" if the stored password is empty, and callHttp then
            // sends no header.
            if (email.length() > 0) {
                authorizationString = FLWebservices.getAuthorizationString(context);
            }

            HttpResponse response = FLWebservices.callHttp(url, authorizationString);
            // readLine drops the line breaks, so the lines are joined with nothing between them.
            // JSON parsing still works because raw newlines can only sit between tokens.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String jsonString = sb.toString();


            // An empty body leaves result null instead of reaching the JSONObject constructor.
            if (jsonString.length() > 0) {
                result = new JSONObject(jsonString);
            }
        } catch (Exception e) {
            Log.v(TAG, "Error in getConfigWithLastUpdate() : "+ e.getMessage());
        }

        return result;
    }

    /**
     * Fetches one page of articles, filtered by at most one of article id, category or keyword, in
     * that order of priority. limit and offset are always sent. Returns a JSONArray, or null on an
     * empty body or any failure.
     */
    public static JSONArray getNews(Context context, int idArticle, int category, String keyword, int limit, int offset) {
        JSONArray array = null;

        try {
            // On rajoute l'idApp.
            String url = kURLBase + kServiceGetNews + FLUtils.idApp;

            // The filters exclude one another. For idArticle 5 and category 3, only "&id=5" is
            // added and the category is ignored.
            if (idArticle > 0) {
                url += "&id=" + String.valueOf(idArticle);

            } else if (category > 0) {
                url += "&category=" + String.valueOf(category);
            }
            else if (keyword != null && keyword.length() > 0) {
                // URLEncoder turns a space into '+' and other reserved characters into %XX, so
                // "foo bar&x" becomes "foo+bar%26x".
                String keywordEncode = URLEncoder.encode(keyword, "UTF-8"); // enleve les caracteres speciaux

                url += "&keyword=" + keywordEncode;
            }

            url += "&limit=" + String.valueOf(limit);
            url += "&offset=" + String.valueOf(offset);

            // Si on va recuperer les articles d'une category ou d'une recherche, on ne met pas l'authentification
            String authorizationString = "";
            // The header is sent only for the unfiltered feed. Negative ids add no filter to the
            // URL, yet still fail these == 0 tests, so they also suppress the header.
            if (idArticle == 0 && category == 0 && (keyword == null || keyword.length() == 0))// si pas d'article precis et pas de category precise
                authorizationString = FLWebservices.getAuthorizationString(context);

            System.out.println("url getNews : " + url);

            HttpResponse response = FLWebservices.callHttp(url, authorizationString);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String jsonString = sb.toString();

            if (jsonString != null && jsonString.length() > 0) {
                array = new JSONArray(jsonString);

            }
        } catch (Exception e) {
            Log.v(TAG, "Error in getNews() : "+ e.getMessage());
        }

        return array;
    }


    /**
     * Checks the given credentials with a GET to the login service. The credentials go in the
     * header built here, not from SharedPreferences, and nothing is stored. Returns the parsed
     * reply or null.
     */
    public static JSONObject loginWithEmail(Context context, String email, String password) {
        JSONObject result = null;

        try {
            String url = kURLBase+kServiceLogin+FLUtils.idApp;

            // The password is hashed with FLUtils.md5 before being joined to the email, so the
            // header carries "email:hash" and never the raw password.
            String newPass = email + ":" + FLUtils.md5(password);

            // NO_WRAP keeps the Base64 text on one line, because an inserted line break would
            // split the header value.
            String authorizationString = "Basic " + Base64.encodeToString(newPass.getBytes(), Base64.NO_WRAP);
            HttpResponse response = FLWebservices.callHttp(url, authorizationString);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String jsonString = sb.toString();

            if (jsonString != null && jsonString.length() > 0) {
                result = new JSONObject(jsonString);
            }
        } catch (Exception e) {
            Log.v(TAG, "Error in loginWithEmail() : "+ e.getMessage());
        }

        return result;
    }

    /**
     * Creates an account with a GET whose query carries the URL-encoded email and pseudo and the
     * md5 of the password, with no Authorization header. A null email or pseudo makes URLEncoder
     * throw, which the catch turns into a null result.
     */
    public static JSONObject inscriptionWithEmail(Context context, String email,String pwd, String pseudo) {
        JSONObject result = null;

        try {
            String url = kURLBase+kServiceInscription+FLUtils.idApp;
            url += "&email=";
            url += URLEncoder.encode(email, "UTF-8");
            url += "&pseudo=";
            url += URLEncoder.encode(pseudo, "UTF-8");
            url += "&pwd=";
            url += FLUtils.md5(pwd);



            HttpResponse response = FLWebservices.callHttp(url, "");
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String jsonString = sb.toString();

            if (jsonString != null && jsonString.length() > 0) {
                result = new JSONObject(jsonString);
            }
        } catch (Exception e) {
            Log.v(TAG, "Error in loginWithEmail() : "+ e.getMessage());
        }

        return result;
    }

    /**
     * Updates the profile with a form-encoded POST, authorised with the stored credentials. nom
     * and prenom are always sent and must be non-null, or encoding throws and null is returned.
     * Every other field is added only when it is non-null and, for strings, non-empty.
     */
    public static JSONObject editProfil(Context context, String nom, String prenom, Bitmap image, String genre, String birth, String pseudo, String email) {
        JSONObject result = null;

        try {
            String url = kURLBase + kServiceEdit;

            String postBody = "nom="+URLEncoder.encode(nom, "UTF-8");

            postBody += "&prenom=";
            postBody += URLEncoder.encode(prenom, "UTF-8");

            if(image != null){
                postBody += "&image=";
                postBody += FLUtils.base64(image).replace("+","%2B");//on encode les + car il sont interprete par php comme des espaces
            }
            if(genre != null && genre.length() > 0){
                postBody += "&genre=";
                postBody += URLEncoder.encode(genre, "UTF-8");
            }
            if(birth != null && birth.length() > 0){
                postBody += "&birth=";
                postBody += URLEncoder.encode(birth, "UTF-8");
            }
            if(pseudo != null && pseudo.length() > 0){
                postBody += "&pseudo=";
                postBody += URLEncoder.encode(pseudo, "UTF-8");
            }
            if(email != null && email.length() > 0){
                postBody += "&email=";
                postBody += URLEncoder.encode(email, "UTF-8");
            }
            // callHttpWithPostBody returns null instead of throwing when the request fails. The
            // next line then throws, and the catch below makes the method return null.
            HttpResponse response = FLWebservices.callHttpWithPostBody(url, postBody, getAuthorizationString(context));
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String jsonString = sb.toString();

            if (jsonString != null && jsonString.length() > 0) {
                result = new JSONObject(jsonString);
            }
        } catch (Exception e) {
            Log.v(TAG, "Error in editProfil() : "+ e.getMessage());
        }

        return result;
    }

    /**
     * Sends the md5 of the new password as the pwd query value, authorised with the credentials
     * currently stored in SharedPreferences.
     */
    public static JSONObject editPassword(Context context, String pass) {
        JSONObject result = null;

        try {
            String url = kURLBase + kServicePassword+ FLUtils.md5(pass);

            HttpResponse response = FLWebservices.callHttp(url, getAuthorizationString(context));
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String jsonString = sb.toString();

            if (jsonString != null && jsonString.length() > 0) {
                result = new JSONObject(jsonString);
            }
        } catch (Exception e) {
            Log.v(TAG, "Error in editPassword() : "+ e.getMessage());
        }

        return result;
    }

    /**
     * Posts a report with the app id, an optional image, a title, text and an optional location.
     * title and text must be non-null, since URLEncoder throws on null and the method then returns
     * null.
     */
    static public JSONObject liveReport(Context context, Bitmap image, String title, String text, Location location) {
        JSONObject result = null;
        try {
            String url = kURLBase + kServiceLiveReport;

            String postBody = "app=" + FLUtils.idApp;
            if (image != null) {
                postBody += "&image=";
                postBody += FLUtils.base64(image).replace("+","%2B"); //on encode les + car il sont interprete par php comme des espaces

            }
            postBody += "&title=";
            postBody += URLEncoder.encode(title, "UTF-8");
            postBody += "&content=";
            postBody += URLEncoder.encode(text, "UTF-8");
            if (location != null) {
                postBody += "&longitude=";
                // String.valueOf(double) yields only digits, '.', '-' and possibly 'E', for
                // example "2.3522". These are all legal in a form body, so the value is not
                // encoded.
                postBody += String.valueOf(location.getLongitude());
                postBody += "&latitude=";
                postBody += String.valueOf(location.getLatitude());
            }

            HttpResponse response = FLWebservices.callHttpWithPostBody(url, postBody, getAuthorizationString(context));
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String jsonString = sb.toString();

            if (jsonString != null && jsonString.length() > 0) {
                result = new JSONObject(jsonString);
            }
        } catch (Exception e) {
            Log.v(TAG, "Error in liveReport() : " + e.getMessage());
        }
        return result;
    }

    /**
     * Removes an author from the user's favorites with an authorised GET, the id appended right
     * after "author=". It differs from addFavoriteWithIdEditor only in the service path.
     */
    public static JSONObject removeFavoriteWithIdEditor(Context context, int idEditor)  {
        JSONObject result = null;

        try {
            String url = kURLBase + kServiceFavoriteDel + String.valueOf(idEditor);

            HttpResponse response = FLWebservices.callHttp(url, getAuthorizationString(context));
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String jsonString = sb.toString();

            if (jsonString != null && jsonString.length() > 0) {
                result = new JSONObject(jsonString);
            }
        } catch (Exception e) {
            Log.v(TAG, "Error in removeFavoriteWithIdEditor() : "+ e.getMessage());
        }

        return result;
    }

    /**
     * Adds an author to the favorites with an authorised GET. It is built the same way as
     * removeFavoriteWithIdEditor.
     */
    public static JSONObject addFavoriteWithIdEditor(Context context, int idEditor) {
        JSONObject result = null;
        try {
            String url = kURLBase + kServiceFavoriteAdd + String.valueOf(idEditor);

            HttpResponse response = FLWebservices.callHttp(url, getAuthorizationString(context));
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String jsonString = sb.toString();

            if (jsonString != null && jsonString.length() > 0) {
                result = new JSONObject(jsonString);
            }
        } catch (Exception e) {
            Log.v(TAG, "Error in addFavoriteWithIdEditor() : "+ e.getMessage());
        }

        return result;
    }

    /**
     * Posts read data for this device, identified by Settings.Secure.ANDROID_ID, with the app id.
     * Returns the parsed reply or null.
     */
    public static JSONObject sendReadings(Context context,String reads) {
        JSONObject returned = null;
        try {
            String url = kURLBase + kServiceReads;

            String postBody = "app=" + FLUtils.idApp;

            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            postBody += "&identifier=";
            postBody += android_id;
            postBody += "&reads=";
            // reads is appended without encoding, so the caller must pass it already form-encoded.
            // Any '&', '=' or '+' in it would otherwise change the fields the server sees.
            postBody += reads;
            HttpResponse response = FLWebservices.callHttpWithPostBody(url, postBody, getAuthorizationString(context));
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String jsonString = sb.toString();

            // Print the response in chunks of 1000 characters
            for(int i=0;i<=jsonString.length()/1000;i++){
                int startindex = i*1000;
                int endindex = (i+1)*1000;
                if(endindex>jsonString.length()){
                    endindex=jsonString.length();
                }
                System.out.println(jsonString.substring(startindex,endindex));
            }

            if (jsonString != null && jsonString.length() > 0) {
                returned = new JSONObject(jsonString);
            }

        } catch (Exception e) {
            Log.v(TAG, "Error in sendReadings() : "+ e.getMessage());
        }

        return returned;
    }
    /**
     * Asks the URL-shortening service for a short form of longURL, with no Authorization header.
     * The input URL is returned unchanged unless every check below passes.
     */
    public static String shorten(Context context, String longURL){
        String urltoreturn = longURL;

        try {
            String bitlylinkstring = kServiceBitLy + URLEncoder.encode(longURL,"utf-8");

            HttpResponse response = FLWebservices.callHttp(bitlylinkstring,null);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String jsonString = sb.toString();

            if (jsonString != null && jsonString.length() > 0) {
                JSONObject obj = new JSONObject(jsonString);
                // The reply must have errorCode 0 and a "results" object keyed by the exact long
                // URL as sent, holding a "shortUrl". A non-numeric errorCode makes getInt throw,
                // and the catch then keeps the long URL.
                if((obj.has("errorCode")) && (obj.getInt("errorCode")==0)) {
                    if((obj.has("results"))&&(obj.get("results") instanceof JSONObject)){
                        JSONObject results = obj.getJSONObject("results");
                        results.keys();
                        if((results.has(longURL))&&(results.get(longURL) instanceof JSONObject)){
                            JSONObject shortObj = results.getJSONObject(longURL);
                            if(shortObj.has("shortUrl")){
                                urltoreturn = shortObj.getString("shortUrl");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.v(TAG, "Error in shorten() : "+ e.getMessage());
        }

        return urltoreturn;
    }

    /**
     * Registers the push token and device details with a GET. It returns true as soon as the reply
     * body is non-empty, whatever its contents, and false on an empty body or any exception.
     */
    public static boolean registerToPushNotificationWithToken(Context context, String registrationId){
        boolean toreturn=false;
        try{
            PackageInfo pinfo = null;
            try {
                pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String versionNumber= "";
            if(pinfo!=null)
                versionNumber=pinfo.versionName;


            System.out.println("[registerToPushNotificationWithToken] Connection...");

            // A second package lookup. A NameNotFoundException here is not caught locally, so it
            // reaches the outer catch and the method returns false.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // on recupere la version de l'appli
            String versionName = pInfo.versionName;

            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            // Avoids repeating the maker name. Manufacturer "Acme" with model "Acme X1" gives
            // "Acme X1", and model "X1" gives "Acme X1" too.
            if (model.startsWith(manufacturer)) {
                manufacturer = model;
            } else {
                manufacturer += " " +model;
            }

            StringBuilder url = new StringBuilder(kURLBase+kServicePush+FLUtils.idApp);
            url.append("&registration_id="+registrationId);
            url.append("&udid="+Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            // Build.VERSION.CODENAME is "REL" on release builds, so this sends the codename, not
            // the numeric version. The release number goes in deviceversion.
            url.append("&os="+android.os.Build.VERSION.CODENAME);
            url.append("&app_id="+FLUtils.idApp);
            // The status follows the app's push setting. When push is off, the device is reported
            // as "uninstalled" rather than left out.
            url.append("&status="+(FLSettingsManager.pushNotification(context) ? "active" : "uninstalled"));
            url.append("&appversion="+versionName);
            url.append("&devicemodel="+ URLEncoder.encode(manufacturer, "utf-8"));
            url.append("&deviceversion="+android.os.Build.VERSION.RELEASE);
            url.append("&android=1");

            System.out.println("url register " + url);
            HttpResponse response = FLWebservices.callHttp(url.toString(), null);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String jsonString = sb.toString();

            if (jsonString != null && jsonString.length() > 0) {
                toreturn=true;
            } else
                System.out.println("[registerWithDeviceToken] Getting Response failed : ");

        } catch (Exception e) {
            System.out.println("[registerWithDeviceToken] Exception = " + e.getMessage());
        }
        return toreturn;
    }

    public static String getAuthorizationString(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String email = pref.getString("email", "");
        String password = pref.getString("RenlaLorPassword", "");
        if (email == null || email.length() == 0 || password == null || password.length() == 0) {
            return "";
        }
        return "Basic " + Base64.encodeToString((email + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    /**
     * POSTs postBody as UTF-8 form data with 10-second connect and read timeouts. Every exception
     * is caught here, so the declared exceptions never reach the caller, and failure shows up only
     * as a null return.
     */
    public static HttpResponse callHttpWithPostBody(String url, String postBody, String authorizationString) throws UnsupportedEncodingException, IOException, ClientProtocolException {

        try {
            HttpClient httpclient = new DefaultHttpClient();
            // Timeout en millisecondes
            BasicHttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpPost httppost = new HttpPost(url);
            httppost.setParams(httpParameters);
            StringEntity entity = new StringEntity(postBody, "UTF-8");
            httppost.setEntity(entity);

            // Only a non-empty value is sent, so passing "" or null makes the request
            // unauthenticated.
            if (authorizationString != null && authorizationString.length() > 0) {
                httppost.setHeader("Authorization", authorizationString);
            }
            httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");

            return httpclient.execute(httppost);

        } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;
        }
    }

    /**
     * GETs url with 10-second connect and read timeouts and an Authorization header only when the
     * value is non-empty. Unlike callHttpWithPostBody, it lets exceptions propagate, and every
     * caller catches them.
     */
    public static HttpResponse callHttp(String url, String authorizationString) throws UnsupportedEncodingException, IOException, ClientProtocolException {
        HttpGet httpGet = new HttpGet(url);
        if (authorizationString != null && authorizationString.length() > 0) {
            httpGet.setHeader("Authorization", authorizationString);
        }

        BasicHttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // A new client is built for each call, so no connection or cookie state carries over
        // between requests.
        HttpClient client = new DefaultHttpClient(httpParameters);
        return client.execute(httpGet);
    }
}
