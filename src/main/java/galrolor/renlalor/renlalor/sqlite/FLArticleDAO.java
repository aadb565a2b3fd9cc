/*
 * Keeps a local SQLite copy of the news feed in step with the server and reads it back as model
 * objects for the screens. updateConfig fetches one payload through FLWebservices and passes its
 * arrays to the save methods, which replace or upsert the categories, editors, favorites, top3 and
 * sponsored tables. It then calls cleanOldNews and finally stores the new last_update in shared
 * preferences. Every database method spins on FLUtils.lockBase(), sleeping 100 ms between tries,
 * opens its own QueriesLibrary, and clears FLUtils.baseIsLocked after closing it; none calls
 * another locking method while it holds the lock. Readers join news with readings, editors,
 * favorites and news_categories to build FLNews, FLSponsorise, FLCategory and FLTop3 objects, and
 * sendReadings forwards pending reading marks and flags them once the server answers status 0.
 */
package galrolor.renlalor.renlalor.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.models.FLCategory;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.models.FLSponsorise;
import galrolor.renlalor.renlalor.models.FLTop3;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

/**
 * Data access for news, categories, editors, favorites, readings, top3 and sponsored articles.
 */
public class FLArticleDAO {

    /**
     * -----. Config
     */

    public static void updateConfig(Context context) {

        // The preferences and a single editor are taken before the network call, and that editor
        // is used twice: once to record the -1 marker and once, after every save, to store the new
        // timestamp.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        long lastUpdate = sharedPref.getLong("last_update", 0);

        // getLong returns 0 for a key that was never written, so 0 means no sync has been recorded
        // yet. It is replaced by -1 both in memory and in preferences, so the first request sends
        // -1, and a later run that reads the stored marker sends -1 again rather than 0.
        if (lastUpdate == 0) {
            lastUpdate = -1;
            editor.putLong("last_update", -1);
            editor.apply();
        }

        // The last timestamp goes out with the request; a null result leaves every table and the
        // stored timestamp as they were, and the method simply returns.
        JSONObject jsonObject = FLWebservices.getConfigWithLastUpdate(context, lastUpdate);

        if (jsonObject != null) {

            long last_update = FLUtils.getLongValueFromJSON(jsonObject, "last_update");
            JSONArray jsonCategories = FLUtils.getJSONArrayFromJSON(jsonObject, "categories");
            JSONArray jsonAuthors = FLUtils.getJSONArrayFromJSON(jsonObject, "authors");
            JSONArray jsonFavorites = FLUtils.getJSONArrayFromJSON(jsonObject, "favorites");
            JSONArray jsonWidgets = FLUtils.getJSONArrayFromJSON(jsonObject, "widgets");
            JSONArray jsonTop3 = FLUtils.getJSONArrayFromJSON(jsonObject, "top3");
            JSONObject jsonWeather = FLUtils.getJSONObjectFromJSON(jsonObject, "weather");
            JSONArray jsonSponsorises = FLUtils.getJSONArrayFromJSON(jsonObject, "articles_sponsorises");
            JSONArray jsonCategoriesSponsorises = FLUtils.getJSONArrayFromJSON(jsonObject, "categories_articles_sponsorises");

            // The payload is applied only as a whole: last_update must be positive and the
            // categories, authors, widgets, top3 and both sponsored arrays must all be present.
            // Favorites and weather are optional and are checked again below. If any required part
            // is missing nothing is saved and the old timestamp is kept, so the next call repeats
            // the request from the same point.
            if (last_update > 0 && jsonCategories != null && jsonAuthors != null && jsonWidgets != null && jsonTop3 != null && jsonSponsorises != null && jsonCategoriesSponsorises != null) {

                // updateConfig holds no lock itself; each save method takes and releases the lock
                // on its own, so another DAO call can run between two saves. Categories and
                // editors are written first, then the optional favorites, widgets, top3, weather
                // and the two sponsored tables.
                saveCategories(context, jsonCategories);
                saveEditors(context, jsonAuthors);

                // Favorites are skipped only when the key is absent; an empty array still reaches
                // saveFavorites, which then empties the favorites table.
                if (jsonFavorites != null) {
                    saveFavorites(context, jsonFavorites);
                }

                FLWidgetDAO.saveWidgets(context, jsonWidgets);
                saveTop3(context, jsonTop3);

                if (jsonWeather != null) {
                    FLWeatherDAO.saveWeather(context, jsonWeather);
                }

                saveSponsorises(context, jsonSponsorises);
                saveSponsorisesCategories(context, jsonCategoriesSponsorises);

                // Pruning runs after the config is applied; besides news older than the cutoff it
                // also drops news_categories and readings rows whose news row no longer exists.
                cleanOldNews(context);

                // The timestamp is written only after every save has returned. A table write that
                // fails with an SQLException is logged inside its save method, so the timestamp
                // still advances in that case.
                editor.putLong("last_update", last_update);
                editor.apply();

            }

        }

    }

    public static void saveSponsorises(Context context, JSONArray jsonSponsorises) {

        // A null or empty array leaves the table as it was, so this path cannot empty the
        // sponsored list; a non-empty array replaces the whole table.
        if (jsonSponsorises != null && jsonSponsorises.length() != 0) {

            QueriesLibrary database = null;

            // The lock is a shared flag in FLUtils: lockBase() is polled every 100 ms until it
            // succeeds, and the flag is cleared by hand after the finally block. The wait sits
            // before the try, so the method blocks here for as long as another DAO call holds the
            // lock.
            while (!FLUtils.lockBase()) {
                SystemClock.sleep(100);
            }

            try {

                database = new QueriesLibrary(context);
                SQLiteDatabase db = database.getWritableDatabase();
                // The DELETE and all inserts share one explicit transaction, ended by the COMMIT
                // after the loop, so the table is emptied and refilled in a single commit while
                // other callers wait on the lock.
                db.execSQL("BEGIN;");
                db.execSQL("DELETE FROM sponsorises ");

                String requestInsert = "INSERT INTO sponsorises (id_sponsorise, ";
                requestInsert += "title, ";
                requestInsert += "content, ";
                requestInsert += "image, ";
                requestInsert += "link, ";
                requestInsert += "priority, ";
                requestInsert += "emplacement ";
                requestInsert += ") VALUES ( ?, ?, ?, ?, ?, ?, ?)";

                // Each row has its own try, so an entry that is not a JSON object or fails to
                // insert is logged and skipped while the other rows still go into the same
                // transaction.
                for (int i = 0; i < jsonSponsorises.length(); i++) {

                    try {

                        JSONObject jsonSponsorise = jsonSponsorises.getJSONObject(i);

                        // Arguments are added in the column order of requestInsert, and the JSON
                        // names differ from the columns: id_article_sponsored fills id_sponsorise,
                        // img_link fills image, article_link fills link and priorite fills
                        // priority. Every value is bound as a string.
                        List<String> args = new ArrayList<String>();
                        /*
                        id_article_sponsored
                        title
                        content
                        img_link
                        article_link
                        priorite
                        emplacement
                         */
                        args.add(FLUtils.getStringValueFromJSON(jsonSponsorise, "id_article_sponsored"));
                        args.add(FLUtils.getStringValueFromJSON(jsonSponsorise, "title"));
                        args.add(FLUtils.getStringValueFromJSON(jsonSponsorise, "content"));
                        args.add(FLUtils.getStringValueFromJSON(jsonSponsorise, "img_link"));
                        args.add(FLUtils.getStringValueFromJSON(jsonSponsorise, "article_link"));
                        args.add(FLUtils.getStringValueFromJSON(jsonSponsorise, "priorite"));
                        args.add(FLUtils.getStringValueFromJSON(jsonSponsorise, "emplacement"));

                        db.execSQL(requestInsert, args.toArray(new String[args.size()]));

                    } catch (Exception e) {
                        Log.v("FLArticleDAO", "error while saving sponsorises : " + e);

                    }

                }

                db.execSQL("COMMIT;");

            } catch (SQLException e) {
                Log.v("FLArticleDAO", "error while saving sponsorises : " + e);

            } finally {

                // database is still null only when constructing QueriesLibrary threw, in which
                // case there is nothing to close.
                if (database != null) {

                    try {
                        database.close();
                    } catch (Exception e) {
                        Log.v("FLArticleDAO", "error while saving sponsorises : " + e);
                    }

                }

            }

            // Clearing the shared flag releases the lock taken by the spin loop above, letting the
            // next waiting DAO call through.
            FLUtils.baseIsLocked = false;

        }

    }

