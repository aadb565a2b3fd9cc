/*
 * Keeps the widgets table in step with a JSON list and reads back which widgets to show for a
 * category at the current day and time. saveWidgets replaces the whole table inside one
 * transaction. widgetsForCategory filters the table by category, day, time window and type, then
 * maps numeric type codes to FLWidget types with zero-based positions. Both methods open a fresh
 * QueriesLibrary helper and share the FLUtils.baseIsLocked flag, so they queue behind each other
 * and behind the schema patches in QueriesLibrary.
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.models.FLWidget;
import galrolor.renlalor.renlalor.utils.FLUtils;

/**
 * Data access for the widgets table. Every method waits until it takes FLUtils.baseIsLocked, and
 * clears it when done, so only one database operation runs at a time.
 */
public class FLWidgetDAO {

	public static void saveWidgets(Context context, JSONArray widgetsJSON) {

		// A null or empty array returns before the flag is taken, so the existing rows are left
		// untouched.
		if (widgetsJSON == null || widgetsJSON.length() == 0) {
			return ;
		}

		// This is a spin-wait that tries every 100 ms to take the flag.
		while (!FLUtils.lockBase()) {
			SystemClock.sleep(100L);
		}

		QueriesLibrary helper = null;
		SQLiteDatabase db;

		try {

			helper = new QueriesLibrary(context);

			db = helper.getWritableDatabase();

			// The delete and every insert run in one explicit transaction, so the table is only
			// replaced once COMMIT runs.
			db.execSQL("BEGIN;");

			db.execSQL("DELETE FROM widgets ");

			String insertRequest = "INSERT INTO widgets (widget_type, ";
			insertRequest += "category_id, ";
			insertRequest += "position, ";
			insertRequest += "start_time, ";
			insertRequest += "end_time, ";
			insertRequest += "day ";
			insertRequest += ") VALUES (?, ?, ?, ?, ?, ?)";

			for (int iw = 0; iw < widgetsJSON.length() ; iw++) {
				// A widget whose JSON can't be read or inserted is skipped, and the loop goes on
				// with the next one.
				try {
					JSONObject widgetJSON = widgetsJSON.getJSONObject(iw);

					// Values are bound in insertRequest's column order: JSON keys type, category,
					// position, start, end and day feed widget_type, category_id, position,
					// start_time, end_time and day.
					ArrayList<String> values = new ArrayList<String>();
					values.add(FLUtils.getStringValueFromJSON(widgetJSON, "type"));
					values.add(FLUtils.getStringValueFromJSON(widgetJSON, "category"));
					values.add(FLUtils.getStringValueFromJSON(widgetJSON, "position"));
					values.add(FLUtils.getStringValueFromJSON(widgetJSON, "start"));
					values.add(FLUtils.getStringValueFromJSON(widgetJSON, "end"));
					values.add(FLUtils.getStringValueFromJSON(widgetJSON, "day"));

					db.execSQL(insertRequest, values.toArray(new String[values.size()]));
				} catch (Exception ex) {
				}
			}

			db.execSQL("COMMIT;");

		} catch (SQLException e) {
			Log.v("FLWidgetDAO", "error while saving widget : " + e);
		} finally {
			try {
				if (helper != null) {
					helper.close();
				}
			} catch (Exception e2) {
				Log.v("FLWidgetDAO", "error while saving widget : " + e2);
			}
		}

		FLUtils.baseIsLocked = false;

	}

