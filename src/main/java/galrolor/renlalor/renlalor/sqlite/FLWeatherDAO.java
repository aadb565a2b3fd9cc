/*
 * Stores a weather payload from a JSON object in local SQLite tables and reads it back as an
 * FLWeather with hourly and daily forecasts. Both public methods first spin on FLUtils.lockBase,
 * sleeping 100 ms between attempts, so a save and a read made through this class never overlap.
 * Each method clears FLUtils.baseIsLocked before returning. saveWeather updates weather and
 * upserts pictos, hours and days inside one explicit transaction. weather rebuilds the model by
 * joining those tables on the current hour of day.
 */
package galrolor.renlalor.renlalor.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.models.FLForecast;
import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.utils.FLUtils;

/**
 * Holds only static methods and keeps no state of its own; all coordination goes through the
 * shared flag in FLUtils.
 */
public class FLWeatherDAO {

    // save weather
    public static void saveWeather(Context ctx, JSONObject results) {

        // Busy-wait until the flag is free and this call takes it. It must be cleared at the end
        // of every path, otherwise every later caller spins here forever.
        while (!FLUtils.lockBase()) {

            // sleep for 100 milliseconds
            SystemClock.sleep(100);

        }

        // Declared outside the try so the finally block can close it; it stays null if the
        // constructor throws, which the null check there handles.
        QueriesLibrary qlib = null;

        try {

            // get query library
            qlib = new QueriesLibrary(ctx);

            // get database object
            SQLiteDatabase db = qlib.getWritableDatabase();

            // begin transaction
            db.execSQL("BEGIN;");

            // update current weather
            String query = "UPDATE weather SET ";
            // The UPDATE has no WHERE clause, so every row in weather gets these six values;
            // current temperature and humidity are not written here but come from weather_hours
            // when reading.
            query += "uv = ?, ";
            query += "visibility = ?, ";
            query += "wind = ?, ";
            query += "direction = ?, ";
            query += "sunup = ?, ";
            query += "sundown = ? ";

            // Values are bound by position, so this list must follow the order of the SET
            // placeholders; each is passed as a string and SQLite applies the column's affinity.
            ArrayList<String> datas = new ArrayList<>();
            datas.add(FLUtils.getStringValueFromJSON(results, "uv"));
            datas.add(FLUtils.getStringValueFromJSON(results, "visibility"));
            datas.add(FLUtils.getStringValueFromJSON(results, "wind"));
            datas.add(FLUtils.getStringValueFromJSON(results, "direction"));
            datas.add(FLUtils.getStringValueFromJSON(results, "sunup"));
            datas.add(FLUtils.getStringValueFromJSON(results, "sundown"));

            db.execSQL(query, datas.toArray(new String[datas.size()]));

            // insert pictos
            query = "INSERT OR REPLACE INTO weather_pictos (";
            query += "id_picto, ";
            query += "animation, ";
            query += "image, ";
            query += "owm, ";
            query += "red, ";
            query += "green, ";
            query += "blue, ";
            query += "condition, ";
            query += "show_humidity ";
            query += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // Each of the three arrays is optional: a missing key or a null result from
            // getJSONArrayFromJSON skips that table and leaves its old rows as they were.
            if (results.has("pictos")) {

                JSONArray info = FLUtils.getJSONArrayFromJSON(results, "pictos");

                if (info != null) {

                    for (int i = 0; i < info.length(); i++) {

                        // getJSONObject throws if an element is not an object; the catch below
                        // then ends the save before COMMIT runs.
                        JSONObject obj = info.getJSONObject(i);

                        datas = new ArrayList<>();
                        datas.add(FLUtils.getStringValueFromJSON(obj, "id"));
                        datas.add(FLUtils.getStringValueFromJSON(obj, "animation"));
                        datas.add(FLUtils.getStringValueFromJSON(obj, "image"));
                        datas.add(FLUtils.getStringValueFromJSON(obj, "owm"));
                        // The JSON keys r, v and b fill red, green and blue, in that order,
                        // matching the column list above.
                        datas.add(FLUtils.getStringValueFromJSON(obj, "r"));
                        datas.add(FLUtils.getStringValueFromJSON(obj, "v"));
                        datas.add(FLUtils.getStringValueFromJSON(obj, "b"));
                        datas.add(FLUtils.getStringValueFromJSON(obj, "condition"));

                        // Stored as 1 or 0; weather() turns it back into a boolean with == 1.
                        datas.add(FLUtils.getBooleanValueFromJSON(obj, "show_humidity") ? "1" : "0");

                        db.execSQL(query, datas.toArray(new String[datas.size()]));

                    }

                }

            }

            // insert hours
            query = "INSERT OR REPLACE INTO weather_hours (";
            query += "id_hour, ";
            query += "picto_id, ";
            query += "temperature, ";
            query += "humidity ";
            query += ") VALUES (?, ?, ?, ?)";

            if (results.has("hours")) {

                JSONArray info = FLUtils.getJSONArrayFromJSON(results, "hours");

                if (info != null) {

                    for (int i = 0; i < info.length(); i++) {

                        JSONObject obj = info.getJSONObject(i);

                        datas = new ArrayList<>();
                        datas.add(FLUtils.getStringValueFromJSON(obj, "id"));
                        datas.add(FLUtils.getStringValueFromJSON(obj, "picto"));
                        datas.add(FLUtils.getStringValueFromJSON(obj, "temp"));
                        datas.add(FLUtils.getStringValueFromJSON(obj, "humidity"));

                        db.execSQL(query, datas.toArray(new String[datas.size()]));

                    }

                }

            }

            // insert days
            query = "INSERT OR REPLACE INTO weather_days (";
            query += "id_day, ";
            query += "picto_id, ";
            query += "temperature, ";
            query += "humidity ";
            query += ") VALUES (?, ?, ?, ?)";

            if (results.has("days")) {

                JSONArray info = FLUtils.getJSONArrayFromJSON(results, "days");

                if (info != null) {

                    for (int i = 0; i < info.length(); i++) {

                        JSONObject obj = info.getJSONObject(i);

                        datas = new ArrayList<>();
                        datas.add(FLUtils.getStringValueFromJSON(obj, "id"));
                        datas.add(FLUtils.getStringValueFromJSON(obj, "picto"));
                        datas.add(FLUtils.getStringValueFromJSON(obj, "temp"));
                        datas.add(FLUtils.getStringValueFromJSON(obj, "humidity"));

                        db.execSQL(query, datas.toArray(new String[datas.size()]));

                    }

                }

            }


            // end transaction
            db.execSQL("COMMIT;");

        } catch (Exception e) {
            // Errors are only logged and the method returns normally, so callers cannot tell
            // whether the save succeeded.
            Log.v("FLWeatherDAO", "error while updating database : " + e);
        } finally {

            // Closing has its own try so that a failure here still lets execution reach the flag
            // reset below.
            try {
                if (qlib != null) {
                    qlib.close();
                }
            } catch (Exception e) {
                Log.v("FLWeatherDAO", "error while updating database : " + e);
            }

        }

        // Placed after the finally block; because the catch takes every Exception, both normal and
        // failing paths reach it.
        FLUtils.baseIsLocked = false;

    }