    public static void saveSponsorisesCategories(Context context, JSONArray jsonCategoriesSponsorises) {

        // As with saveSponsorises, a null or empty array keeps the old links; otherwise the link
        // table is wiped and rebuilt inside one transaction.
        if (jsonCategoriesSponsorises != null && jsonCategoriesSponsorises.length() != 0) {

            QueriesLibrary database = null;

            while (!FLUtils.lockBase()) {
                SystemClock.sleep(100);
            }

            try {

                database = new QueriesLibrary(context);
                SQLiteDatabase db = database.getWritableDatabase();
                db.execSQL("BEGIN;");
                db.execSQL("DELETE FROM sponsorises_categories ");

                String requestInsert = "INSERT INTO sponsorises_categories (";
                requestInsert += "sponsorise_id, ";
                requestInsert += "category_id ";
                requestInsert += ") VALUES ( ?, ? )";

                for (int i = 0; i < jsonCategoriesSponsorises.length(); i++) {

                    try {

                        JSONObject jsonCategoriesSponsorise = jsonCategoriesSponsorises.getJSONObject(i);

                        // Each row links one sponsored item to one category: id_article_sponsored
                        // fills sponsorise_id and id_category fills category_id. These links are
                        // what randomSponsorisesWithId and randomSponsoriseWithIdCategory join on
                        // to pick items.
                        List<String> args = new ArrayList<String>();
                        /*
                        id_article_sponsored
                        id_category
                         */
                        args.add(FLUtils.getStringValueFromJSON(jsonCategoriesSponsorise, "id_article_sponsored"));
                        args.add(FLUtils.getStringValueFromJSON(jsonCategoriesSponsorise, "id_category"));

                        db.execSQL(requestInsert, args.toArray(new String[args.size()]));

                    } catch (Exception e) {
                        Log.v("FLArticleDAO", "error while saving sponsorise categories : " + e);

                    }

                }

                db.execSQL("COMMIT;");

            } catch (SQLException e) {
                Log.v("FLArticleDAO", "error while saving sponsorise categories : " + e);

            } finally {

                if (database != null) {

                    try {
                        database.close();
                    } catch (Exception e) {
                        Log.v("FLArticleDAO", "error while saving sponsorise categories : " + e);
                    }

                }

            }

            FLUtils.baseIsLocked = false;

        }

    }

    public static void saveCategories(Context context, JSONArray jsonCategories) {

        // Categories are fully replaced, so the selected flags stored here always come from the
        // payload and any earlier local value is lost.
        if (jsonCategories != null && jsonCategories.length() != 0) {

            QueriesLibrary database = null;

            while (!FLUtils.lockBase()) {
                SystemClock.sleep(100);
            }

            try {

                database = new QueriesLibrary(context);
                SQLiteDatabase db = database.getWritableDatabase();
                db.execSQL("BEGIN;");
                db.execSQL("DELETE FROM categories ");

                String requestInsert = "INSERT INTO categories (id_category, ";
                requestInsert += "name, ";
                requestInsert += "position, ";
                requestInsert += "selected ";
                requestInsert += ") VALUES (?, ?, ?, ?)";

                for (int i = 0; i < jsonCategories.length(); i++) {

                    try {

                        JSONObject jsonCategory = jsonCategories.getJSONObject(i);

                        List<String> args = new ArrayList<String>();
                        /*
                        position
                        id
                        name
                        selected
                         */
                        args.add(FLUtils.getStringValueFromJSON(jsonCategory, "id"));
                        args.add(FLUtils.getStringValueFromJSON(jsonCategory, "name"));
                        args.add(FLUtils.getStringValueFromJSON(jsonCategory, "position"));
                        // selected is stored as 1 only when the JSON text is exactly "true"; any
                        // other text, such as "1" or "false", stores 0. categories() turns 1 back
                        // into true, and the fallback query in randomSponsorisesWithId filters on
                        // selected = 1.
                        args.add(FLUtils.getStringValueFromJSON(jsonCategory, "selected").contentEquals("true") ? "1" : "0");

                        db.execSQL(requestInsert, args.toArray(new String[args.size()]));

                    } catch (Exception e) {
                        Log.v("FLArticleDAO", "error while saving categories : " + e);

                    }

                }

                db.execSQL("COMMIT;");

            } catch (SQLException e) {
                Log.v("FLArticleDAO", "error while saving categories : " + e);

            } finally {

                if (database != null) {

                    try {
                        database.close();
                    } catch (Exception e) {
                        Log.v("FLArticleDAO", "error while saving categories : " + e);
                    }

                }

            }

            FLUtils.baseIsLocked = false;

        }

    }

    public static void saveEditors(Context context, JSONArray jsonAuthors) {

        // Editors are upserted rather than replaced: nothing is deleted first, so an editor
        // missing from the payload stays in the table, and the deleted column is only stored as
        // received.
        if (jsonAuthors != null && jsonAuthors.length() != 0) {

            QueriesLibrary database = null;

            while (!FLUtils.lockBase()) {
                SystemClock.sleep(100);
            }

            try {

                database = new QueriesLibrary(context);
                SQLiteDatabase db = database.getWritableDatabase();
                db.execSQL("BEGIN;");

                String requestInsert = "INSERT OR REPLACE INTO editors (id_editor, ";
                requestInsert += "name, ";
                requestInsert += "logo, ";
                requestInsert += "message, ";
                requestInsert += "message_url, ";
                requestInsert += "banner, ";
                requestInsert += "banner_url, ";
                requestInsert += "banner_width, ";
                requestInsert += "banner_height, ";
                requestInsert += "pub_active, ";
                requestInsert += "deleted ";
                requestInsert += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                for (int i = 0; i < jsonAuthors.length(); i++) {

                    try {

                        JSONObject jsonEditor = jsonAuthors.getJSONObject(i);

                        List<String> args = new ArrayList<String>();
                        /*
                            id
                            name
                            logo
                            message
                            message_url
                            banner
                            banner_url
                            banner_width
                            banner_height
                            pub_active
                            deleted
                         */
                        args.add(FLUtils.getStringValueFromJSON(jsonEditor, "id"));
                        args.add(FLUtils.getStringValueFromJSON(jsonEditor, "name"));
                        // The logo's plain-http admin host prefix is rewritten to https before
                        // storage; logos on other hosts pass through unchanged.
                        args.add(FLUtils.getStringValueFromJSON(jsonEditor, "logo").replace("http://admin.newsportal.example", "https://admin.newsportal.example"));
                        args.add(FLUtils.getStringValueFromJSON(jsonEditor, "message"));
                        args.add(FLUtils.getStringValueFromJSON(jsonEditor, "message_url"));
                        args.add(FLUtils.getStringValueFromJSON(jsonEditor, "banner"));
                        args.add(FLUtils.getStringValueFromJSON(jsonEditor, "banner_url"));
                        args.add(FLUtils.getStringValueFromJSON(jsonEditor, "banner_width"));
                        args.add(FLUtils.getStringValueFromJSON(jsonEditor, "banner_height"));
                        // pub_active is kept as the raw JSON text; the news readers treat an
                        // editor as having pub active only when that text is exactly "true".
                        args.add(FLUtils.getStringValueFromJSON(jsonEditor, "pub_active"));
                        args.add(FLUtils.getStringValueFromJSON(jsonEditor, "deleted"));

                        db.execSQL(requestInsert, args.toArray(new String[args.size()]));

                    } catch (Exception e) {
                        Log.v("FLArticleDAO", "error while saving editors : " + e);

                    }

                }

                db.execSQL("COMMIT;");

            } catch (SQLException e) {
                Log.v("FLArticleDAO", "error while saving editors : " + e);

            } finally {

                if (database != null) {

                    try {
                        database.close();
                    } catch (Exception e) {
                        Log.v("FLArticleDAO", "error while saving editors : " + e);
                    }

                }

            }

            FLUtils.baseIsLocked = false;

        }

    }

    public static void saveFavorites(Context context, JSONArray jsonFavorites) {

        // Only null is rejected here: an empty array still opens the transaction, deletes every
        // favorite and inserts nothing, so the payload can clear the list.
        if (jsonFavorites != null) {

            QueriesLibrary database = null;

            while (!FLUtils.lockBase()) {
                SystemClock.sleep(100);
            }

            try {

                database = new QueriesLibrary(context);
                SQLiteDatabase db = database.getWritableDatabase();
                db.execSQL("BEGIN;");
                db.execSQL("DELETE FROM favorites ");

                String requestInsert = "INSERT INTO favorites (id_editor ";
                requestInsert += ") VALUES ( ? )";

                for (int i = 0; i < jsonFavorites.length(); i++) {

                    try {

                        // Favorites arrive as a plain array of editor ids; getInt throws for an
                        // entry that cannot be read as an int, and that entry is logged and
                        // skipped.
                        int idEditor = jsonFavorites.getInt(i);

                        List<String> args = new ArrayList<String>();

                        args.add(String.valueOf(idEditor));

                        db.execSQL(requestInsert, args.toArray(new String[args.size()]));

                    } catch (Exception e) {
                        Log.v("FLArticleDAO", "error while saving favorites : " + e);

                    }

                }

                db.execSQL("COMMIT;");

            } catch (SQLException e) {
                Log.v("FLArticleDAO", "error while saving favorites : " + e);

            } finally {

                if (database != null) {

                    try {
                        database.close();
                    } catch (Exception e) {
                        Log.v("FLArticleDAO", "error while saving favorites : " + e);
                    }

                }

            }

            FLUtils.baseIsLocked = false;

        }

    }