	/**
	 * Returns widgets whose shifted position is greater than minPosition, sorted by stored
	 * position; the list comes back empty when nothing matches or the query throws SQLException.
	 */
	public static ArrayList<FLWidget> widgetsForCategory(Context context, int categoryId, int minPosition) {

		ArrayList<FLWidget> widgets = new ArrayList<FLWidget>();

		while (!FLUtils.lockBase()) {
			SystemClock.sleep(100L);
		}

		QueriesLibrary helper = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {

			helper = new QueriesLibrary(context);

			db = helper.getWritableDatabase();

			db.execSQL("BEGIN;");

			// widgets
			String widgetRequest = "SELECT COALESCE(widget_type, 0), ";
			// Stored positions are one-based and become zero-based here; a null position counts as
			// 1 and so yields 0.
			widgetRequest += "COALESCE(position, 1) - 1 ";
			widgetRequest += "FROM widgets ";
			// Rows with category -2 match every request, and rows with -1 match any category
			// except 0, so category 0 gets only its own rows and the -2 ones.
			if (categoryId == 0) {
				widgetRequest += "WHERE category_id IN (-2, ?) ";
			} else {
				widgetRequest += "WHERE category_id IN (-2, -1, ?) ";
			}
			// Times are compared as zero-padded 24-hour HH:mm strings, which sort in clock order,
			// so a widget shows while start_time <= now <= end_time; a stored day of -1 matches
			// every day.
			widgetRequest += "AND start_time <= ? ";
			widgetRequest += "AND end_time >= ? ";
			widgetRequest += "AND day IN (-1, ?) ";
			widgetRequest += "AND widget_type NOT IN (6, 10, 11, 12, 13)";
			widgetRequest += "ORDER BY position ASC ";

			// hours
			String day = "0";
			try {
				SimpleDateFormat dfDay = new SimpleDateFormat("c", Locale.FRANCE);
				day = dfDay.format(new Date());
				// The formatted day-of-week digit is shifted down by one, so "3" becomes "2"; if
				// formatting or parsing fails, day falls back to "0".
				day = String.valueOf(Integer.parseInt(day) - 1);
			} catch (Exception e) {
				day = "0";
			}
			String time = "";
			SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm", Locale.FRANCE);
			time = dfTime.format(new Date());

			String[] widgetArgs = new String[4];
			widgetArgs[0] = String.valueOf(categoryId);
			widgetArgs[1] = time;
			widgetArgs[2] = time;
			widgetArgs[3] = day;

			cursor = db.rawQuery(widgetRequest, widgetArgs);

			FLWidget widget;
			while(cursor.moveToNext()) {
				// Column 1 is already zero-based, so with minPosition 2 a stored position 4
				// (shifted to 3) is kept and a stored position 3 (shifted to 2) is dropped.
				if (cursor.getInt(1) > minPosition) {
					widget = new FLWidget();
					// A null widget_type arrives as 0 and any code outside 0 to 13 hits default;
					// both give the news type.
					switch (cursor.getInt(0)) {
						case 0:
							widget.setType(FLWidget.FLWidgetType.FLWidgetTypeNews);
							break;
						case 1:
							widget.setType(FLWidget.FLWidgetType.FLWidgetTypeWeather);
							break;
						case 2:
							widget.setType(FLWidget.FLWidgetType.FLWidgetTypeTrafic);
							break;
						case 3:
							widget.setType(FLWidget.FLWidgetType.FLWidgetTypeTop3);
							break;
						case 4:
							widget.setType(FLWidget.FLWidgetType.FLWidgetTypeRadio);
							break;
						case 5:
							widget.setType(FLWidget.FLWidgetType.FLWidgetTypeSource);
							break;
						case 6:
							widget.setType(FLWidget.FLWidgetType.FLWidgetTypeLigatus1);
							break;
						case 7:
							widget.setType(FLWidget.FLWidgetType.FLWidgetTypeSponsorisePriorite1);
							break;
						case 8:
							widget.setType(FLWidget.FLWidgetType.FLWidgetTypeSponsorisePriorite2);
							break;
						case 9:
							widget.setType(FLWidget.FLWidgetType.FLWidgetTypeSponsorisePriorite3);
							break;
						case 10:
							widget.setType(FLWidget.FLWidgetType.FLWidgetTypeLigatus2);
							break;
						case 11:
							widget.setType(FLWidget.FLWidgetType.FLWidgetTypeLigatus3);
							break;
						case 12:
							widget.setType(FLWidget.FLWidgetType.FLWidgetTypeLigatus4);
							break;
						case 13:
							widget.setType(FLWidget.FLWidgetType.FLWidgetTypeLigatus5);
							break;
						default:
							widget.setType(FLWidget.FLWidgetType.FLWidgetTypeNews);
							break;
					}
					widget.setPosition(cursor.getInt(1));
					widgets.add(widget);
				}
			}

			db.execSQL("COMMIT;");

		} catch (SQLException e) {
			Log.v("FLWidgetDAO", "error while getting widgets : " + e);
		} finally {
			try {
				if (helper != null) {
					if (cursor != null) {
						cursor.close();
					}
					helper.close();
				}
			} catch (Exception e2) {
				Log.v("FLWidgetDAO", "error while getting widgets : " + e2);
			}
		}

		FLUtils.baseIsLocked = false;

		return widgets;

	}

}
