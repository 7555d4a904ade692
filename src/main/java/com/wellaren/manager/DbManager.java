/*
 * Keeps the app's modules in a SQLite database built from the shipped JSON list. The helper opens
 * the database on the first query. If the file does not exist yet, onCreate makes the module and
 * web tables and copies each JSON entry into them. After that, getModule, getFirstModuleId and
 * getWeb read only the stored rows, so the JSON list in the field is used only that first time.
 */
package com.wellaren.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellaren.data.Module;
import com.wellaren.data.Web;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app's database of modules, filled on creation from the modules of the shipped data file. */
public final class DbManager extends SQLiteOpenHelper {
    private final JSONArray modules;

    public DbManager(Context context, JSONArray modules) {
        // Version 1 with an empty onUpgrade, so the schema and rows stay as first created.
        super(context, "wellaren.db", null, 1);
        this.modules = modules;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id comes from the JSON entry itself, so ids passed between screens match. The web
        // table is keyed by module_id, so each module has at most one web row.
        db.execSQL("CREATE TABLE module (id INTEGER PRIMARY KEY, guid TEXT, type TEXT, setting TEXT)");
        db.execSQL("CREATE TABLE web (module_id INTEGER PRIMARY KEY, type TEXT, data TEXT)");
        try {
            for (int i = 0; i < modules.length(); i++) {
                JSONObject module = modules.getJSONObject(i);
                ContentValues values = new ContentValues();
                // A missing id, guid or type throws JSONException, which surfaces as
                // IllegalStateException from the first query.
                values.put("id", module.getLong("id"));
                values.put("guid", module.getString("guid"));
                values.put("type", module.getString("type"));
                // The setting is optional and is stored as NULL when absent.
                values.put("setting", module.optString("setting", null));
                // A repeated id breaks the primary key, and insertOrThrow throws.
                db.insertOrThrow("module", null, values);
                // Only entries with a "web" object get a web row; getWeb returns null for the
                // others.
                JSONObject web = module.optJSONObject("web");
                if (web != null) {
                    values = new ContentValues();
                    values.put("module_id", module.getLong("id"));
                    values.put("type", web.getString("type"));
                    values.put("data", web.getString("data"));
                    db.insertOrThrow("web", null, values);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The module with this id, or null. */
    public Module getModule(long id) {
        // The id is bound as text; the INTEGER column's affinity still makes "3" match 3.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT guid, type, setting FROM module WHERE id = ?",
                new String[]{String.valueOf(id)});
        try {
            // Columns are read in SELECT order: 0 is guid, 1 is type, 2 is setting.
            return cursor.moveToFirst()
                    ? new Module(cursor.getString(0), cursor.getString(1), cursor.getString(2)) : null;
        } finally {
            cursor.close();
        }
    }

    /** The first module's id, the one the app opens when none is named. */
    public long getFirstModuleId() {
        // Takes the smallest id, not the first inserted: with ids 5, 2 and 9 it returns 2.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM module ORDER BY id LIMIT 1", null);
        try {
            // Returns 0 when the table is empty.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** The web content of the module with this id, or null. */
    public Web getWeb(long id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT type, data FROM web WHERE module_id = ?",
                new String[]{String.valueOf(id)});
        try {
            return cursor.moveToFirst() ? new Web(cursor.getString(0), cursor.getString(1)) : null;
        } finally {
            cursor.close();
        }
    }
}