    public static void saveTop3(Context context, JSONArray jsonTops) {

        // A null or empty array leaves the table unchanged.
        if (jsonTops != null && jsonTops.length() != 0) {

            QueriesLibrary database = null;

            while (!FLUtils.lockBase()) {
                SystemClock.sleep(100);
            }

            try {

                database = new QueriesLibrary(context);
                SQLiteDatabase db = database.getWritableDatabase();
                // No DELETE runs before the inserts: INSERT OR REPLACE overwrites a row only where
                // it conflicts with the table's keys, so rows the payload does not touch remain
                // and top3() returns them as well.
                db.execSQL("BEGIN;");

                String requestInsert = "INSERT OR REPLACE INTO top3 (position, ";
                requestInsert += "news_id, ";
                requestInsert += "title ";
                requestInsert += ") VALUES (?, ?, ?);";

                for (int i = 0; i < jsonTops.length(); i++) {

                    try {

                        JSONObject jsonTop = jsonTops.getJSONObject(i);

                        List<String> args = new ArrayList<String>();
                        /*
                        position
                        id
                        title
                         */
                        args.add(FLUtils.getStringValueFromJSON(jsonTop, "position"));
                        // The JSON id is stored as news_id; top3() joins it with readings to flag
                        // entries the user has already opened.
                        args.add(FLUtils.getStringValueFromJSON(jsonTop, "id"));
                        args.add(FLUtils.getStringValueFromJSON(jsonTop, "title"));

                        db.execSQL(requestInsert, args.toArray(new String[args.size()]));

                    } catch (Exception e) {
                        Log.v("FLArticleDAO", "error while saving top3 : " + e);

                    }

                }

                db.execSQL("COMMIT;");

            } catch (SQLException e) {
                Log.v("FLArticleDAO", "error while saving top3 : " + e);

            } finally {

                if (database != null) {

                    try {
                        database.close();
                    } catch (Exception e) {
                        Log.v("FLArticleDAO", "error while saving top3 : " + e);
                    }

                }

            }

            FLUtils.baseIsLocked = false;

        }

    }

    /**
     * -----. Categories
     */

    public static ArrayList<FLCategory> categories(Context context) {

        // Returns an empty list, not null, when there are no rows or the query fails.
        ArrayList<FLCategory> categories = new ArrayList<FLCategory>();

        QueriesLibrary database = null;
        Cursor cursor = null;

        while (!FLUtils.lockBase()) {
            SystemClock.sleep(100);
        }

        try {

            database = new QueriesLibrary(context);
            SQLiteDatabase db = database.getWritableDatabase();
            db.execSQL("BEGIN;");

            // COALESCE turns null columns into 0 or '', so the getters below never see SQL null;
            // ordering uses the position saved from the payload.
            String requestSelect = "SELECT COALESCE(id_category, 0), ";
            requestSelect += "COALESCE(name, ''), ";
            requestSelect += "COALESCE(selected, 0) ";
            requestSelect += "FROM categories ";
            requestSelect += "ORDER BY position ASC ";

            cursor = db.rawQuery(requestSelect, null);

            while (cursor.moveToNext()) {

                FLCategory category = new FLCategory();
                category.setIdCategory(cursor.getInt(0));
                category.setName(cursor.getString(1));
                // Only the stored value 1 counts as selected, matching the 1/0 written by
                // saveCategories.
                category.setSelected(cursor.getInt(2) == 1);

                categories.add(category);

            }

            db.execSQL("COMMIT;");

        } catch (SQLException e) {
            Log.v("FLArticleDAO", "error while getting categorites : " + e);

        } finally {

            if (database != null) {

                // The cursor can only be non-null once database was set, so closing it inside this
                // check covers every case.
                if (cursor != null) {
                    cursor.close();
                }

                try {
                    database.close();
                } catch (Exception e) {
                    Log.v("FLArticleDAO", "error while getting categorites : " + e);
                }

            }

        }

        FLUtils.baseIsLocked = false;

        return categories;

    }

    /**
     * Count favorites number
     */

    public static int countFavorites(Context context) {

        // Stays 0 when the query fails, so callers cannot tell an error from an empty favorites
        // table.
        int countFavorites = 0;

        QueriesLibrary database = null;
        Cursor cursor = null;

        while (!FLUtils.lockBase()) {
            SystemClock.sleep(100);
        }

        try {

            database = new QueriesLibrary(context);
            SQLiteDatabase db = database.getWritableDatabase();
            db.execSQL("BEGIN;");

            String requestSelect = "SELECT COUNT(*) ";
            requestSelect += "FROM favorites ";

            cursor = db.rawQuery(requestSelect, null);

            // COUNT(*) yields exactly one row, so the loop assigns once.
            while (cursor.moveToNext()) {
                countFavorites = cursor.getInt(0);
            }

            db.execSQL("COMMIT;");

        } catch (SQLException e) {
            Log.v("FLArticleDAO", "error while counting favorites : " + e);

        } finally {

            if (database != null) {

                if (cursor != null) {
                    cursor.close();
                }

                try {
                    database.close();
                } catch (Exception e) {
                    Log.v("FLArticleDAO", "error while counting favorites : " + e);
                }

            }

        }

        FLUtils.baseIsLocked = false;

        return countFavorites;

    }

    /**
     * -----. News
     */

    public static void cleanOldNews(Context context) {

        QueriesLibrary database = null;

        while (!FLUtils.lockBase()) {
            SystemClock.sleep(100);
        }

        try {

            database = new QueriesLibrary(context);
            SQLiteDatabase db = database.getWritableDatabase();
            db.execSQL("BEGIN;");

            // news older than 30 days are removed
            long currentDate = System.currentTimeMillis();
            // 2.592E9 ms is 30 × 24 × 3600 × 1000. With a clock at 3,000,000,000 ms, limitDate is
            // 408,000,000 ms and limitDateSeconds is 408,000. The division by 1000 matches
            // news.date, which is kept in seconds: the readers multiply it by 1000 to build a
            // Date.
            double limitDate = currentDate - 2.592E9;
            long limitDateSeconds = ((long) limitDate) / 1000;

            String[] args = new String[1];
            args[0] = String.valueOf(limitDateSeconds);

            // Links of news older than the bound are removed through the date test; the NOT IN
            // branch also removes links whose news row is already missing, such as those left
            // behind by cleanNewsForCategory.
            String requestDeleteCategories = "DELETE FROM news_categories WHERE news_id IN ";
            requestDeleteCategories += "(SELECT id_news ";
            requestDeleteCategories += "FROM news ";
            requestDeleteCategories += "WHERE date < ?) ";
            requestDeleteCategories += "OR news_id NOT IN ";
            requestDeleteCategories += "(SELECT id_news ";
            requestDeleteCategories += "FROM news) ";

            db.execSQL(requestDeleteCategories, args);

            // Reading marks are pruned the same way, so a mark for a removed news disappears even
            // if sended is still 0 and sendReadings never sent it.
            String requestDeleteReadings = "DELETE FROM readings WHERE id_news IN ";
            requestDeleteReadings += "(SELECT id_news ";
            requestDeleteReadings += "FROM news ";
            requestDeleteReadings += "WHERE date < ?) ";
            requestDeleteReadings += "OR id_news NOT IN ";
            requestDeleteReadings += "(SELECT id_news ";
            requestDeleteReadings += "FROM news) ";

            db.execSQL(requestDeleteReadings, args);

            String requestDelete = "DELETE FROM news ";
            requestDelete += "WHERE date < ? ";

            db.execSQL(requestDelete, args);

            db.execSQL("COMMIT;");

        } catch (SQLException e) {
            Log.v("FLArticleDAO", "error while cleaning old news : " + e);

        } finally {

            if (database != null) {

                try {
                    database.close();
                } catch (Exception e) {
                    Log.v("FLArticleDAO", "error while cleaning old news : " + e);
                }

            }

        }

        FLUtils.baseIsLocked = false;

    }

    public static void cleanNewsForCategory(Context context, int idCategory) {

        QueriesLibrary database = null;

        while (!FLUtils.lockBase()) {
            SystemClock.sleep(100);
        }

        try {

            database = new QueriesLibrary(context);
            SQLiteDatabase db = database.getWritableDatabase();
            db.execSQL("BEGIN;");

            // Only news rows are deleted; their news_categories and readings rows stay until
            // cleanOldNews removes rows whose news no longer exists. A news that also belongs to
            // other categories disappears from those lists too, because the row itself is gone.
            String requestDelete = "DELETE FROM news WHERE id_news IN (";
            requestDelete += "SELECT news_id ";
            requestDelete += "FROM news_categories ";
            requestDelete += "WHERE category_id = ? ";
            requestDelete += ") ";

            db.execSQL(requestDelete, new String[]{String.valueOf(idCategory)});

            db.execSQL("COMMIT;");

        } catch (Exception e) {
            Log.v("FLArticleDAO", "error while cleanNewsForCategory: " + e);

        } finally {

            if (database != null) {

                try {
                    database.close();
                } catch (Exception e) {
                    Log.v("FLArticleDAO", "error while cleanNewsForCategory : " + e);
                }

            }

        }

        FLUtils.baseIsLocked = false;

    }

