/*
 * Opens the app's SQLite file. On first run for an app version it copies a bundled asset database
 * into place and imports welcome data; otherwise it updates an existing file with schema patches
 * that check before they act. open() picks a file name from the version code, then either calls
 * creerBase or runs patch_v4_5 followed by patch_v4_7. That order matters because the second patch
 * alters the sponsorises table the first creates. The patches share the FLUtils.baseIsLocked flag
 * with the DAO methods, which open short-lived instances of this helper.
 */
package galrolor.renlalor.renlalor.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

import galrolor.renlalor.renlalor.utils.FLUtils;

public class QueriesLibrary extends SQLiteOpenHelper {

	/**
	 * The constructor reads this field, so open() must run before instances are built if they are
	 * to use the versioned name instead of this default.
	 */
	private static String DB_NAME = "renlalor.sqlite";
	private static String DB_ASSET_NAME = "renlalor.sqlite";
	public static String DB_PATH = "";

	private static SimpleDateFormat sqlInputDateFormatter;
	private static SimpleDateFormat sqlOutputDateFormatter;

	public QueriesLibrary(Context context) {
		// The version is fixed at 1, so the helper has no upgrade step of its own; schema changes
		// come from the patch methods.
		super(context, DB_NAME, null, 1);
	}

	public static void open(Context context) {
		// si la base n'existe pas : récupérer les données du fichier sqlite interne
		int versionCode = 1;
		// If the package lookup fails, versionCode stays 1.
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Each app version code gets its own file name. For example, version 42 gives
		// "renlalor_42.sqlite", so after an update the asset database is copied fresh.
		DB_NAME = "renlalor_" + versionCode + ".sqlite";

		File dbFile = new File(DB_PATH + DB_NAME);

		// A missing file means a fresh copy: last_update is reset to -1 in the default
		// preferences, the asset is copied, and the patches are skipped.
		if (!dbFile.exists()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("last_update", -1);
			editor.apply();
			creerBase(context);
			return ;
		}

		patch_v4_5(context);
		patch_v4_7(context);

	}

	private static void creerBase(Context context) {
		InputStream iStream;
		OutputStream oStream;
		try {
			// AssetManager : gere les fichiers de l'assets
			iStream = context.getAssets().open(DB_ASSET_NAME);
			File directory = new File(DB_PATH);
			// mkdir makes only the last path level; if the directory still does not exist, the
			// file calls that follow throw IOException.
			directory.mkdir();
			// j'ouvre le fichier cible avec mon objet de type File
			File file = new File(DB_PATH + DB_NAME);
			file.createNewFile();
			oStream = new FileOutputStream(file);
			// copie du fichier par blocs de 1024 octets
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop, and each pass writes only the
			// bytes just read.
			while ((length = iStream.read(buffer)) > 0) {
				oStream.write(buffer, 0, length);
			}
			oStream.flush();
			oStream.close();
			iStream.close();
			// j'ai ma base sur le telephone, ouf!!!
			FLArticleDAO.importWelcomeDatas(context);

		} catch (IOException e) {
			e.printStackTrace();
			// An Error is not an Exception, so this failure passes through catch (Exception)
			// blocks in callers.
			throw new Error("error while copying database : " + e.getLocalizedMessage());
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Creates the sponsorises table and its sponsorises_categories link table when they are
	 * missing; a second run only checks and returns.
	 */
	public static void patch_v4_5 (Context context) {

		while (!FLUtils.lockBase()) {
			SystemClock.sleep(100L);
		}

		QueriesLibrary helper = null;
		SQLiteDatabase db;
		Cursor cursor = null;

		try {

			helper = new QueriesLibrary(context);

			db = helper.getWritableDatabase();

			String queryCheckTable = "PRAGMA table_info(sponsorises)";
			cursor = db.rawQuery(queryCheckTable, null);
			if (cursor.getCount() > 0 && cursor.moveToNext()) {
				cursor.close();
				try {
					if (helper != null) {
						helper.close();
					}
				} catch (Exception e2) {
					Log.v("FLArticleDAO", "error while saving sponsorises : " + e2);
				}
				FLUtils.baseIsLocked = false;
				return;
			}

			String sponsorisesRequest = "CREATE TABLE [sponsorises] (";
			sponsorisesRequest += "id_sponsorise INTEGER PRIMARY KEY, ";
			sponsorisesRequest += "title TEXT, ";
			sponsorisesRequest += "content TEXT, ";
			sponsorisesRequest += "image TEXT, ";
			sponsorisesRequest += "link TEXT, ";
			sponsorisesRequest += "priority INTEGER ";
			sponsorisesRequest += ") ";
			db.execSQL(sponsorisesRequest);

			String sponsorisesCategoriesRequest = "CREATE TABLE [sponsorises_categories] (";
			sponsorisesCategoriesRequest += "sponsorise_id INTEGER, ";
			sponsorisesCategoriesRequest += "category_id INTEGER, ";
			// The composite key lets each sponsorise and category pair appear only once.
			sponsorisesCategoriesRequest += "PRIMARY KEY (sponsorise_id,category_id) ";
			sponsorisesCategoriesRequest += ") ";
			db.execSQL(sponsorisesCategoriesRequest);

		} catch (SQLException e) {
			Log.v("QueriesLibrary", "error while patching database : " + e);
		} finally {
			try {
				if (helper != null) {
					if (cursor != null) {
						cursor.close();
					}
					helper.close();
				}
			} catch (Exception e2) {
				Log.v("QueriesLibrary", "error while patching database : " + e2);
			}
		}

		FLUtils.baseIsLocked = false;

	}

	/**
	 * Adds the emplacement column to sponsorises unless a column of that name is already present.
	 */
	public static void patch_v4_7 (Context context) {

		while (!FLUtils.lockBase()) {
			SystemClock.sleep(100L);
		}

		QueriesLibrary helper = null;
		SQLiteDatabase db;
		Cursor cursor = null;

		try {

			helper = new QueriesLibrary(context);

			db = helper.getWritableDatabase();

			String queryCheckTable = "PRAGMA table_info(sponsorises)";
			cursor = db.rawQuery(queryCheckTable, null);
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					// Column 1 of each table_info row holds the column name.
					String columnName = cursor.getString(1);

					if (columnName.contentEquals("emplacement")) {
						cursor.close();
						try {
							if (helper != null) {
								helper.close();
							}
						} catch (Exception e2) {
							Log.v("FLArticleDAO", "error while saving sponsorises : " + e2);
						}
						FLUtils.baseIsLocked = false;
						return;
					}
				}
			}

			String requestString = "ALTER TABLE sponsorises ";
			requestString += "ADD COLUMN emplacement TEXT ";

			// If sponsorises does not exist, this throws SQLException, which is logged below, and
			// the flag is still released.
			db.execSQL(requestString);

		} catch (SQLException e) {
			Log.v("QueriesLibrary", "error while patching database : " + e);
		} finally {
			try {
				if (helper != null) {
					if (cursor != null) {
						cursor.close();
					}
					helper.close();
				}
			} catch (Exception e2) {
				Log.v("QueriesLibrary", "error while patching database : " + e2);
			}
		}

		FLUtils.baseIsLocked = false;

	}

}