    // get datas
    public static FLWeather weather(Context ctx) {

        // Same spin as in saveWeather; here the flag is released inside the finally block.
        while (!FLUtils.lockBase()) {

            // sleep for 100 milliseconds
            SystemClock.sleep(100);

        }

        // Stays null when the first query returns no row or throws, and is then returned as null.
        FLWeather weather = null;

        QueriesLibrary qlib = null;
        Cursor cursor = null;

        try {

            // get query library
            qlib = new QueriesLibrary(ctx);

            // get database object
            SQLiteDatabase db = qlib.getWritableDatabase();

            // begin transaction
            db.execSQL("BEGIN;");

            // current hour
            String currentHour = new SimpleDateFormat("H").format(new Date());

            // get global weather info
            String query = "SELECT COALESCE(temperature, 0), ";
            query += "COALESCE(humidity, 0), ";
            query += "COALESCE(uv, 0), ";
            query += "COALESCE(visibility, 0.0), ";
            query += "COALESCE(wind, 0), ";
            query += "COALESCE(direction, ''), ";
            query += "COALESCE(red, 255.0), ";
            query += "COALESCE(green, 255.0), ";
            query += "COALESCE(blue, 255.0), ";
            query += "COALESCE(animation, ''), ";
            query += "COALESCE(image, ''), ";
            query += "COALESCE(condition, ''), ";
            query += "COALESCE(sunup, ''), ";
            query += "COALESCE(sundown, '') ";
            query += "FROM weather ";
            // The join condition ignores weather's own columns: each weather row is paired with
            // the weather_hours row for the current hour, whose picto supplies colour, animation,
            // image and condition.
            query += "LEFT JOIN weather_hours ";
            query += "ON (weather_hours.id_hour = ?) ";
            query += "LEFT JOIN weather_pictos ";
            query += "ON (weather_hours.picto_id = weather_pictos.id_picto) ";

            cursor = db.rawQuery(query, new String[]{currentHour});

            // If the query returns several rows, each one overwrites the same object, so the last
            // row wins.
            while (cursor.moveToNext()) {

                if (weather == null) {
                    weather = new FLWeather();
                }

                weather.setTemperature(cursor.getDouble(0));
                weather.setHumidity(cursor.getDouble(1));
                weather.setUv(cursor.getInt(2));
                weather.setVisibility(cursor.getDouble(3));
                weather.setWind(cursor.getInt(4));
                weather.setDirection(cursor.getString(5));
                // Colour defaults of 255.0 are read with getInt and arrive as 255.
                weather.setRed(cursor.getInt(6));
                weather.setGreen(cursor.getInt(7));
                weather.setBlue(cursor.getInt(8));
                weather.setAnimation(cursor.getString(9));
                weather.setImage(cursor.getString(10));
                weather.setCondition(cursor.getString(11));
                weather.setSunup(cursor.getString(12));
                weather.setSundown(cursor.getString(13));

            }

            // Closed before the variable is reused; the finally block only sees the last cursor.
            if (cursor != null) {
                cursor.close();
            }

            // get hours info from current hour
            query = "SELECT COALESCE(id_hour, 0), ";
            query += "COALESCE(image, ''), ";
            query += "COALESCE(temperature, 0), ";
            query += "COALESCE(humidity, 0), ";
            query += "COALESCE(show_humidity, 0) ";
            query += "FROM weather_hours ";
            query += "LEFT JOIN weather_pictos ";
            query += "ON (weather_hours.picto_id = weather_pictos.id_picto) ";
            // Keeps only hours from now on, in ascending order; for example, at 21:xx with ids
            // 0–23 stored, this yields 21, 22 and 23.
            query += "WHERE id_hour >= ? ";
            query += "ORDER BY id_hour ASC ";

            cursor = db.rawQuery(query, new String[]{currentHour});

            while (cursor.moveToNext()) {

                FLForecast forecast = new FLForecast();
                forecast.setIdForecast(cursor.getInt(0));
                forecast.setImage(cursor.getString(1));
                // Forecast temperature and humidity are read as integers, while the current
                // conditions above are read with getDouble.
                forecast.setTemperature(cursor.getInt(2));
                forecast.setHumidity(cursor.getInt(3));
                forecast.setShowHumidity(cursor.getInt(4) == 1);

                weather.getHours().add(forecast);
            }

            cursor.close();

            // get days info
            query = "SELECT COALESCE(id_day, 0), ";
            query += "COALESCE(image, ''), ";
            query += "COALESCE(temperature, 0), ";
            query += "COALESCE(humidity, 0), ";
            query += "COALESCE(show_humidity, 0) ";
            query += "FROM weather_days ";
            query += "LEFT JOIN weather_pictos ";
            // Joined on owm, matching how day pictos are stored by saveWeather.
            query += "ON (weather_days.picto_id = weather_pictos.owm) ";
            query += "ORDER BY id_day ASC ";

            // No filter or parameters: every stored day is returned in ascending id order.
            cursor = db.rawQuery(query, null);

            while (cursor.moveToNext()) {

                FLForecast forecast = new FLForecast();
                forecast.setIdForecast(cursor.getInt(0));
                forecast.setImage(cursor.getString(1));
                forecast.setTemperature(cursor.getInt(2));
                forecast.setHumidity(cursor.getInt(3));
                forecast.setShowHumidity(cursor.getInt(4) == 1);

                weather.getDays().add(forecast);
            }

            // end transaction
            db.execSQL("COMMIT;");

        } catch (SQLException e) {
            Log.v("FLWeatherDAO", "error while getting weather : " + e);
        } finally {

            // Cursor closing sits inside the qlib check because no cursor can exist if the
            // QueriesLibrary constructor failed.
            if (qlib != null) {

                if (cursor != null) {
                    cursor.close();
                }

                try {
                    qlib.close();
                } catch (Exception e) {
                    Log.v("FLWeatherDAO", "error while updating database : " + e);
                }
            }

            // Released in finally, so the flag is cleared after success, after a logged
            // SQLException, and when any other exception propagates.
            FLUtils.baseIsLocked = false;

        }

        // Returns either null or a weather object filled with the current conditions plus its
        // hours and days lists.
        return weather;

    }


}