    public static void saveNews(Context context, JSONArray jsonNews) {

        // A null or empty array does nothing. Unlike the config savers there is no per-row try
        // here: a JSONException from a malformed entry jumps straight to the catch below and
        // COMMIT is not reached for this batch.
        if (jsonNews != null && jsonNews.length() != 0) {

            QueriesLibrary database = null;

            while (!FLUtils.lockBase()) {
                SystemClock.sleep(100);
            }

            try {

                database = new QueriesLibrary(context);
                SQLiteDatabase db = database.getWritableDatabase();
                db.execSQL("BEGIN;");

                // Existing links for every incoming id are deleted first, so a news whose
                // categories changed keeps only the new set; the links are re-added in the third
                // loop.
                String requestDeleteCategories = "DELETE FROM news_categories ";
                requestDeleteCategories += "WHERE news_id = ? ";

                for (int i = 0; i < jsonNews.length(); i++) {

                    JSONObject jsonNew = jsonNews.getJSONObject(i);
                    db.execSQL(requestDeleteCategories, new String[]{FLUtils.getStringValueFromJSON(jsonNew, "id")});

                }

                // INSERT OR REPLACE lets a news already stored be overwritten with fresh values
                // where its id_news conflicts with a stored row, instead of failing.
                String requestInsert = "INSERT OR REPLACE INTO news (id_news, ";
                requestInsert += "title, ";
                requestInsert += "editor_id, ";
                requestInsert += "date, ";
                requestInsert += "content, ";
                requestInsert += "image, ";
                requestInsert += "longitude, ";
                requestInsert += "latitude, ";
                requestInsert += "link, ";
                requestInsert += "movie_link, ";
                requestInsert += "type_video, ";
                requestInsert += "source, ";
                requestInsert += "keyword, ";
                requestInsert += "red, ";
                requestInsert += "green, ";
                requestInsert += "blue, ";
                requestInsert += "premium, ";
                requestInsert += "a_la_une ";
                requestInsert += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                for (int i = 0; i < jsonNews.length(); i++) {

                    JSONObject jsonNew = jsonNews.getJSONObject(i);

                    List<String> args = new ArrayList<String>();
                    /*
                    id
                    title
                    editor
                    date
                    content
                    image
                    longitude
                    latitude
                    link
                    movie_link
                    type_video
                    source
                    keyword
                    r
                    v
                    b
                    premium
                    a_la_une
                     */
                    args.add(FLUtils.getStringValueFromJSON(jsonNew, "id"));
                    args.add(FLUtils.getStringValueFromJSON(jsonNew, "title"));
                    args.add(FLUtils.getStringValueFromJSON(jsonNew, "editor"));
                    // date is stored as received; the readers and cleanOldNews treat it as
                    // seconds.
                    args.add(FLUtils.getStringValueFromJSON(jsonNew, "date"));
                    args.add(FLUtils.getStringValueFromJSON(jsonNew, "content"));
                    // The image's plain-http media host prefix is rewritten to https; images on
                    // other hosts are stored unchanged.
                    args.add(FLUtils.getStringValueFromJSON(jsonNew, "image").replace("http://medias.newsportal.example", "https://medias.newsportal.example"));
                    args.add(FLUtils.getStringValueFromJSON(jsonNew, "longitude"));
                    args.add(FLUtils.getStringValueFromJSON(jsonNew, "latitude"));
                    args.add(FLUtils.getStringValueFromJSON(jsonNew, "link"));
                    args.add(FLUtils.getStringValueFromJSON(jsonNew, "movie_link"));
                    args.add(FLUtils.getStringValueFromJSON(jsonNew, "type_video"));
                    args.add(FLUtils.getStringValueFromJSON(jsonNew, "source"));
                    args.add(FLUtils.getStringValueFromJSON(jsonNew, "keyword"));
                    // The r, v and b keys fill the red, green and blue columns in that order.
                    args.add(FLUtils.getStringValueFromJSON(jsonNew, "r"));
                    args.add(FLUtils.getStringValueFromJSON(jsonNew, "v"));
                    args.add(FLUtils.getStringValueFromJSON(jsonNew, "b"));
                    // premium and a_la_une are read as booleans and stored as 1 or 0, which the
                    // readers compare with 1.
                    args.add(FLUtils.getBooleanValueFromJSON(jsonNew, "premium") ? "1" : "0");
                    args.add(FLUtils.getBooleanValueFromJSON(jsonNew, "a_la_une") ? "1" : "0");

                    db.execSQL(requestInsert, args.toArray(new String[args.size()]));

                }

                String requestInsertCategories = "INSERT INTO news_categories (news_id, ";
                requestInsertCategories += "category_id ";
                requestInsertCategories += ") VALUES (?, ?)";

                for (int i = 0; i < jsonNews.length(); i++) {

                    JSONObject jsonNew = jsonNews.getJSONObject(i);

                    // A news without a categories key, or with an empty array, gets no links, so
                    // it never appears in a category list or among the suggestions of
                    // randomNewsWithoutId.
                    if (jsonNew.has("categories")) {

                        JSONArray jsonCategories = jsonNew.getJSONArray("categories");

                        if (jsonCategories != null && jsonCategories.length() > 0) {

                            for (int j = 0; j < jsonCategories.length(); j++) {

                                // Each category id becomes one (news_id, category_id) row: news 7
                                // with categories [2, 5] inserts (7, 2) and (7, 5).
                                int idCategory = jsonCategories.getInt(j);

                                List<String> args = new ArrayList<String>();
                                /*
                                id
                                category
                                 */
                                args.add(FLUtils.getStringValueFromJSON(jsonNew, "id"));
                                args.add(String.valueOf(idCategory));

                                db.execSQL(requestInsertCategories, args.toArray(new String[args.size()]));

                            }

                        }

                    }

                }

                db.execSQL("COMMIT;");

            } catch (Exception e) {
                Log.v("FLArticleDAO", "error while saving news : " + e);

            } finally {

                if (database != null) {

                    try {
                        database.close();
                    } catch (Exception e) {
                        Log.v("FLArticleDAO", "error while saving news : " + e);
                    }

                }


            }

            FLUtils.baseIsLocked = false;

        }

    }

