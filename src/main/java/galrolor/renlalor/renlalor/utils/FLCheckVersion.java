/*
 * Checks whether a newer version of the app is published and notifies a listener. checkVersion
 * starts a background task that fetches JSON for this package name from a version URL and reads
 * its "version" field. Back on the main thread, the task compares that string part by part with
 * the installed versionName and calls updateAvailable only when the published one is higher. The
 * listener must be set before the task completes. Network, parsing and comparison failures are all
 * swallowed, so they simply produce no callback.
 */
package galrolor.renlalor.renlalor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLCheckVersion {
    /**
     * Setting the system property APP_VERSION_URL overrides the default endpoint; the package name
     * is appended to it as the query value.
     */
    private static final String APP_VERSION_URL = System.getProperty("APP_VERSION_URL", "https://androidquery.appspot.com/api/market?app=");

    private FLCheckVersionListener onCheckVersionListener;

    public interface FLCheckVersionListener{
        public void updateAvailable(FLCheckVersion flCheckVersion);
    }

    public FLCheckVersionListener getOnCheckVersionListener() {
        return onCheckVersionListener;
    }

    public void setOnCheckVersionListener(FLCheckVersionListener onCheckVersionListener) {
        this.onCheckVersionListener = onCheckVersionListener;
    }

    public void checkVersion(Context context)
    {
        // A new task is created on each call, because an AsyncTask instance can execute only once.
        GetCurrentVersionTask getCurrentVersionTask = new GetCurrentVersionTask();
        getCurrentVersionTask.setContext(context);
        getCurrentVersionTask.startTask();
    }

    private static String getCurrentVersion(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context);
        // The empty string means "unknown". It is returned when the request, the reading or the
        // JSON parsing fails or when the key is absent, and onPostExecute skips the comparison for
        // it.
        String currentVersion = "";
        try {
            HttpResponse reponse = FLWebservices.callHttp(APP_VERSION_URL + context.getPackageName(),null);
            BufferedReader rd = new BufferedReader(new InputStreamReader(reponse.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators, which does not affect JSON parsing because
            // newlines are only whitespace there.
            while ((line = rd.readLine()) != null){
                sb.append(line);
            }
            String jsonResponse = sb.toString();
            if (jsonResponse != null && jsonResponse.length() > 0) {
                JSONObject jsonObject = new JSONObject(jsonResponse);
                if(jsonObject.has("version")) {
                    currentVersion = jsonObject.getString("version");
                }
            }
        } catch (Exception e) {}
        return currentVersion;
    }

    private class GetCurrentVersionTask extends FLAsyncTask {
        private Context context;
        private String currentVersion = "";

        public Context getContext() {
            return context;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // This runs on the worker thread. The result is kept in a field so that
                // onPostExecute, which AsyncTask runs afterwards on the main thread, can read it.
                currentVersion = getCurrentVersion(this.context);
            } catch (Exception e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            boolean updateAvailable = false;
            if(currentVersion.length() > 0) {
                try {
                    String[] currentVersionSplited = currentVersion.split("\\.");
                    PackageManager packageManager = this.context.getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(this.context.getPackageName(), 0);

                    // Compare major, then minor, then patch numbers of the published version against the installed one
                    String[] installedVersionSplited = packageInfo.versionName.split("\\.");
                    // Example: published "2.3.1" against installed "2.3.0" gives equal majors and
                    // minors, then 1 > 0 sets the flag; published "2.4" against installed "2.3.9"
                    // is decided at the minor, since 4 > 3.
                    if(currentVersionSplited.length > 0 && installedVersionSplited.length > 0) {
                        // A non-numeric part such as "1-beta" makes parseInt throw, and the catch
                        // below then ends the check with no callback.
                        int currentVersionFirst = Integer.parseInt(currentVersionSplited[0]);
                        int installedVersionFirst = Integer.parseInt(installedVersionSplited[0]);
                        if(currentVersionFirst > installedVersionFirst) {
                            updateAvailable = true;
                        }
                        else if(currentVersionFirst == installedVersionFirst) {
                            // When the majors match, a published version with more parts counts as
                            // newer: "2.3" against installed "2" sets the flag, while "2" against
                            // installed "2.3" never does; the same rule applies at the patch
                            // level.
                            if(currentVersionSplited.length > 1) {
                                if(installedVersionSplited.length > 1) {
                                    int currentVersionSecond = Integer.parseInt(currentVersionSplited[1]);
                                    int installedVersionSecond = Integer.parseInt(installedVersionSplited[1]);
                                    if(currentVersionSecond > installedVersionSecond) {
                                        updateAvailable = true;
                                    }
                                    else if(currentVersionSecond == installedVersionSecond) {
                                        if(currentVersionSplited.length > 2) {
                                            if(installedVersionSplited.length > 2) {
                                                int currentVersionThird = Integer.parseInt(currentVersionSplited[2]);
                                                int installedVersionThird = Integer.parseInt(installedVersionSplited[2]);
                                                if(currentVersionThird > installedVersionThird) {
                                                    updateAvailable = true;
                                                }
                                            }
                                            else {
                                                updateAvailable = true;
                                            }
                                        }
                                    }
                                }
                                else {
                                    updateAvailable = true;
                                }
                            }
                        }
                    }

                    if(updateAvailable) {
                        // The outer instance is passed so the listener can tell which checker
                        // reported. This runs on the main thread, so the listener may update the
                        // UI directly.
                        FLCheckVersion.this.onCheckVersionListener.updateAvailable(FLCheckVersion.this);
                    }
                } catch (Exception e) {}
            }
        }
    }
}
