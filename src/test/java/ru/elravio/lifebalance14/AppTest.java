/*
 * Base for the Robolectric tests. Static helpers insert fixture rows through DatabaseHelper, each
 * opening and closing its own database. start() writes the kept id to preferences and then creates
 * MainActivity, so its onCreate loads exactly the rows seeded beforehand. Every fixture row
 * belongs to user id 1, the _id that the first users row gets under AUTOINCREMENT.
 */
package ru.elravio.lifebalance14;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Writes rows into the app's database for user 1 and starts MainActivity as the app does. The
 * store's singleton outlives a test while the database does not, so it is dropped before each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetStore() throws Exception {
        // The field name must match UserDataStore's own. If it is renamed, every test fails here
        // with NoSuchFieldException.
        Field instance = UserDataStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MainActivity.userType = 0;
        MainActivity.dataLoadDisabled = false;
    }

    static void insert(String table, ContentValues cv) {
        // A new helper serves each insert, and the database is closed straight away because
        // openDatabase leaves closing to its caller.
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).openDatabase();
        db.insert(table, null, cv);
        db.close();
    }

    static void user(int type) {
        ContentValues cv = new ContentValues();
        cv.put("name", "Ann");
        // Only name and type are set. The first such row gets _id 1, which start("1") depends on.
        cv.put("type", type);
        insert("users", cv);
    }

    /**
     * A row whose 14 values are all value.
     */
    static ContentValues row(String prefix, int localId, long date, int value) {
        ContentValues cv = new ContentValues();
        cv.put("localid", localId);
        // Example: prefix "m" with value 6 sets m0 through m13 to 6.
        for (int i = 0; i < 14; i++) cv.put(prefix + i, value);
        cv.put("date", date);
        cv.put("userid", 1);
        cv.put("note", "");
        return cv;
    }

    static void userData(int localId, long date, int value) {
        insert("userdatas", row("d", localId, date, value));
    }

    static void mood(int localId, int userDataId, long date, int value) {
        ContentValues cv = row("m", localId, date, value);
        // userDataId becomes localuserdatasid, the localid of the userdatas row the mood is tied
        // to. The colour is always 20.
        cv.put("localuserdatasid", userDataId);
        cv.put("color", 20);
        insert("usermood", cv);
    }

    static void task(int title, int state, int startValue, int endValue, int startRow, int endRow) {
        ContentValues cv = new ContentValues();
        cv.put("iduser", 1);
        cv.put("title", title);
        cv.put("startvalue", startValue);
        cv.put("endvalue", endValue);
        // Every fixture task has -1 as both its start date and its end date.
        cv.put("startdate", -1);
        cv.put("enddate", -1);
        cv.put("stateready", state);
        cv.put("tasktext", "");
        cv.put("startlocaluserdatasid", startRow);
        cv.put("endlocaluserdatasid", endRow);
        cv.put("isstatusbytimedown", 0);
        insert("tasks", cv);
    }

    /**
     * Keeps userId in the preferences (none when null) and starts MainActivity.
     */
    static MainActivity start(String userId) {
        // With null nothing is written, so onCreate falls back to "-1".
        if (userId != null) {
            RuntimeEnvironment.getApplication()
                    .getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE)
                    .edit().putString(MainActivity.USER_ID, userId).commit();
        }
        // create() runs onCreate synchronously, so the store has finished loading by the time the
        // activity is returned.
        return Robolectric.buildActivity(MainActivity.class).create().get();
    }
}