    public static ArrayList<FLNews> newsWithIdCategory(Context context, int startIdNews, int idCategory, String keyword, int limit, int offset) {

        // news stays null unless the query returns at least one row, so callers get null both for
        // no results and for a failed query, unlike the other readers here that return an empty
        // list.
        ArrayList<FLNews> news = null;

        QueriesLibrary database = null;
        Cursor cursor = null;

        while (!FLUtils.lockBase()) {
            SystemClock.sleep(100);
        }

        try {

            database = new QueriesLibrary(context);
            SQLiteDatabase db = database.getWritableDatabase();
            db.execSQL("BEGIN;");

            // Featured news are sorted first only in the category and favorites modes; a
            // single-news lookup and a keyword search order by date alone.
            boolean hasALaUneRequest = true;

            // The cursor is read by index below, so a column added or moved here must be matched
            // at the same index in the mapping loop. COALESCE gives each column a default so no
            // getter sees null.
            String requestSelect = "SELECT COALESCE(news.id_news, 0), ";
            requestSelect += "COALESCE(news.title, ''), ";
            requestSelect += "COALESCE(news.date, 0), ";
            requestSelect += "COALESCE(news.content, ''), ";
            requestSelect += "COALESCE(news.image, ''), ";
            requestSelect += "COALESCE(news.longitude, 0.0), ";
            requestSelect += "COALESCE(news.latitude, 0.0), ";
            requestSelect += "COALESCE(news.link, ''), ";
            requestSelect += "COALESCE(news.movie_link, ''), ";
            requestSelect += "COALESCE(news.type_video, 0), ";
            requestSelect += "COALESCE(news.source, ''), ";
            requestSelect += "COALESCE(news.keyword, ''), ";
            requestSelect += "COALESCE(news.red, 0), ";
            requestSelect += "COALESCE(news.green, 0), ";
            requestSelect += "COALESCE(news.blue, 0), ";
            requestSelect += "COALESCE(news.premium, 0), ";
            requestSelect += "COALESCE(news.a_la_une, 0), ";
            // Column 17 is 1 when a readings row exists for the news and 0 otherwise; column 28
            // works the same way for a favorites row of the news's editor.
            requestSelect += "COALESCE(readings.id_news, 0) > 0, ";
            requestSelect += "COALESCE(editors.id_editor, 0), ";
            requestSelect += "COALESCE(editors.name, ''), ";
            requestSelect += "COALESCE(editors.logo, ''), ";
            requestSelect += "COALESCE(editors.message, ''), ";
            requestSelect += "COALESCE(editors.message_url, ''), ";
            requestSelect += "COALESCE(editors.banner, ''), ";
            requestSelect += "COALESCE(editors.banner_url, ''), ";
            // Banner width and height default to 1, not 0, when the editor row or the value is
            // missing.
            requestSelect += "COALESCE(editors.banner_width, 1), ";
            requestSelect += "COALESCE(editors.banner_height, 1), ";
            requestSelect += "COALESCE(editors.pub_active, 0), ";
            requestSelect += "COALESCE(favorites.id_editor, 0) > 0 ";
            requestSelect += "FROM news ";
            // All three joins are LEFT JOINs, so a news whose editor is not stored still appears,
            // carrying the COALESCE defaults for its editor fields.
            requestSelect += "LEFT JOIN readings ";
            requestSelect += "ON (news.id_news = readings.id_news) ";
            requestSelect += "LEFT JOIN editors ";
            requestSelect += "ON (news.editor_id = editors.id_editor) ";
            requestSelect += "LEFT JOIN favorites ";
            requestSelect += "ON (editors.id_editor = favorites.id_editor) ";

            String[] args = null;

            // Only one mode applies, tried in this order: a positive startIdNews fetches that
            // single news, else a positive idCategory lists one category, else a non-empty keyword
            // matches news.keyword exactly, else the favorite editors' feed is returned. For
            // example startIdNews 0, idCategory 3 and keyword "x" lists category 3 and ignores the
            // keyword.
            if (startIdNews > 0) {
                requestSelect += "WHERE news.id_news = ? ";
                args = new String[3];
                args[0] = String.valueOf(startIdNews);
                args[1] = String.valueOf(limit);
                args[2] = String.valueOf(offset);
                hasALaUneRequest = false;
            } else if (idCategory > 0) {
                // The category join is appended only in this mode and has to come before WHERE.
                // Filtering on category_id keeps just the linked rows, so each news appears once
                // unless its link is duplicated.
                requestSelect += "LEFT JOIN news_categories ";
                requestSelect += "ON (news.id_news = news_categories.news_id) ";
                requestSelect += "WHERE news_categories.category_id = ? ";
                args = new String[3];
                args[0] = String.valueOf(idCategory);
                args[1] = String.valueOf(limit);
                args[2] = String.valueOf(offset);
            } else if (keyword != null && keyword.length() > 0) {
                requestSelect += "WHERE news.keyword = ? ";
                args = new String[3];
                args[0] = keyword;
                args[1] = String.valueOf(limit);
                args[2] = String.valueOf(offset);
                hasALaUneRequest = false;
            } else {
                // Without id, category or keyword, only news from favorite editors remain:
                // favorites.id_editor is null for the others, and the != 0 test drops those rows.
                requestSelect += "WHERE favorites.id_editor != 0 ";
                args = new String[2];
                args[0] = String.valueOf(limit);
                args[1] = String.valueOf(offset);
            }

            // news.id_news DESC breaks ties between news with the same date, giving a fixed order
            // that LIMIT and OFFSET can page through.
            requestSelect += "ORDER BY ";

            if (hasALaUneRequest) {
                requestSelect += "news.a_la_une DESC, ";
            }

            requestSelect += "news.date DESC, ";
            requestSelect += "news.id_news DESC ";
            // limit and offset are always the last two bound arguments; with limit 20 and offset
            // 40 the third page of 20 is returned.
            requestSelect += "LIMIT ? ";
            requestSelect += "OFFSET ? ";

            cursor = db.rawQuery(requestSelect, args);

            if (cursor.getCount() > 0) {

                news = new ArrayList<FLNews>();

                while (cursor.moveToNext()) {

                    FLNews oneNew = new FLNews();
                    oneNew.setIdNews(cursor.getInt(0));
                    oneNew.setTitle(cursor.getString(1));
                    // date is stored in seconds, so a stored 1000 becomes a Date of 1,000,000 ms.
                    oneNew.setDate(new Date(cursor.getLong(2) * 1000));
                    oneNew.setContent(cursor.getString(3));
                    oneNew.setImage(cursor.getString(4));
                    oneNew.setLongitude(cursor.getDouble(5));
                    oneNew.setLatitude(cursor.getDouble(6));
                    oneNew.setLink(cursor.getString(7));
                    oneNew.setMovieLink(cursor.getString(8));
                    // The type_video code goes through getTypeNews, so an unknown code becomes the
                    // text type.
                    oneNew.setType(getTypeNews(cursor.getInt(9)));
                    oneNew.setSource(cursor.getString(10));
                    oneNew.setKeyword(cursor.getString(11));
                    oneNew.setRed(cursor.getInt(12));
                    oneNew.setGreen(cursor.getInt(13));
                    oneNew.setBlue(cursor.getInt(14));
                    oneNew.setPremium(cursor.getInt(15) == 1);
                    oneNew.setaLaUne(cursor.getInt(16) == 1);
                    oneNew.setRead(cursor.getInt(17) == 1);

                    oneNew.getEditor().setIdEditor(cursor.getInt(18));
                    oneNew.getEditor().setName(cursor.getString(19));
                    oneNew.getEditor().setLogo(cursor.getString(20));
                    oneNew.getEditor().setMessage(cursor.getString(21));
                    oneNew.getEditor().setMessageUrl(cursor.getString(22));
                    oneNew.getEditor().setBanner(cursor.getString(23));
                    oneNew.getEditor().setBannerUrl(cursor.getString(24));
                    oneNew.getEditor().setBannerWidth(cursor.getDouble(25));
                    oneNew.getEditor().setBannerHeight(cursor.getDouble(26));
                    // The COALESCE default 0 comes back as "0", so an editor without the value
                    // counts as not having pub active.
                    oneNew.getEditor().setPubActive(cursor.getString(27).contentEquals("true"));
                    // Column 28 is a comparison result, which the cursor returns as "1" or "0", so
                    // only "1" marks the editor as a favorite.
                    oneNew.getEditor().setFavorite(cursor.getString(28).contentEquals("1"));

                    news.add(oneNew);

                }

            }

            db.execSQL("COMMIT;");

        } catch (SQLException e) {
            Log.v("FLArticleDAO", "error while getting news with category : " + e);

        } finally {

            if (database != null) {

                if (cursor != null) {
                    cursor.close();
                }

                try {
                    database.close();
                } catch (Exception e) {
                    Log.v("FLArticleDAO", "error while getting news with category : " + e);
                }

            }

        }

        FLUtils.baseIsLocked = false;

        return news;

    }

    public static ArrayList<FLNews> randomNewsWithoutId(Context context, int idNews, String keyword, int limit) {

        // Returns an empty list when nothing matches or the query fails.
        ArrayList<FLNews> news = new ArrayList<FLNews>();

        QueriesLibrary database = null;
        Cursor cursor = null;

        while (!FLUtils.lockBase()) {
            SystemClock.sleep(100);
        }

        try {

            database = new QueriesLibrary(context);
            SQLiteDatabase db = database.getWritableDatabase();
            db.execSQL("BEGIN;");

            // DISTINCT: a news sharing several categories with news idNews is joined once per
            // category.
            String requestSelect = "SELECT DISTINCT COALESCE(news.id_news, 0), ";
            requestSelect += "COALESCE(news.title, ''), ";
            requestSelect += "COALESCE(news.date, 0), ";
            requestSelect += "COALESCE(news.content, ''), ";
            requestSelect += "COALESCE(news.image, ''), ";
            requestSelect += "COALESCE(news.longitude, 0.0), ";
            requestSelect += "COALESCE(news.latitude, 0.0), ";
            requestSelect += "COALESCE(news.link, ''), ";
            requestSelect += "COALESCE(news.movie_link, ''), ";
            requestSelect += "COALESCE(news.type_video, 0), ";
            requestSelect += "COALESCE(news.source, ''), ";
            requestSelect += "COALESCE(news.keyword, ''), ";
            requestSelect += "COALESCE(news.red, 0), ";
            requestSelect += "COALESCE(news.green, 0), ";
            requestSelect += "COALESCE(news.blue, 0), ";
            requestSelect += "COALESCE(news.premium, 0), ";
            requestSelect += "COALESCE(news.a_la_une, 0), ";
            requestSelect += "COALESCE(readings.id_news, 0) > 0 AS is_read, ";
            requestSelect += "COALESCE(editors.id_editor, 0), ";
            requestSelect += "COALESCE(editors.name, ''), ";
            requestSelect += "COALESCE(editors.logo, ''), ";
            requestSelect += "COALESCE(editors.message, ''), ";
            requestSelect += "COALESCE(editors.message_url, ''), ";
            requestSelect += "COALESCE(editors.banner, ''), ";
            requestSelect += "COALESCE(editors.banner_url, ''), ";
            requestSelect += "COALESCE(editors.banner_width, 1), ";
            requestSelect += "COALESCE(editors.banner_height, 1), ";
            requestSelect += "COALESCE(editors.pub_active, 0), ";
            requestSelect += "COALESCE(favorites.id_editor, 0) > 0 ";
            requestSelect += "FROM news ";
            requestSelect += "LEFT JOIN readings ";
            requestSelect += "ON (news.id_news = readings.id_news) ";
            requestSelect += "LEFT JOIN editors ";
            requestSelect += "ON (news.editor_id = editors.id_editor) ";
            requestSelect += "LEFT JOIN favorites ";
            requestSelect += "ON (editors.id_editor = favorites.id_editor) ";
            requestSelect += "LEFT JOIN news_categories ";
            requestSelect += "ON (news.id_news = news_categories.news_id) ";

            // Candidates exclude the news itself and must share at least one category with it, so
            // a news with no links gets no suggestions.
            requestSelect += "WHERE news.id_news != ? ";
            requestSelect += "AND news_categories.category_id IN ";
            requestSelect += "(SELECT categories.category_id FROM news_categories AS categories WHERE categories.news_id = ?) ";
            // Unread news come first, then those whose keyword equals the given one, then random
            // order; RANDOM() gives a different mix within those groups on each call. is_read is
            // the alias of column 17 above.
            requestSelect += "ORDER BY is_read ASC, ";
            requestSelect += "(news.keyword = ?) DESC,  ";
            requestSelect += "RANDOM() DESC ";
            requestSelect += "LIMIT ? ";

            String[] args = new String[4];
            args[0] = String.valueOf(idNews);
            args[1] = String.valueOf(idNews);
            // String.valueOf on a null keyword yields the text "null", so without a keyword only
            // news whose keyword is that exact text get the keyword boost.
            args[2] = String.valueOf(keyword);
            args[3] = String.valueOf(limit);

            cursor = db.rawQuery(requestSelect, args);

            if (cursor.getCount() > 0) {

                while (cursor.moveToNext()) {

                    FLNews oneNew = new FLNews();
                    oneNew.setIdNews(cursor.getInt(0));
                    oneNew.setTitle(cursor.getString(1));
                    oneNew.setDate(new Date(cursor.getLong(2) * 1000));
                    oneNew.setContent(cursor.getString(3));
                    oneNew.setImage(cursor.getString(4));
                    oneNew.setLongitude(cursor.getDouble(5));
                    oneNew.setLatitude(cursor.getDouble(6));
                    oneNew.setLink(cursor.getString(7));
                    oneNew.setMovieLink(cursor.getString(8));
                    oneNew.setType(getTypeNews(cursor.getInt(9)));
                    oneNew.setSource(cursor.getString(10));
                    oneNew.setKeyword(cursor.getString(11));
                    oneNew.setRed(cursor.getInt(12));
                    oneNew.setGreen(cursor.getInt(13));
                    oneNew.setBlue(cursor.getInt(14));
                    oneNew.setPremium(cursor.getInt(15) == 1);
                    oneNew.setaLaUne(cursor.getInt(16) == 1);
                    oneNew.setRead(cursor.getInt(17) == 1);

                    oneNew.getEditor().setIdEditor(cursor.getInt(18));
                    oneNew.getEditor().setName(cursor.getString(19));
                    oneNew.getEditor().setLogo(cursor.getString(20));
                    oneNew.getEditor().setMessage(cursor.getString(21));
                    oneNew.getEditor().setMessageUrl(cursor.getString(22));
                    oneNew.getEditor().setBanner(cursor.getString(23));
                    oneNew.getEditor().setBannerUrl(cursor.getString(24));
                    oneNew.getEditor().setBannerWidth(cursor.getDouble(25));
                    oneNew.getEditor().setBannerHeight(cursor.getDouble(26));
                    oneNew.getEditor().setPubActive(cursor.getString(27).contentEquals("true"));
                    oneNew.getEditor().setFavorite(cursor.getString(28).contentEquals("1"));

                    news.add(oneNew);

                }

            }

            db.execSQL("COMMIT;");

        } catch (SQLException e) {
            Log.v("FLArticleDAO", "error while getting random news : " + e);

        } finally {

            if (database != null) {

                if (cursor != null) {
                    cursor.close();
                }

                try {
                    database.close();
                } catch (Exception e) {
                    Log.v("FLArticleDAO", "error while getting random news : " + e);
                }

            }

        }

        FLUtils.baseIsLocked = false;

        return news;

    }

    public static ArrayList<FLSponsorise> randomSponsorisesWithId(Context context, int idNews, int limit) {

        // Returns an empty list when nothing matches or a query fails; both queries here run
        // without BEGIN/COMMIT.
        ArrayList<FLSponsorise> sponsorises = new ArrayList<FLSponsorise>();

        QueriesLibrary database = null;
        Cursor cursor = null;

        while (!FLUtils.lockBase()) {
            SystemClock.sleep(100);
        }

        try {

            database = new QueriesLibrary(context);
            SQLiteDatabase db = database.getWritableDatabase();

            String requestSelect = "SELECT DISTINCT COALESCE(id_sponsorise, 0), ";
            requestSelect += "COALESCE(title, ''), ";
            requestSelect += "COALESCE(content, ''), ";
            requestSelect += "COALESCE(image, ''), ";
            requestSelect += "COALESCE(link, '') ";
            requestSelect += "FROM sponsorises ";
            // The joins link each sponsored item to its categories and then to every news in those
            // categories, so the news_id filter keeps items placed in a category this news belongs
            // to.
            requestSelect += "LEFT JOIN sponsorises_categories ";
            requestSelect += "ON (id_sponsorise = sponsorise_id) ";
            requestSelect += "LEFT JOIN news_categories ";
            requestSelect += "ON (sponsorises_categories.category_id = news_categories.category_id) ";

            requestSelect += "WHERE news_categories.news_id = ? ";
            // Only items for the article page, with emplacement 'article' or 'both', are taken;
            // lower priority values come first and ties are shuffled.
            requestSelect += "AND emplacement IN ('article', 'both') ";
            requestSelect += "ORDER BY priority ASC, ";
            requestSelect += "RANDOM() DESC ";
            requestSelect += "LIMIT ? ";

            String[] args = new String[2];
            args[0] = String.valueOf(idNews);
            args[1] = String.valueOf(limit);

            cursor = db.rawQuery(requestSelect, args);

            if (cursor.getCount() > 0) {

                while (cursor.moveToNext()) {

                    FLSponsorise sponsorise = new FLSponsorise();
                    sponsorise.setIdSponsorise(cursor.getInt(0));
                    sponsorise.setTitle(cursor.getString(1));
                    sponsorise.setContent(cursor.getString(2));
                    sponsorise.setImage(cursor.getString(3));
                    sponsorise.setLink(cursor.getString(4));

                    sponsorises.add(sponsorise);

                }

            }

            // The fallback runs only when the first query found some items but fewer than limit;
            // if it found none, the list stays empty. For limit 3 and one first match, the
            // fallback query may return up to 3 rows and the size check below adds at most 2 of
            // them.
            if (sponsorises.size() > 0 && sponsorises.size() < limit) {

                requestSelect = "SELECT DISTINCT COALESCE(id_sponsorise, 0), ";
                requestSelect += "COALESCE(title, ''), ";
                requestSelect += "COALESCE(content, ''), ";
                requestSelect += "COALESCE(image, ''), ";
                requestSelect += "COALESCE(link, '') ";
                requestSelect += "FROM sponsorises ";
                requestSelect += "LEFT JOIN sponsorises_categories ";
                requestSelect += "ON (id_sponsorise = sponsorise_id) ";
                requestSelect += "LEFT JOIN categories ";
                requestSelect += "ON (sponsorises_categories.category_id = categories.id_category) ";
                // The fallback takes items from categories the user selected, without the
                // emplacement filter, and leaves out those the first query already took.
                requestSelect += "WHERE categories.selected = 1 ";
                requestSelect += "AND id_sponsorise NOT IN (SELECT sponsorise_id FROM sponsorises_categories ";
                requestSelect += "JOIN news_categories ON (sponsorises_categories.category_id = news_categories.category_id) ";
                // The subquery reads emplacement from the outer sponsorises row, so an item is
                // left out only if it met the first query's full condition, category and
                // emplacement alike.
                requestSelect += "WHERE news_categories.news_id = ? AND sponsorises.emplacement IN ('article', 'both')) ";
                requestSelect += "ORDER BY priority ASC, ";
                requestSelect += "RANDOM() DESC ";
                requestSelect += "LIMIT ? ";

                String[] argsLimit = new String[2];
                argsLimit[0] = String.valueOf(idNews);
                argsLimit[1] = String.valueOf(limit);

                // The first cursor is closed before the variable is reused, so the finally block
                // only has the second one left to close.
                cursor.close();
                cursor = db.rawQuery(requestSelect, argsLimit);

                if (cursor.getCount() > 0) {

                    while (cursor.moveToNext()) {

                        // Rows past the limit are read but not added, which keeps the total at
                        // most limit.
                        if (sponsorises.size() < limit) {

                            FLSponsorise sponsorise = new FLSponsorise();
                            sponsorise.setIdSponsorise(cursor.getInt(0));
                            sponsorise.setTitle(cursor.getString(1));
                            sponsorise.setContent(cursor.getString(2));
                            sponsorise.setImage(cursor.getString(3));
                            sponsorise.setLink(cursor.getString(4));

                            sponsorises.add(sponsorise);

                        }

                    }

                }

            }

        } catch (Exception e) {
            Log.v("FLArticleDAO", "error while getting random sponsorises : " + e);

        } finally {

            if (database != null) {

                if (cursor != null) {
                    cursor.close();
                }

                try {
                    database.close();
                } catch (Exception e) {
                    Log.v("FLArticleDAO", "error while getting random sponsorises : " + e);
                }

            }

        }

        FLUtils.baseIsLocked = false;

        return sponsorises;

    }

    public static FLSponsorise randomSponsoriseWithIdCategory(Context context, int idCategory, int minPriority) {

        // Stays null when no item matches or the query fails.
        FLSponsorise sponsorise = null;

        QueriesLibrary database = null;
        Cursor cursor = null;

        while (!FLUtils.lockBase()) {
            SystemClock.sleep(100);
        }

        try {

            database = new QueriesLibrary(context);
            SQLiteDatabase db = database.getWritableDatabase();

            String requestSelect = "SELECT DISTINCT COALESCE(id_sponsorise, 0), ";
            requestSelect += "COALESCE(title, ''), ";
            requestSelect += "COALESCE(content, ''), ";
            requestSelect += "COALESCE(image, ''), ";
            requestSelect += "COALESCE(link, '') ";
            requestSelect += "FROM sponsorises ";
            requestSelect += "LEFT JOIN sponsorises_categories ";
            requestSelect += "ON (id_sponsorise = sponsorise_id) ";
            // Only items linked directly to idCategory and marked for the timeline, with
            // emplacement 'timeline' or 'both', are considered.
            requestSelect += "WHERE sponsorises_categories.category_id = ? ";
            // priority is compared with the value passed as minPriority, so only items whose
            // priority is at least that value qualify.
            requestSelect += "AND priority >= ? ";
            requestSelect += "AND emplacement IN ('timeline', 'both') ";
            requestSelect += "ORDER BY priority ASC, ";
            requestSelect += "RANDOM() DESC ";
            // LIMIT 1 after ordering by priority picks a random item among those with the lowest
            // qualifying priority, so the loop below sets sponsorise at most once.
            requestSelect += "LIMIT 1 ";

            String[] args = new String[2];
            args[0] = String.valueOf(idCategory);
            args[1] = String.valueOf(minPriority);

            cursor = db.rawQuery(requestSelect, args);

            if (cursor.getCount() > 0) {

                while (cursor.moveToNext()) {

                    sponsorise = new FLSponsorise();
                    sponsorise.setIdSponsorise(cursor.getInt(0));
                    sponsorise.setTitle(cursor.getString(1));
                    sponsorise.setContent(cursor.getString(2));
                    sponsorise.setImage(cursor.getString(3));
                    sponsorise.setLink(cursor.getString(4));

                }

            }

        } catch (Exception e) {
            Log.v("FLArticleDAO", "error while getting random sponsorise for category : " + e);

        } finally {

            if (database != null) {

                if (cursor != null) {
                    cursor.close();
                }

                try {
                    database.close();
                } catch (Exception e) {
                    Log.v("FLArticleDAO", "error while getting random sponsorise for category : " + e);
                }

            }

        }

        FLUtils.baseIsLocked = false;

        return sponsorise;

    }

    /**
     * -----. Actions
     */

    public static void addFavoriteWithIdEditor(Context context, int idEditor) {

        QueriesLibrary database = null;

        while (!FLUtils.lockBase()) {
            SystemClock.sleep(100);
        }

        try {

            database = new QueriesLibrary(context);
            SQLiteDatabase db = database.getWritableDatabase();
            db.execSQL("BEGIN;");

            // INSERT OR REPLACE keeps a repeated add from failing where id_editor is a key. The
            // change is local only: the next saveFavorites called from updateConfig replaces the
            // whole table with the payload's list.
            String requestInsert = "INSERT OR REPLACE INTO favorites (id_editor ";
            requestInsert += ") VALUES ( ? )";

            String[] args = new String[1];
            args[0] = String.valueOf(idEditor);

            db.execSQL(requestInsert, args);

            db.execSQL("COMMIT;");

        } catch (SQLException e) {
            Log.v("FLArticleDAO", "error while adding favorite : " + e);

        } finally {

            if (database != null) {

                try {
                    database.close();
                } catch (Exception e) {
                    Log.v("FLArticleDAO", "error while adding favorite : " + e);
                }

            }

        }

        FLUtils.baseIsLocked = false;

    }

    public static void removeFavoriteWithIdEditor(Context context, int idEditor) {

        QueriesLibrary database = null;

        while (!FLUtils.lockBase()) {
            SystemClock.sleep(100);
        }

        try {

            database = new QueriesLibrary(context);
            SQLiteDatabase db = database.getWritableDatabase();
            db.execSQL("BEGIN;");

            // Removing an editor that is not a favorite deletes nothing and still commits; like an
            // addition, this lasts until saveFavorites next rewrites the table.
            String requestDelete = "DELETE FROM favorites ";
            requestDelete += "WHERE id_editor = ? ";

            String[] args = new String[1];
            args[0] = String.valueOf(idEditor);

            db.execSQL(requestDelete, args);

            db.execSQL("COMMIT;");

        } catch (SQLException e) {
            Log.v("FLArticleDAO", "error while removing favorite : " + e);

        } finally {

            if (database != null) {

                try {
                    database.close();
                } catch (Exception e) {
                    Log.v("FLArticleDAO", "error while removing favorite : " + e);
                }

            }

        }

        FLUtils.baseIsLocked = false;

    }

    public static void readNewsWithId(Context context, int idNews) {

        QueriesLibrary database = null;

        while (!FLUtils.lockBase()) {
            SystemClock.sleep(100);
        }

        try {

            database = new QueriesLibrary(context);
            SQLiteDatabase db = database.getWritableDatabase();
            db.execSQL("BEGIN;");

            // sended is always inserted as 0, so the reading stays pending until sendReadings gets
            // status 0 back and updateReadings marks it. Where the row replaces an earlier one for
            // the same news, its date and pending state are reset.
            String requestInsert = "INSERT OR REPLACE INTO readings (id_news, ";
            requestInsert += "date, ";
            requestInsert += "sended ";
            requestInsert += ") VALUES (?, ?, 0)";

            // Stored in seconds, like news.date; updateReadings later matches on this exact value.
            long date = System.currentTimeMillis() / 1000;

            String[] args = new String[2];
            args[0] = String.valueOf(idNews);
            args[1] = String.valueOf(date);

            db.execSQL(requestInsert, args);

            db.execSQL("COMMIT;");

        } catch (SQLException e) {
            Log.v("FLArticleDAO", "error while reading news : " + e);

        } finally {

            if (database != null) {

                try {
                    database.close();
                } catch (Exception e) {
                    Log.v("FLArticleDAO", "error while reading news : " + e);
                }

            }

        }

        FLUtils.baseIsLocked = false;

    }

    /**
     * -----. Readings
     */

    public static String readings(Context context) {

        // Stays empty when there are no pending rows or the query fails; sendReadings treats an
        // empty result as nothing to send.
        String readings = "";

        QueriesLibrary database = null;
        Cursor cursor = null;

        while (!FLUtils.lockBase()) {
            SystemClock.sleep(100);
        }

        try {

            database = new QueriesLibrary(context);
            SQLiteDatabase db = database.getWritableDatabase();
            db.execSQL("BEGIN;");

            String requestSelect = "SELECT COALESCE(id_news, 0), ";
            requestSelect += "COALESCE(date, 0), ";
            requestSelect += "COALESCE(sended, 0) ";
            requestSelect += "FROM readings ";
            requestSelect += "WHERE sended = 0 ";

            cursor = db.rawQuery(requestSelect, null);

            // Builds "id,date" pairs joined by "|": rows (12, 1000) and (15, 2000) give
            // "12,1000|15,2000". The separator is added only before the second and later pairs,
            // and the selected sended column is not read.
            while (cursor.moveToNext()) {

                if (readings.length() > 0) {
                    readings += "|";
                }

                readings += cursor.getString(0);
                readings += ",";
                readings += cursor.getString(1);

            }

            db.execSQL("COMMIT;");

        } catch (SQLException e) {
            Log.v("FLArticleDAO", "error while getting readings : " + e);

        } finally {

            if (database != null) {

                if (cursor != null) {
                    cursor.close();
                }

                try {
                    database.close();
                } catch (Exception e) {
                    Log.v("FLArticleDAO", "error while getting readings : " + e);
                }

            }

        }

        FLUtils.baseIsLocked = false;

        return readings;

    }

    public static void updateReadings(Context context, String readings) {

        QueriesLibrary database = null;

        while (!FLUtils.lockBase()) {
            SystemClock.sleep(100);
        }

        try {

            database = new QueriesLibrary(context);
            SQLiteDatabase db = database.getWritableDatabase();
            db.execSQL("BEGIN;");

            // Each pair is split into two bound arguments for id_news and date, so the string must
            // have exactly the format readings() builds; sendReadings only calls this with a
            // non-empty one.
            String requestUpdate = "UPDATE readings ";
            requestUpdate += "SET sended = 1 ";
            requestUpdate += "WHERE id_news = ? AND date = ? ";

            // Only the "id,date" readings that were sent are marked, so one saved meanwhile stays
            // pending.
            for (String reading : readings.split("\\|")) {
                db.execSQL(requestUpdate, reading.split(","));
            }

            db.execSQL("COMMIT;");

        } catch (SQLException e) {
            Log.v("FLArticleDAO", "error while updating readings : " + e);

        } finally {

            if (database != null) {

                try {
                    database.close();
                } catch (Exception e) {
                    Log.v("FLArticleDAO", "error while updating readings : " + e);
                }

            }

        }

        FLUtils.baseIsLocked = false;

    }

    public static void importWelcomeDatas(Context context) {

        QueriesLibrary database = null;

        while (!FLUtils.lockBase()) {
            SystemClock.sleep(100);
        }

        try {

            database = new QueriesLibrary(context);
            SQLiteDatabase db = database.getWritableDatabase();
            db.execSQL("BEGIN;");

            // Seeds one category, one editor and one news, each with id 1, and links the news to
            // the category. Category 1 is stored as selected at position 0 with a localized name.
            String requestInsertCategory = "INSERT INTO categories (id_category, ";
            requestInsertCategory += "name, ";
            requestInsertCategory += "position, ";
            requestInsertCategory += "selected ";
            requestInsertCategory += ") VALUES (1, ?, 0, 1);";

            db.execSQL(requestInsertCategory, new String[]{context.getResources().getString(R.string.bienvenue)});

            String requestInsertEditor = "INSERT INTO editors (id_editor, ";
            requestInsertEditor += "name, ";
            requestInsertEditor += "logo, ";
            requestInsertEditor += "message, ";
            requestInsertEditor += "message_url, ";
            requestInsertEditor += "banner, ";
            requestInsertEditor += "banner_url, ";
            requestInsertEditor += "banner_width, ";
            requestInsertEditor += "banner_height, ";
            requestInsertEditor += "pub_active, ";
            requestInsertEditor += "deleted ";
            requestInsertEditor += ") VALUES (1, 'News Portal', '', '', '', '', '', 1, 1, 0, 0);";

            db.execSQL(requestInsertEditor);

            String requestInsertNew = "INSERT INTO news (id_news, ";
            requestInsertNew += "title, ";
            requestInsertNew += "editor_id, ";
            requestInsertNew += "date, ";
            requestInsertNew += "content, ";
            requestInsertNew += "image, ";
            requestInsertNew += "longitude, ";
            requestInsertNew += "latitude, ";
            requestInsertNew += "link, ";
            requestInsertNew += "keyword, ";
            requestInsertNew += "red, ";
            requestInsertNew += "green, ";
            requestInsertNew += "blue, ";
            requestInsertNew += "premium ";
            requestInsertNew += ") VALUES (1, ?, 1, ?, ?, '', 0.0, 0.0, 'http://www.newsportal.example', '', 0, 0, 0, 0);";

            // The date is now in seconds minus 60: with a clock at 5,000,000 ms the stored date is
            // 4,940. Columns left out, such as movie_link, type_video and a_la_une, take the
            // table's defaults, and the readers turn null into '' or 0, which maps to the text
            // type.
            db.execSQL(requestInsertNew, new String[]{
                    context.getResources().getString(R.string.bienvenue_article_titre),
                    String.valueOf(((new Date().getTime() / 1000) - 60)),
                    context.getResources().getString(R.string.bienvenue_article_contenu)
            });

            String requestInsertNewCategory = "INSERT INTO news_categories (news_id, ";
            requestInsertNewCategory += "category_id ";
            requestInsertNewCategory += ") VALUES (1, 1);";

            // Without this link the welcome news would not match the category filter of
            // newsWithIdCategory.
            db.execSQL(requestInsertNewCategory);

            db.execSQL("COMMIT;");

        } catch (SQLException e) {
            Log.v("FLArticleDAO", "error while inserting welcome news : " + e);

        } finally {

            if (database != null) {

                try {
                    database.close();
                } catch (Exception e) {
                    Log.v("FLArticleDAO", "error while inserting welcome news : " + e);
                }

            }

        }

        FLUtils.baseIsLocked = false;

    }

    public static void sendReadings(Context context) {

        // Takes no lock itself: readings() and updateReadings() each take it, and the network call
        // runs between them while other DAO calls may proceed.
        String readings = FLArticleDAO.readings(context);

        if (readings != null && readings.length() > 0) {

            JSONObject jsonObject = FLWebservices.sendReadings(context, readings);

            if (jsonObject != null) {

                // status starts at -1, so a response without a status key, or with one that is not
                // an int, counts as failure and the readings stay pending for the next call.
                int status = -1;

                try {

                    if (jsonObject.has("status")) {
                        status = jsonObject.getInt("status");
                    }

                } catch (Exception e) {
                    Log.v("FLArticleDAO", "error sendReadings : " + e);
                }

                // On status 0 the same string that was sent is handed to updateReadings; any other
                // status leaves every reading with sended = 0.
                if (status == 0) {
                    FLArticleDAO.updateReadings(context, readings);
                }

            }

        }

    }

    /**
     * Maps the stored type_video code to a news type: 0 is text, 1 podcast, 2 YouTube, 3
     * Dailymotion, 4 Vimeo, 5 RenlaLor. Any other code falls back to text.
     */
    public static FLNews.FLNewsType getTypeNews(int idType) {

        FLNews.FLNewsType type = FLNews.FLNewsType.FLNewsTypeText;

        switch (idType) {
            case 0 : {
                type = FLNews.FLNewsType.FLNewsTypeText;
                break;
            }
            case 1 : {
                type = FLNews.FLNewsType.FLNewsTypePodcast;
                break;
            }
            case 2 : {
                type = FLNews.FLNewsType.FLNewsTypeYouTube;
                break;
            }
            case 3 : {
                type = FLNews.FLNewsType.FLNewsTypeDailymotion;
                break;
            }
            case 4 : {
                type = FLNews.FLNewsType.FLNewsTypeVimeo;
                break;
            }
            case 5 : {
                type = FLNews.FLNewsType.FLNewsTypeRenlaLor;
                break;
            }
            default: {
                break;
            }
        }

        return type;

    }

    public static ArrayList<FLTop3> top3(Context context) {

        // Empty when the table has no rows or the query fails.
        ArrayList<FLTop3> top3 = new ArrayList<FLTop3>();

        QueriesLibrary database = null;
        Cursor cursor = null;

        while (!FLUtils.lockBase()) {
            SystemClock.sleep(100);
        }

        try {

            database = new QueriesLibrary(context);
            SQLiteDatabase db = database.getWritableDatabase();
            db.execSQL("BEGIN;");

            // position is used only for ordering and column 0 is not read; the read flag comes
            // from a LEFT JOIN on readings, so it is 0 when no readings row exists, for example
            // for a news never passed to readNewsWithId.
            String requestSelect = "SELECT COALESCE(position, 0), ";
            requestSelect += "COALESCE(news_id, 0), ";
            requestSelect += "COALESCE(title, ''), ";
            requestSelect += "COALESCE(readings.id_news, 0) > 0 ";
            requestSelect += "FROM top3 ";
            requestSelect += "LEFT JOIN readings ";
            requestSelect += "ON (top3.news_id = readings.id_news) ";
            requestSelect += "ORDER BY position ASC ";

            cursor = db.rawQuery(requestSelect, null);

            while (cursor.moveToNext()) {

                FLTop3 oneTop3 = new FLTop3();
                oneTop3.setIdNews(cursor.getInt(1));
                oneTop3.setTitle(cursor.getString(2));
                oneTop3.setRead(cursor.getInt(3) == 1);

                top3.add(oneTop3);

            }

            db.execSQL("COMMIT;");

        } catch (SQLException e) {
            Log.v("FLArticleDAO", "error while getting top3 : " + e);

        } finally {

            if (database != null) {

                if (cursor != null) {
                    cursor.close();
                }

                try {
                    database.close();
                } catch (Exception e) {
                    Log.v("FLArticleDAO", "error while getting top3 : " + e);
                }

            }

        }

        FLUtils.baseIsLocked = false;

        return top3;

    }

}
