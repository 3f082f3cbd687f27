/*
 * Keeps one user's rows of daily values, moods and tasks in memory as a single shared instance,
 * and moves them to and from a SQLite database opened through the activity's database helper. A
 * user data row is an 18-string array: local id, fourteen values, formatted date, user id and
 * note. A mood row extends it to 20 entries with the linked user data local id and a color. The
 * last element of userDatas and of moods is the row shown and edited: add methods append a copy
 * with the next local id, save methods write it and drop the older rows, undo methods pop it, and
 * loadData, driven by an action code, replaces it from the database. currentValues holds fourteen
 * per-title differences derived from open tasks plus the id of the row they belong to. Most
 * mutators cast the context field to MainActivity, so setContextAndMode must run before them.
 */
package ru.elravio.lifebalance14;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state lives in this one object, and the setters swap whole lists by reference, so a list
 * obtained earlier from a getter is no longer the stored one after such a swap.
 */
public class UserDataStore {

    /**
     * Starts with the template row and is read at size() - 1 throughout without a size check, so
     * it must never be empty; several rows appear only after addUserDataRow and collapse back to
     * one in saveUserData.
     */
    List<String[]> userDatas = new ArrayList<>();
    /**
     * Fifteen strings: indices 0 to 13 are per-title values as decimal text, and index 14 is the
     * local id of the user data row they refer to, or null when none; getCurrentValues and the int
     * and float getters assume exactly this layout.
     */
    List<String> currentValues = new ArrayList<>();
    /**
     * One flag per title, set by fillFlags to whether the matching current value is nonzero.
     */
    boolean[] flags = new boolean[14];
    /**
     * Snapshot for backupValues and restoreValues; the 15 is only an initial capacity, so the list
     * is empty until the first backup.
     */
    List<String> savedValues = new ArrayList<>(15);
    /**
     * Tasks of the loaded user; filterTasks keys its copies by index into this list and saveTasks
     * writes them back with tasks.set at those indices, so the list must not be reordered in
     * between.
     */
    List<Task> tasks = new ArrayList<>();
    /**
     * Same rule as userDatas: never empty, and the last element is the mood in use.
     */
    List<String[]> moods = new ArrayList<>();
    public List<String[]> pendingList = new ArrayList<>();

    /**
     * Id of the loaded user, set by loadData action -1 from the users table and used as the user
     * argument of nearly every query; being static it outlives any one call, and the private
     * constructor resets it to null.
     */
    private static String userId;
    /**
     * Substituted by loadData when it receives the id string "-1".
     */
    private static String pendingUserId;


    /**
     * Set by setContextAndMode and cast to MainActivity wherever it is used.
     */
    private Context context;
    /**
     * Mode 0 turns on the loading indicator calls and updateLastValue, and in loadData the task
     * rebuild and the mood stage; other values skip them.
     */
    private int mode;

    /**
     * Template for an unstored user data row; undoUserData and loadData take clones of it so the
     * template itself stays unchanged.
     */
    String[] defaultRow;

    /**
     * True when the row made by the last addUserDataRow had no id before, so it has no database
     * record yet; saveUserData then inserts instead of updating and resets the flag.
     */
    private boolean isNewUserData;
    /**
     * Same meaning for the last mood made by addMoodRow or addMoodCopy, read and reset by
     * saveMood.
     */
    private boolean isNewMood;

    /**
     * Fixed table of three-int entries, read only through getPreset by position; the numbers are
     * used as given.
     */
    private static List<int[]> presetValues = Arrays.asList(
            new int[]{857014367, -1944186297, -938606530},
            new int[]{859582304, -1942803128, -937750722},
            new int[]{855638271, -1942998849, -939523930},
            new int[]{855667967, -1942982209, -939504730},
            new int[]{855687167, -1942971201, -939492186},
            new int[]{855703551, -1942962241, -939481434},
            new int[]{856555264, -1942503632, -938957312},
            new int[]{861830966, -1941086410, -936029422},
            new int[]{858481730, -1943319752, -938589917},
            new int[]{872413696, -1933591504, -928603392},
            new int[]{872383232, -1933608656, -928623360},
            new int[]{872349696, -1933627344, -928645120},
            new int[]{864687360, -1939397094, -933687808},
            new int[]{872349951, -1933627201, -928644954},
            new int[]{867631359, -1936248641, -931725146},
            new int[]{872349862, -1933627251, -928645012},
            new int[]{862912573, -1940712137, -934805464},
            new int[]{863121747, -1940573884, -934670289},
            new int[]{864712192, -1939383270, -933671680},
            new int[]{864836156, -1939256004, -933548269},
            new int[]{859032831, -1942775348, -939497831},
            new int[]{855703296, -1939300552, -935825406},
            new int[]{872349696, -1933436837, -927523812});

    private static UserDataStore instance;

    /**
     * Runs once, from getInstance; because the ids are static, a value set with setLastUserId
     * before the first getInstance is wiped here.
     */
    private UserDataStore() {
        userId = null;
        pendingUserId = null;
        isNewUserData = false;
        isNewMood = false;

        // template row: id, 14 values, date, user id, note
        defaultRow = new String[18];
        // A null id is what addUserDataRow, hasPrevious and loadData's mood stage read as not
        // stored yet, and the fourteen values start at "10".
        defaultRow[0] = null;
        for (int i = 1; i <= 14; i++) defaultRow[i] = "10";
        for (int i = 15; i <= 17; i++) defaultRow[i] = null;

        // All values "0" and index 14 null is the untied state: isAllZero is true and
        // isLastValueEmpty reports true.
        currentValues = new ArrayList<>(Arrays.asList(new String[15]));
        for (int i = 0; i < 15; i++) {
            currentValues.set(i, String.valueOf(0));
            if (i == 14) currentValues.set(i, null);
        }
        // The field initializer leaves the list empty, so the template itself, not a copy, becomes
        // the first row.
        if (userDatas.size() == 0) userDatas.add(defaultRow);
        if (moods.size() == 0) {
            // mood row: the user data layout plus user data id and color
            String[] row = new String[20];
            row[0] = null;
            // Indices 1 to 17 come from the template, so the mood starts with the same "10" values
            // and a null date, user id and note.
            for (int i = 1; i < defaultRow.length; i++) row[i] = defaultRow[i];
            row[18] = null;
            row[19] = "20";
            moods.add(row);
        }

    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static UserDataStore getInstance() {
        if (instance == null) instance = new UserDataStore();
        return instance;
    }

    /**
     * Kept until loadData is called with "-1" in place of a real id.
     */
    public static void setLastUserId(String userIdFromPreferences) {
        pendingUserId = userIdFromPreferences;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that writes into it changes the
     * table; an id outside 0 to 22 throws IndexOutOfBoundsException.
     */
    public static int[] getPreset(int id) {
        return presetValues.get(id);
    }

    /**
     * Only tasks with both a start and an end date take part; among them the greatest end date
     * wins, and on a tie the first met in map order is kept because before() is false for equal
     * dates. Example: end dates on the 3rd and the 5th give the 5th in the default date-time
     * format; no qualifying task gives null.
     */
    public String getLatestDate(Map<Integer, UserDataStore.Task> tasksMap) {
        String latest = null;
        Date date = null;
        for (int id : tasksMap.keySet()) {
            if ((date == null && tasksMap.get(id).getEndDate() != null && tasksMap.get(id).getStartDate() != null) ||
                    (date != null && tasksMap.get(id).getEndDate() != null && tasksMap.get(id).getStartDate() != null && date.before(tasksMap.get(id).getEndDate()))) {
                date = tasksMap.get(id).getEndDate();
            }
        }
        if (date != null) latest = DateFormat.getDateTimeInstance().format(date);
        return latest;
    }

    /**
     * Looks up the highest mood local id among the loaded user's moods linked to the same user
     * data row as the last mood (index 18), and returns -1 without querying when that link is
     * null. An aggregate query yields one row even when nothing matches, so moveToFirst succeeds
     * then as well.
     */
    public int getLastMoodLocalId(Context c) {

        // The database is opened and closed on every call, including the two calls per check made
        // by hasNext.
        SQLiteDatabase database = ((MainActivity) c).getDatabaseHelper().openDatabase();
        int moodLocalId = -1;

        if (!(moods.get(moods.size() - 1)[18] == null)) {

            String where = "userid = ? AND localuserdatasid = ? ";
            String[] whereArgs = {userId,
                    moods.get(moods.size() - 1)[18]};
            String[] column = {"MAX(localid)"};

            Cursor cursor = database.query("usermood", column, where, whereArgs, null, null, null);

            if (cursor.moveToFirst()) {
                moodLocalId = cursor.getInt(0);
            }
            cursor.close();
        }
        database.close();
        return moodLocalId;
    }

    /**
     * Same lookup as getLastMoodLocalId but with MIN, giving the lowest mood id of that user data
     * row, or -1 when the last mood has no link; hasPrevious compares against it.
     */
    public int getFirstMoodLocalId(Context c) {

        SQLiteDatabase database = ((MainActivity) c).getDatabaseHelper().openDatabase();
        int firstMoodLocalId = -1;

        if (!(moods.get(moods.size() - 1)[18] == null)) {

            String where = "userid = ? AND localuserdatasid = ? ";
            String[] whereArgs = {userId,
                    moods.get(moods.size() - 1)[18]};

            String[] column = {"MIN(localid)"};

            Cursor cursor = database.query("usermood", column, where, whereArgs, null, null, null);

            if (cursor.moveToFirst()) {
                firstMoodLocalId = cursor.getInt(0);
            }
            cursor.close();
        }
        database.close();
        return firstMoodLocalId;
    }

    /**
     * Takes the caller's list by reference; it must hold at least one row because every reader
     * uses its last element.
     */
    public void setUserDatas(List<String[]> userDataRows) {
        userDatas = userDataRows;
    }

    /**
     * Same by-reference rule as setUserDatas: the list must not be empty.
     */
    public void setMoods(List<String[]> moodRows) {
        moods = moodRows;
    }

    /**
     * Index 17 of the last row; null when there is no note, since loadData turns a stored empty
     * note into null.
     */
    public String getLastUserNote() {
        return userDatas.get(userDatas.size() - 1)[17];
    }

    /**
     * Index 17 of the last mood, null when it has none.
     */
    public String getLastMoodNote() {
        return moods.get(moods.size() - 1)[17];
    }

    /**
     * Turns a duration in seconds into a number and a unit text on two lines: one decimal of hours
     * from 3600 s, one decimal of minutes from 60 s, whole seconds below. Example: 5400 gives
     * "1.5" and the hours string, 90 gives "1.5" and the minutes string, 45 gives "45" and the
     * seconds string. The decimal separator follows the system configuration locale. A null
     * context makes the cast yield null, and "no" is returned alone.
     */
    public String formatDuration(Context c, int duration) {

        MainActivity mainActivity = (MainActivity) c;

        // Integer division picks the branch, so 3599 goes to minutes and prints 3599 / 60 = 59.98
        // rounded to "60.0".
        if (duration / 3600 >= 1) {

            String timeString = "no";

            if (mainActivity != null) {
                timeString = String.format(Resources.getSystem().getConfiguration().locale, "%.1f", (float) duration / 3600);
                return timeString + "\n" + mainActivity.getString(R.string.hower);
            }
            return timeString;

        } else if (duration / 60 >= 1) {

            String timeString = "no";

            if (mainActivity != null) {
                timeString = String.format(Resources.getSystem().getConfiguration().locale, "%.1f", (float) duration / 60);
                return timeString + "\n" + mainActivity.getString(R.string.minutes);
            }
            return timeString;

        } else {

            String timeString = "no";

            if (mainActivity != null) {
                timeString = String.format(Resources.getSystem().getConfiguration().locale, "%d", duration);
                return timeString + "\n" + mainActivity.getString(R.string.seconds);
            }
            return timeString;
        }
    }


    /**
     * Uses the default locale's date-time format; parseDate and laterDate read with the same
     * formatter, so text written here parses back as long as the default locale stays the same.
     */
    public String formatDate(Date date) {
        return DateFormat.getDateTimeInstance().format(date);
    }


    /**
     * Returns the live list, so changes by the caller affect the store.
     */
    public List<Task> getTasks() {
        return tasks;
    }

    public boolean[] getFlags() {
        return flags;
    }


    /**
     * Type 0 asks whether a user data row before the shown one can exist, type 2 whether the shown
     * mood has an earlier mood on the same user data row; any other type gives false. For type 0
     * only the id is checked: addUserDataRow counts ids from 0, so an id above 0 counts as having
     * a predecessor.
     */
    public boolean hasPrevious(int type) {
        if (type == 0) {
            String d = userDatas.get(userDatas.size() - 1)[0];
            if (d == null) return false;
            Log.d("TESTUSER: ", "s:?????????? " + d);
            if (Integer.parseInt(d) <= 0) return false;
            return true;
        }
        if (type == 2) {
            if (moods.get(moods.size() - 1)[0] != null) {
                // The mood case compares with the lowest stored mood id of the row: id 3 with
                // lowest 1 gives true, id 1 gives false, and -1 from an unlinked mood gives false.
                // Each getFirstMoodLocalId call opens the database again.
                if (getFirstMoodLocalId(context) == -1
                        || Integer.parseInt(moods.get(moods.size() - 1)[0]) <= getFirstMoodLocalId(context))
                    return false;
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Both types compare the shown id with the highest stored id: the user's MAX(localid) for user
     * data, and for moods the MAX among moods of the same user data row. Example: shown id 4 with
     * highest 6 gives true and shown id 6 gives false; an unstored row (null id) or -1 from the
     * lookup gives false.
     */
    public boolean hasNext(int type) {
        if (type == 0) {
            if (userDatas.get(userDatas.size() - 1)[0] != null) {
                if (getLastUserLocalId(context) == -1
                        || Integer.parseInt(userDatas.get(userDatas.size() - 1)[0]) >= getLastUserLocalId(context))
                    return false;
            } else {
                return false;
            }
            return true;
        }
        if (type == 2) {
            if (moods.get(moods.size() - 1)[0] != null) {
                if (getLastMoodLocalId(context) == -1
                        || Integer.parseInt(moods.get(moods.size() - 1)[0]) >= getLastMoodLocalId(context))
                    return false;
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * For an 18-element user data row, length - 3 is index 15, the date; updateUserValues and
     * clearUserDataDate set it to null.
     */
    public boolean isUserDateEmpty() {
        return getLastUserData()[getLastUserData().length - 3] == null;
    }

    /**
     * For a 20-element mood row, length - 5 is again index 15, the date.
     */
    public boolean isMoodDateEmpty() {
        return getLastMood()[getLastMood().length - 5] == null;
    }

    /**
     * Index 14 of the current values, the row id; null means the values are not tied to any row.
     */
    public boolean isLastValueEmpty() {
        return getCurrentValues()[getCurrentValues().length - 1] == null;
    }


    /**
     * Adds the absolute values of entries 0 to 13, so +3 and -3 do not cancel: {-2, 0, ...} gives
     * 2 and false. A null or non-numeric entry throws NumberFormatException. getCurrentValues is
     * called afresh on each pass and copies the list every time.
     */
    public boolean isAllZero() {
        int sum = 0;
        for (int i = 0; i < getCurrentValues().length - 1; i++) {
            sum = sum + (Math.abs(Integer.parseInt(getCurrentValues()[i])));
        }
        if (sum == 0) return true;
        return false;
    }

    /**
     * Finds the earliest and latest dates among the user's user data rows, then loads the first
     * row, the latest row dated at or before the given date, or the last row depending on where
     * the date falls, and sets the next button. Returns {start id, end id}; a date of -1 loads
     * nothing and returns the ids of the earliest- and latest-dated rows.
     */
    public int[] loadUserDataByDate(Context c, long date) {
        MainActivity mainActivity = (MainActivity) c;

        mainActivity.setLoading(true);

        SQLiteDatabase db = mainActivity.getDatabaseHelper().openDatabase();
        int[] idRange = new int[2];
        long minDate = -1;
        long maxDate = -1;
        // In SQLite a bare column next to MIN or MAX takes its value from the row holding that
        // extreme, so localid here is the id of the earliest-dated row, and in the next query the
        // id of the latest-dated row.
        Cursor cursor = db.query("userdatas", new String[]{"MIN(date)", "localid"}, "userid = ? ", new String[]{userId}, null, null, null);
        if (cursor.moveToFirst()) {
            minDate = cursor.getLong(0);
            idRange[0] = cursor.getInt(1);
        }
        cursor.close();
        cursor = db.query("userdatas", new String[]{"MAX(date)", "localid"}, "userid = ? ", new String[]{userId}, null, null, null);
        if (cursor.moveToFirst()) {
            maxDate = cursor.getLong(0);
            idRange[1] = cursor.getInt(1);
        }
        cursor.close();
        if (date != -1) {
            // Example with dates 100 and 500 stored: date 50 loads the first row and keeps both
            // ids from the queries; date 300 loads the row with the greatest date not after 300
            // and moves the start id to it; date 600 loads the last row and sets both ids to its
            // id.
            if (date <= minDate) {
                loadData(c, mainActivity.getSelectedUserId(), -11, false, 0);
                if (hasNext(0)) mainActivity.setNextEnabled(true);
                else mainActivity.setNextEnabled(false);
            } else if (date > minDate && date < maxDate) {
                loadData(c, mainActivity.getSelectedUserId(), -111, false, date);
                idRange[0] = Integer.parseInt(userDatas.get(userDatas.size() - 1)[0]);
                if (hasNext(0)) mainActivity.setNextEnabled(true);
                else mainActivity.setNextEnabled(false);
            } else if (date >= maxDate) {
                loadData(c, mainActivity.getSelectedUserId(), -1, false, 0);
                idRange[0] = Integer.parseInt(userDatas.get(userDatas.size() - 1)[0]);
                idRange[1] = Integer.parseInt(userDatas.get(userDatas.size() - 1)[0]);
                mainActivity.setNextEnabled(false);
            }
        }

        db.close();

        mainActivity.setLoading(false);

        return idRange;
    }

    /**
     * Computes the same id range and next button state as loadUserDataByDate, but puts back the
     * rows, tasks and current values that were in use before, so only the returned range and the
     * button change.
     */
    public int[] loadUserDataAndTasks(Context c, long date) {
        MainActivity mainActivity = (MainActivity) c;


        mainActivity.setLoading(true);

        SQLiteDatabase db = mainActivity.getDatabaseHelper().openDatabase();
        int[] idRange = new int[2];

        // getLastUserData and getLastMood return clones, and the task and value lists are kept by
        // reference, so the snapshot survives loadData replacing the last rows and the value list.
        String[] userData = getLastUserData();
        String[] mood = getLastMood();

        List<Task> t = getTasks();

        List<String> currentValues = getValuesList();

        long minDate = -1;
        long maxDate = -1;
        Cursor cursor = db.query("userdatas", new String[]{"MIN(date)", "localid"}, "userid = ? ", new String[]{userId}, null, null, null);
        if (cursor.moveToFirst()) {
            minDate = cursor.getLong(0);
            idRange[0] = cursor.getInt(1);
        }
        cursor.close();
        cursor = db.query("userdatas", new String[]{"MAX(date)", "localid"}, "userid = ? ", new String[]{userId}, null, null, null);
        if (cursor.moveToFirst()) {
            maxDate = cursor.getLong(0);
            idRange[1] = cursor.getInt(1);
        }
        cursor.close();
        if (date != -1) {
            if (date <= minDate) {
                loadData(c, mainActivity.getSelectedUserId(), -11, false, 0);
                if (hasNext(0)) mainActivity.setNextEnabled(true);
                else mainActivity.setNextEnabled(false);
            } else if (date > minDate && date < maxDate) {
                loadData(c, mainActivity.getSelectedUserId(), -111, false, date);
                idRange[0] = Integer.parseInt(userDatas.get(userDatas.size() - 1)[0]);
                if (hasNext(0)) mainActivity.setNextEnabled(true);
                else mainActivity.setNextEnabled(false);
            } else if (date >= maxDate) {
                loadData(c, mainActivity.getSelectedUserId(), -1, false, 0);
                idRange[0] = Integer.parseInt(userDatas.get(userDatas.size() - 1)[0]);
                idRange[1] = Integer.parseInt(userDatas.get(userDatas.size() - 1)[0]);
                mainActivity.setNextEnabled(false);
            }
        }

        // restore the state that was current before loading
        setUserData(userData);
        // setUserData leaves userDatas with just the saved row, so any rows that were before it in
        // the list are dropped.
        setMoodData(mood);
        setTasks(t);
        setCurrentValues(currentValues);

        db.close();

        mainActivity.setLoading(false);

        return idRange;
    }

    /**
     * Returns the ids of the earliest- and latest-dated moods linked to the shown user data row,
     * using the bare localid beside MIN and MAX of date, then loads that row's lowest-id mood
     * through action -22.
     */
    public int[] loadMoodIdRange(Context c) {
        MainActivity mainActivity = (MainActivity) c;
        mainActivity.setLoading(true);

        SQLiteDatabase db = mainActivity.getDatabaseHelper().openDatabase();
        int[] idRange = new int[2];

        String userDataId = userDatas.get(userDatas.size() - 1)[0];

        Cursor cursor = db.query("usermood", new String[]{"MIN(date)", "localid"}, "userid = ? AND localuserdatasid = ? ", new String[]{userId, userDataId}, null, null, null);
        if (cursor.moveToFirst()) {
            idRange[0] = cursor.getInt(1);
        }
        cursor.close();
        cursor = db.query("usermood", new String[]{"MAX(date)", "localid"}, "userid = ? AND localuserdatasid = ? ", new String[]{userId, userDataId}, null, null, null);
        if (cursor.moveToFirst()) {
            idRange[1] = cursor.getInt(1);
        }
        cursor.close();
        loadData(c, mainActivity.getSelectedUserId(), -22, false, 0);
        db.close();

        mainActivity.setLoading(false);
        return idRange;
    }

    /**
     * Mood version of loadUserDataByDate, limited to moods of the shown user data row; afterwards
     * the mood that was in use is put back, so only the returned ids are new. The earliest case
     * enables the next button without checking, and the other cases leave it as it was.
     */
    public int[] loadMoodByDate(Context c, long date) {
        MainActivity mainActivity = (MainActivity) c;

        mainActivity.setLoading(true);

        SQLiteDatabase db = mainActivity.getDatabaseHelper().openDatabase();
        int[] idRange = new int[2];

        String[] moodData = getLastMood();

        String userDataId = userDatas.get(userDatas.size() - 1)[0];

        long minDate = -1;
        long maxDate = -1;
        Cursor cursor = db.query("usermood", new String[]{"MIN(date)", "localid"}, "userid = ? AND localuserdatasid = ? ", new String[]{userId, userDataId}, null, null, null);
        if (cursor.moveToFirst()) {
            minDate = cursor.getLong(0);
            idRange[0] = cursor.getInt(1);
        }
        cursor.close();
        cursor = db.query("usermood", new String[]{"MAX(date)", "localid"}, "userid = ? AND localuserdatasid = ? ", new String[]{userId, userDataId}, null, null, null);
        if (cursor.moveToFirst()) {
            maxDate = cursor.getLong(0);
            idRange[1] = cursor.getInt(1);
        }
        cursor.close();
        if (date != -1) {
            if (date <= minDate) {
                loadData(c, mainActivity.getSelectedUserId(), -22, false, 0);
                mainActivity.setNextEnabled(true);
            } else if (date > minDate && date < maxDate) {
                loadData(c, mainActivity.getSelectedUserId(), -222, false, date);
                idRange[0] = Integer.parseInt(moods.get(moods.size() - 1)[0]);
            } else if (date >= maxDate) {
                loadData(c, mainActivity.getSelectedUserId(), -2, false, 0);
                idRange[0] = Integer.parseInt(moods.get(moods.size() - 1)[0]);
                idRange[1] = Integer.parseInt(moods.get(moods.size() - 1)[0]);
            }
        }

        setMoodData(moodData);

        db.close();

        mainActivity.setLoading(false);

        return idRange;
    }

    /**
     * With one row left the row becomes a fresh template copy, so the list never empties.
     * Otherwise the last row is dropped and, for the current user, updateLastValue points the
     * current values at the now-last row if they were tied to a row.
     */
    public void undoUserData() {
        if (mode == 0) ((MainActivity) context).setLoading(true);
        if (userDatas.size() == 1) {
            userDatas.set(0, defaultRow.clone());
        } else {
            userDatas.remove(userDatas.size() - 1);
            if (mode == 0 && ((MainActivity) context).getSelectedUserId().equals(((MainActivity) context).getCurrentUserId())) {
                updateLastValue();
            }
        }
        if (mode == 0) ((MainActivity) context).setLoading(false);
    }

    /**
     * With a single mood the list keeps one row, a copy of that same mood; otherwise the last mood
     * is dropped.
     */
    public void undoMood() {
        if (moods.size() == 1) {
            moods.set(0, moods.get(moods.size() - 1).clone());
        } else {
            moods.remove(moods.size() - 1);
        }
    }


    /**
     * Needs a prior backupValues: savedValues is read at every index of currentValues, and an
     * empty list throws IndexOutOfBoundsException. Clearing afterwards means the next restore
     * again needs a fresh backup.
     */
    public void restoreValues() {
        ((MainActivity) context).setLoading(true);
        for (int i = 0; i < currentValues.size(); i++) {
            currentValues.set(i, savedValues.get(i));
        }
        savedValues.clear();
        ((MainActivity) context).setLoading(false);
    }

    /**
     * Leaves the list with exactly one element, a copy of the given row; the list object is
     * cleared in place, so it must support clear and add.
     */
    public void setUserData(String[] row) {
        if (userDatas.size() > 0) userDatas.clear();
        userDatas.add(row.clone());
    }

    /**
     * Unlike setUserData, stores the given array itself, so later writes into that array change
     * the stored mood.
     */
    public void setMoodData(String[] row) {
        if (moods.size() > 0) moods.clear();
        moods.add(row);
    }

    /**
     * The context must be a MainActivity before any method that casts it; undoMode 0 enables the
     * UI and current-value side effects.
     */
    public void setContextAndMode(Context c, int undoMode) {
        context = c;
        mode = undoMode;
    }

    /**
     * Rebuilds the last row: id and the fourteen values (the first length - 3 = 15 entries) are
     * copied, index 15 is stamped with the current time, and user id and note are kept, all in a
     * fresh array. Example: a row dated yesterday gets today's formatted time.
     */
    public void updateUserData() {
        if (mode == 0) ((MainActivity) context).setLoading(true);
        String[] row = new String[18];
        for (int i = 0; i < userDatas.get(userDatas.size() - 1).length - 3; i++) {
            row[i] = userDatas.get(userDatas.size() - 1)[i];
        }

        row[15] = formatDate(Calendar.getInstance().getTime());
        row[16] = userDatas.get(userDatas.size() - 1)[16];
        row[17] = userDatas.get(userDatas.size() - 1)[17];//notes

        userDatas.set(userDatas.size() - 1, row.clone());
        // Only when the selected user is the current user does updateLastValue tie the current
        // values to this row, and only if they were tied to one.
        if (mode == 0 && ((MainActivity) context).getSelectedUserId().equals(((MainActivity) context).getCurrentUserId())) {
            updateLastValue();
        }

        if (mode == 0) ((MainActivity) context).setLoading(false);
    }

    /**
     * Appends a copy of the last row with the next id: "4" becomes "5", with values, date and user
     * id copied and the note cleared. If the last row has no id it was never stored, so the copy
     * gets id 0 and replaces index 0 instead of being appended, and isNewUserData tells
     * saveUserData to insert it.
     */
    public void addUserDataRow() {
        if (mode == 0 && context instanceof MainActivity) ((MainActivity) context).setLoading(true);
        String[] row = userDatas.get(userDatas.size() - 1).clone();

        isNewUserData = false;
        if (row[0] == null) isNewUserData = true;
        if (isNewUserData) row[0] = String.valueOf(0);
        else row[0] = String.valueOf(Integer.valueOf(row[0]) + 1);

        for (int i = 1; i < userDatas.get(userDatas.size() - 1).length - 3; i++) {
            // String.valueOf turns a null value into the text "null" rather than keeping null.
            row[i] = String.valueOf(userDatas.get(userDatas.size() - 1)[i]);
        }

        row[15] = userDatas.get(userDatas.size() - 1)[15];

        // row is a clone of the last row, so both branches keep its user id; only a missing one is
        // filled with the loaded userId.
        if (row[16] == null)
            row[16] = userId;
        else
            row[16] = userDatas.get(userDatas.size() - 1)[16];

        row[17] = null;//notes

        if (isNewUserData) {
            // The new-row case writes index 0, which is the last and only row when it had no id.
            userDatas.set(0, row.clone());
        } else {
            userDatas.add(row.clone());
        }


        if (mode == 0 && ((MainActivity) context).getSelectedUserId().equals(((MainActivity) context).getCurrentUserId())) {
            updateLastValue();
        }
        if (mode == 0) ((MainActivity) context).setLoading(false);
    }

    /**
     * Mood counterpart of updateUserData: copies id and values (length - 5 = 15 entries), stamps
     * the current time, and keeps user id, note, user data link and color.
     */
    public void updateMoodRow() {
        String[] row = new String[20];
        for (int i = 0; i < moods.get(moods.size() - 1).length - 5; i++) {
            row[i] = moods.get(moods.size() - 1)[i];
        }
        row[15] = formatDate(Calendar.getInstance().getTime());
        row[16] = moods.get(moods.size() - 1)[16];
        row[17] = moods.get(moods.size() - 1)[17];//notes
        row[18] = moods.get(moods.size() - 1)[18];
        row[19] = moods.get(moods.size() - 1)[19];
        moods.set(moods.size() - 1, row.clone());
    }

    /**
     * Appends a copy of the last mood with the next id, or with id 0 replacing the first element
     * when the last mood was never stored. It links the mood to the shown user data row at index
     * 18; String.valueOf makes a null user data id the text "null".
     */
    public void addMoodRow() {
        String[] row = moods.get(moods.size() - 1).clone();

        isNewMood = false;
        if (row[0] == null) isNewMood = true;
        if (isNewMood) row[0] = String.valueOf(0);
        else {
            row[0] = String.valueOf(Integer.valueOf(row[0]) + 1);
        }

        row[15] = moods.get(moods.size() - 1)[15];

        if (row[16] == null)
            row[16] = userId;
        else
            row[16] = moods.get(moods.size() - 1)[16];

        row[17] = null;//notes
        row[18] = String.valueOf(userDatas.get(userDatas.size() - 1)[0]);

        if (isNewMood) {
            moods.set(0, row.clone());
        } else moods.add(row.clone());
    }

    /**
     * Sets the date of the last row to null so isUserDateEmpty reports true; id, values, user id
     * and note are kept in a fresh array.
     */
    public void clearUserDataDate() {
        if (mode == 0) ((MainActivity) context).setLoading(true);
        String[] row = new String[18];
        for (int i = 0; i < userDatas.get(userDatas.size() - 1).length - 3; i++) {
            row[i] = userDatas.get(userDatas.size() - 1)[i];
        }
        row[15] = null;
        row[16] = userDatas.get(userDatas.size() - 1)[16];
        row[17] = userDatas.get(userDatas.size() - 1)[17];
        userDatas.set(userDatas.size() - 1, row.clone());
        if (mode == 0) ((MainActivity) context).setLoading(false);

    }


    /**
     * Starts a new mood like addMoodRow, but its fourteen values come from the shown user data row
     * and its color goes back to the default "20". Example: user data values {5, 7, ...} with last
     * mood id "2" give mood "3" with values {5, 7, ...}.
     */
    public void addMoodCopy() {
        String[] copy = userDatas.get(userDatas.size() - 1).clone();

        String[] newRow = moods.get(moods.size() - 1).clone();

        isNewMood = false;
        if (newRow[0] == null) isNewMood = true;
        if (isNewMood) newRow[0] = String.valueOf(0);
        else {
            newRow[0] = String.valueOf(Integer.valueOf(newRow[0]) + 1);
        }

        //user data copy to mood

        for (int i = 1; i < moods.get(moods.size() - 1).length - 5; i++) {
            newRow[i] = copy[i];
        }

        newRow[15] = moods.get(moods.size() - 1)[15];

        if (newRow[16] == null)
            newRow[16] = userId;
        else
            newRow[16] = moods.get(moods.size() - 1)[16];

        newRow[17] = null;//notes
        newRow[18] = String.valueOf(userDatas.get(userDatas.size() - 1)[0]);

        newRow[19] = "20";//defaultcolor

        if (isNewMood) {
            moods.set(0, newRow.clone());
        } else moods.add(newRow.clone());

    }

    /**
     * Mood counterpart of clearUserDataDate: only index 15 becomes null.
     */
    public void clearMoodDate() {
        String[] row = new String[20];
        for (int i = 0; i < moods.get(moods.size() - 1).length - 5; i++) {
            row[i] = moods.get(moods.size() - 1)[i];
        }
        row[15] = null;
        row[16] = moods.get(moods.size() - 1)[16];
        row[17] = moods.get(moods.size() - 1)[17];//notes
        row[18] = moods.get(moods.size() - 1)[18];
        row[19] = moods.get(moods.size() - 1)[19];
        moods.set(moods.size() - 1, row.clone());
    }

    // state 0 or 1: tasks in states 0 and 1 (title 100 = any title); state 2: also state 2 (title 200 = any title)
    public Map<Integer, Task> filterTasks(int title, int state) {

        // Returns copies keyed by each task's index in tasks, so edits to them do not reach the
        // list until written back with tasks.set. Example: tasks [title 3 state 0, title 3 state
        // 2, title 5 state 1] give {0} for (3, 0), {0, 1} for (3, 2) and all three for (200, 2); a
        // state other than 0, 1 or 2 gives an empty map.
        Map<Integer, Task> tasksMap = new HashMap<>();
        if (tasks.size() > 0) {
            for (int i = 0; i < tasks.size(); i++) {
                if (state == 0 || state == 1) {
                    if (title == 100) {
                        if (tasks.get(i).getState() == 0 || tasks.get(i).getState() == 1) {
                            tasksMap.put(i, tasks.get(i).copy());
                        }
                    } else {
                        if (tasks.get(i).getTitle() == title && (tasks.get(i).getState() == 0 || tasks.get(i).getState() == 1)) {
                            tasksMap.put(i, tasks.get(i).copy());
                        }
                    }
                } else if (state == 2) {
                    if (title == 200) {
                        if ((tasks.get(i).getState() == 0 || tasks.get(i).getState() == 1 || tasks.get(i).getState() == 2)) {
                            tasksMap.put(i, tasks.get(i).copy());
                        }
                    } else if ((tasks.get(i).getTitle() == title && (tasks.get(i).getState() == 0 || tasks.get(i).getState() == 1 || tasks.get(i).getState() == 2))) {
                        tasksMap.put(i, tasks.get(i).copy());
                    }
                }
            }
        }

        return tasksMap;

    }

    /**
     * Expects one entry more than the values: with 15 ints, entries 0 to 13 go to indices 1 to 14
     * and the last entry is ignored. The date is cleared to null while id, user id and note are
     * kept.
     */
    public void updateUserValues(int[] newValues) {
        if (mode == 0) ((MainActivity) context).setLoading(true);
        String[] row = new String[18];
        row[0] = userDatas.get(userDatas.size() - 1)[0];

        for (int i = 0; i < newValues.length - 1; i++) {
            row[i + 1] = String.valueOf(newValues[i]);
        }

        row[15] = null;
        row[16] = userDatas.get(userDatas.size() - 1)[16];
        row[17] = userDatas.get(userDatas.size() - 1)[17];

        userDatas.set(userDatas.size() - 1, row.clone());
        if (mode == 0 && ((MainActivity) context).getSelectedUserId().equals(((MainActivity) context).getCurrentUserId())) {
            updateLastValue();
        }
        if (mode == 0) ((MainActivity) context).setLoading(false);
    }

    /**
     * Copies into a fresh 15-element array, so callers can change the result freely; a shorter
     * list leaves trailing nulls and a longer one throws ArrayIndexOutOfBoundsException.
     */
    public String[] getCurrentValues() {

        String[] valuesList = new String[15];
        for (int i = 0; i < currentValues.size(); i++) {

            valuesList[i] = currentValues.get(i);
        }
        return valuesList;
    }

    /**
     * Expects 16 ints in the getIntMoodValues layout: entries 0 to 13 are the values, 14 is
     * skipped, and 15 is stored as the color at index 19; the date is cleared.
     */
    public void updateMoodValues(int[] newValues) {
        String[] row = new String[20];
        row[0] = moods.get(moods.size() - 1)[0];

        for (int i = 0; i < newValues.length - 2; i++) {
            row[i + 1] = String.valueOf(newValues[i]);
        }

        row[15] = null;
        row[16] = moods.get(moods.size() - 1)[16];
        row[17] = moods.get(moods.size() - 1)[17];//notes
        row[18] = moods.get(moods.size() - 1)[18];
        row[19] = String.valueOf(newValues[15]);

        moods.set(moods.size() - 1, row.clone());
    }

    /**
     * A shallow clone; since the elements are strings, callers cannot change the stored row
     * through it.
     */
    public String[] getLastUserData() {
        return userDatas.get(userDatas.size() - 1).clone();
    }

    /**
     * Ties the current values to the shown row whether or not they were tied before, unlike
     * updateLastValue.
     */
    public void setLastValueId() {
        ((MainActivity) context).setLoading(true);
        currentValues.set(currentValues.size() - 1, userDatas.get(userDatas.size() - 1)[0]);
        ((MainActivity) context).setLoading(false);
    }

    public String[] getLastMood() {
        return moods.get(moods.size() - 1).clone();
    }

    /**
     * Unties the current values from any row, so isLastValueEmpty then reports true.
     */
    public void clearLastValue() {
        ((MainActivity) context).setLoading(true);
        currentValues.set(currentValues.size() - 1, null);
        ((MainActivity) context).setLoading(false);
    }


    /**
     * Returns null instead of throwing on any exception, such as null text or text not in the
     * default date-time format.
     */
    public Date parseDate(String date) {
        Date d = null;
        try {
            d = DateFormat.getDateTimeInstance().parse(date);
        } catch (Exception e) {
        }
        return d;
    }

    /**
     * Stores the list by reference; it is expected to keep the 15-entry layout of currentValues.
     */
    public void setCurrentValues(List<String> v) {
        currentValues = v;
    }


    /**
     * Entries 0 to 13 as floats, with index 14 set to 0 instead of the row id.
     */
    public float[] getFloatUserValues() {
        float[] userValues = new float[15];
        for (int i = 0; i < getCurrentValues().length - 1; i++) {
            userValues[i] = Integer.parseInt(getCurrentValues()[i]);
        }
        userValues[14] = 0;
        return userValues;
    }

    /**
     * Same layout built from the shown user data row: its indices 1 to 14 shift down to 0 to 13.
     */
    public float[] getFloatUserValuesAlt() {
        float[] userValues = new float[15];
        for (int i = 1; i < getLastUserData().length - 3; i++) {
            userValues[i - 1] = Integer.parseInt(getLastUserData()[i]);
        }
        userValues[14] = 0;
        return userValues;
    }

    /**
     * Indices 1 to 14 of the mood become 0 to 13, index 14 is 0, and index 15 is the color from
     * index 19.
     */
    public float[] getFloatMoodValues() {
        float[] moodValues = new float[16];// last one is the color
        for (int i = 1; i < getLastMood().length - 5; i++) {
            moodValues[i - 1] = Integer.parseInt(getLastMood()[i]);
        }
        moodValues[14] = 0;
        moodValues[15] = Integer.parseInt(getLastMood()[19]);
        return moodValues;
    }

    /**
     * Copies the first 17 entries into a fresh array and replaces only the note.
     */
    public void setUserNote(String note) {
        if (mode == 0) ((MainActivity) context).setLoading(true);
        String[] row = new String[18];
        for (int i = 0; i < userDatas.get(userDatas.size() - 1).length - 1; i++) {
            row[i] = userDatas.get(userDatas.size() - 1)[i];
        }
        row[17] = note;
        userDatas.set(userDatas.size() - 1, row.clone());
        if (mode == 0) ((MainActivity) context).setLoading(false);
    }

    /**
     * Returns whichever text holds the later date, text on a tie, and the non-null one when the
     * other is null. Both null, or a parse failure, gives null, and a ParseException is printed.
     * Example: text at 10:00 and text2 at 11:00 of the same day give text2.
     */
    public String laterDate(String text, String text2) {
        String later = null;
        if (text != null && text2 == null) later = text;
        if (text == null && text2 != null) later = text2;
        if (text != null && text2 != null) {
            try {
                if (!DateFormat.getDateTimeInstance().parse(text).before(DateFormat.getDateTimeInstance().parse(text2))) {
                    later = text;
                } else {
                    later = text2;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return later;
    }

    /**
     * Mood counterpart of setUserNote; indices 18 and 19 are set again after the copy loop with
     * the same values.
     */
    public void setMoodNote(String note) {
        String[] row = new String[20];
        for (int i = 0; i < moods.get(moods.size() - 1).length - 1; i++) {
            row[i] = moods.get(moods.size() - 1)[i];
        }
        row[17] = note;

        row[18] = moods.get(moods.size() - 1)[18];

        row[19] = moods.get(moods.size() - 1)[19];
        moods.set(moods.size() - 1, row.clone());
    }

    /**
     * Same as getFloatUserValues but as ints; getUserStats and saveTasks rely on index i meaning
     * title i.
     */
    public int[] getIntUserValues() {
        int[] userValues = new int[15];
        for (int i = 0; i < getCurrentValues().length - 1; i++) {
            userValues[i] = Integer.parseInt(getCurrentValues()[i]);
        }
        userValues[14] = 0;
        return userValues;
    }

    /**
     * Stores the list by reference.
     */
    public void setTasks(List<Task> taskList) {

        tasks = taskList;

    }

    /**
     * Int version of getFloatUserValuesAlt; saveTasks uses it as the stored value for each title.
     */
    public int[] getIntUserValuesAlt() {
        int[] userValues = new int[15];
        for (int i = 1; i < getLastUserData().length - 3; i++) {
            userValues[i - 1] = Integer.parseInt(getLastUserData()[i]);
        }
        userValues[14] = 0;
        return userValues;
    }

    /*
     * action: -1 last user data (also loads the user), -11 first, -111 by date, 1 neighbour (isLeft = previous);
     * -2 last mood, -22 first mood, -222 mood by date, 2 neighbour mood; -3 reloads tasks and current values.
     */
    public boolean loadData(Context c, String idString, int action, boolean isLeft, long date) {

        // Works in two stages. The first fills tasks and current values for -3, or replaces the
        // last user data row for -1, -11, -111 and 1. The second, reached from those user data
        // actions and from all mood actions, replaces the last mood with a mood of the user data
        // row now shown. Only the last element of each list is replaced, and the result is true.
        MainActivity mainActivity = (MainActivity) c;

        mainActivity.setLoading(true);

        // The placeholder id "-1" means the id saved earlier with setLastUserId.
        if (idString.equals("-1")) {
            idString = pendingUserId;
        }

        SQLiteDatabase db = mainActivity.getDatabaseHelper().openDatabase();

        Cursor c1 = null;
        boolean loadMood = false;

        // Only -3 does work here: 3 enters the branch but fails the inner test, which also needs
        // mode 0, the loaded user being the current user, and loading not disabled.
        if (action == -3 || action == 3) {
            if (mode == 0 && userId.equals(mainActivity.getCurrentUserId()) && !MainActivity.isDataLoadDisabled() && action == -3) {
                String userDataId = userDatas.get(userDatas.size() - 1)[0];
                // History mode takes the tasks whose user data id range covers the shown row and
                // whose state is not -1; otherwise it takes the open tasks, state 0 or 1.
                if (mainActivity.isHistoryMode()) {
                    c1 = db.query("tasks", null,
                            "iduser = ? AND startlocaluserdatasid <= ? AND endlocaluserdatasid >= ? AND stateready != ?",
                            new String[]{userId, userDataId, userDataId, "-1"}, null, null, null);
                } else if (!mainActivity.isHistoryMode()) {
                    c1 = db.query("tasks", null,
                            "iduser = ? AND ( stateready = ? OR stateready = ? )",
                            new String[]{userId, "0", "1"}, null, null, null);
                }
                // Values restart at "0" with no row id before the differences are filled in.
                String[] values = new String[15];
                for (int i = 0; i < 15; i++) {
                    values[i] = "0";
                }
                values[14] = null;
                currentValues = Arrays.asList(values);
                if (tasks.size() > 0) {
                    // A new list rather than clear(), so a list held elsewhere, such as the
                    // snapshot in loadUserDataAndTasks, stays intact.
                    tasks = new ArrayList<>();
                }
                // Column 0 is not read; columns 1 to 11 map to the task fields. A stored -1 date
                // means no date and an empty text means none, matching how saveTaskRow writes
                // them.
                while (c1 != null && c1.moveToNext()) {
                    Task task = new Task();
                    task.userId = c1.getString(1);
                    task.title = Integer.valueOf(c1.getString(2));
                    task.startValue = c1.getInt(3);
                    task.endValue = c1.getInt(4);
                    if (c1.getLong(5) == -1L) task.startDate = null;
                    else task.startDate = new Date(c1.getLong(5));
                    if (c1.getLong(6) == -1L) task.endDate = null;
                    else task.endDate = new Date(c1.getLong(6));
                    task.state = Integer.valueOf(c1.getString(7));
                    if (c1.getString(8).equals("")) task.text = null;
                    else task.text = c1.getString(8);
                    task.startLocalId = String.valueOf(c1.getInt(9));
                    task.endLocalId = String.valueOf(c1.getInt(10));
                    task.statusByTime = c1.getString(11).equals("1");
                    tasks.add(task);
                }
                if (c1 != null && !c1.isClosed()) c1.close();
                // current values are the remaining differences of the tasks
                for (int i = 0; i < 14; i++) {
                    // Example for title 2 with endValue 70: if the shown row is not the task's end
                    // row and its value for title 2 (index 3) is 50, the current value is "20"; on
                    // the end row it is endValue - startValue, say 70 - 40 = "30". With several
                    // tasks of one title, the last in the list wins.
                    for (Task task : tasks) {
                        if (task.title == i) {
                            if (!userDatas.get(userDatas.size() - 1)[0].equals(task.endLocalId)) {
                                currentValues.set(i, String.valueOf(task.endValue
                                        - Integer.valueOf(userDatas.get(userDatas.size() - 1)[i + 1])));
                            } else {
                                currentValues.set(i, String.valueOf(task.endValue - task.startValue));
                            }
                        }
                    }
                }
                // Ties the fresh values to the shown row only when at least one of them is
                // nonzero.
                if (isAllZero()) {
                    currentValues.set(14, null);
                } else {
                    currentValues.set(14, userDatas.get(userDatas.size() - 1)[0]);
                }
            }
        } else if (action == -1 || action == 1 || action == -11 || action == -111) {
            if (action == -1) {
                // Reads the user by _id: column 0 becomes userId, and the whole row replaces the
                // activity's users list, with an empty column 5 stored as null.
                c1 = db.query("users", null, "_id = ? ", new String[]{idString}, null, null, null);
                if (c1.moveToFirst()) {
                    String[] user = new String[7];
                    user[0] = String.valueOf(c1.getLong(0));
                    userId = user[0];
                    for (int i = 1; i < 7; i++) {
                        user[i] = c1.getString(i);
                    }
                    if (user[5].equals("")) user[5] = null;
                    if (mainActivity.users.size() > 0) mainActivity.users.clear();
                    mainActivity.users.add(user.clone());
                    // The assignment stores column 3 in MainActivity.userType in every case;
                    // applyUserType runs only when it is 1.
                    if ((MainActivity.userType = Integer.valueOf(user[3])) == 1) {
                        WheelYourHappy.applyUserType();
                    }
                    c1.close();
                } else {
                    mainActivity.showMessage(R.string.mistakereaduser, 8, false);
                    c1.close();
                    db.close();
                    action = 100;
                }
            }

            String where = "userid = ? ";
            if (action == -1) {
                // First checks that the user has any rows, then takes MAX(localid) and reads that
                // whole row; -11 below does the same with MIN.
                c1 = db.query("userdatas", new String[]{"localid"}, where, new String[]{userId}, null, null, null);

                if (c1.moveToFirst()) {
                    c1.close();
                    c1 = db.query("userdatas", new String[]{"MAX(localid)",
                                    "userid"}, where,
                            new String[]{userId}, null, null, null);
                    if (c1.moveToFirst()) {
                        String userDatasId = String.valueOf(c1.getInt(0));
                        c1.close();
                        c1 = db.query("userdatas", null, "userid = ? AND localid = ? ",
                                new String[]{userId, userDatasId}, null, null, null);
                    } else {
                        c1.close();
                    }
                } else {
                    c1.close();
                }

            } else if (action == -11) {
                c1 = db.query("userdatas", new String[]{"localid"}, where,
                        new String[]{userId}, null, null, null);

                if (c1.moveToFirst()) {
                    c1.close();
                    c1 = db.query("userdatas", new String[]{"MIN(localid)",
                                    "userid"}, where,
                            new String[]{userId}, null, null, null);
                    if (c1.moveToFirst()) {
                        String userDatasId = String.valueOf(c1.getInt(0));
                        c1.close();
                        c1 = db.query("userdatas", null, "userid = ? AND localid = ? ",
                                new String[]{userId, userDatasId}, null, null, null);
                    } else {
                        c1.close();
                    }
                } else {
                    c1.close();
                }

            } else if (action == -111) {
                c1 = db.query("userdatas", new String[]{"localid"}, where, new String[]{userId}, null, null, null);

                if (c1.moveToFirst()) {
                    c1.close();
                    // Takes the row with the greatest date not after the requested one, through
                    // the bare localid beside MAX(date). Example: rows dated 100, 200 and 400 with
                    // date 300 give the row dated 200.
                    c1 = db.query("userdatas", new String[]{"MAX(date)",
                                    "userid", "localid"}, "userid = ? AND date <= ?",
                            new String[]{userId, String.valueOf(date)}, null, null, null);
                    if (c1.moveToFirst()) {
                        String userDatasId = String.valueOf(c1.getInt(2));
                        c1.close();
                        c1 = db.query("userdatas", null, "userid = ? AND localid = ? ",
                                new String[]{userId, userDatasId}, null, null, null);
                    } else {
                        c1.close();
                    }
                } else {
                    c1.close();
                }

            } else if (action == 1 && isLeft) {
                // Neighbours are found by id ± 1 alone; when no row has that id the cursor is
                // empty and the shown row stays as it is.
                String userDatasId = String.valueOf(Integer.valueOf(userDatas.get(userDatas.size() - 1)[0]) - 1);
                c1 = db.query("userdatas", null, "userid = ? AND localid = ? ",
                        new String[]{userId, userDatasId}, null, null, null);
            } else if (action == 1 && !isLeft) {
                String userDatasId = String.valueOf(Integer.valueOf(userDatas.get(userDatas.size() - 1)[0]) + 1);
                c1 = db.query("userdatas", null, "userid = ? AND localid = ? ",
                        new String[]{userId, userDatasId}, null, null, null);
            }

            if (c1.moveToFirst()) {

                // Values derived for the current user are not kept while another user's row is
                // shown: they reset to zeros with no row id.
                if (!userId.equals(mainActivity.getCurrentUserId()) && currentValues.size() > 0) {
                    String[] values = new String[15];
                    for (int i = 0; i < 14; i++) {
                        values[i] = "0";
                    }
                    values[14] = null;
                    currentValues = Arrays.asList(values);
                }

                String[] newData = new String[18];

                // Column 0 is not read: column 1 is the local id, 2 to 15 the values, 16 the date
                // in milliseconds (kept here as formatted text), 17 the user id and 18 the note,
                // with an empty note kept as null.
                newData[0] = String.valueOf(c1.getInt(1));
                for (int i = 1; i < 15; i++) {
                    newData[i] = String.valueOf(c1.getString(i + 1));
                }
                newData[15] = formatDate(new Date(c1.getLong(16)));
                for (int i = 16; i < 18; i++) {
                    if (i == 17 && c1.getString(i + 1).equals(""))
                        newData[i] = null;
                    else newData[i] = String.valueOf(c1.getString(i + 1));
                }

                if (userDatas.size() > 0) {
                    // Replaces only the last element; earlier rows in the list stay.
                    userDatas.set(userDatas.size() - 1, newData);
                } else {
                    userDatas.add(newData);
                }

                c1.close();

            } else if (action == -1) {
                // With action -1 and no stored rows, the shown row becomes a fresh template copy.
                Log.d("TESTUSER: ", "movetofirst NO загрузка шаблона userDatas");
                c1.close();
                mainActivity.setLoading(true);
                if (userDatas.size() > 0) {
                    userDatas.set(userDatas.size() - 1, defaultRow.clone());
                } else userDatas.add(defaultRow.clone());
            } else if (action == 1 && isLeft) {
                c1.close();
                Log.d("TESTUSER: ", "movetofirst NO влево");
            } else if (action == 1 && !isLeft) {
                c1.close();
            }
            if (!c1.isClosed()) c1.close();
            loadMood = true;
        } else if (action == -222 || action == -22 || action == -2 || action == 2) {
            loadMood = true;
        }

        // The mood stage needs mode 0 and loading not disabled; otherwise moods stay unchanged.
        if (loadMood && mode == 0 && !MainActivity.isDataLoadDisabled()) {
            String userDataId = userDatas.get(userDatas.size() - 1)[0];
            String where = "userid = ? AND localuserdatasid = ? ";
            // A user data row without an id, or without stored moods, has no mood, so the mood
            // template is used.
            if (userDataId == null || DatabaseUtils.queryNumEntries(db, "usermood", where,
                    new String[]{userId, userDataId}) == 0) {
                // The same mood template the constructor builds, put in place of the last mood.
                String[] row = new String[20];
                row[0] = null;
                for (int i = 1; i < defaultRow.length; i++) row[i] = defaultRow[i];
                row[18] = null;
                row[19] = "20";
                if (moods.size() > 0) {
                    moods.set(moods.size() - 1, row);
                } else {
                    moods.add(row);
                }
            } else {
                String rowWhere = "userid = ? AND localid = ? AND localuserdatasid = ? ";
                // All user data actions and -2 show the row's newest mood by id, so moving to
                // another user data row starts at its highest-id mood.
                if (action == -1 || action == 1 || action == -2 || action == -11 || action == -111) {
                    c1 = db.query("usermood", new String[]{" MAX(localid) "}, where,
                            new String[]{userId, userDataId}, null, null, null);
                    if (c1.moveToFirst()) {
                        String moodId = String.valueOf(c1.getInt(0));
                        c1.close();
                        c1 = db.query("usermood", null, rowWhere, new String[]{userId, moodId, userDataId},
                                null, null, null);
                    } else {
                        c1.close();
                    }
                } else if (action == -22) {
                    // -22 takes the lowest id of the row instead.
                    c1 = db.query("usermood", new String[]{" MIN(localid) "}, where,
                            new String[]{userId, userDataId}, null, null, null);
                    if (c1.moveToFirst()) {
                        String moodId = String.valueOf(c1.getInt(0));
                        c1.close();
                        c1 = db.query("usermood", null, rowWhere, new String[]{userId, moodId, userDataId},
                                null, null, null);
                    } else {
                        c1.close();
                    }
                } else if (action == -222) {
                    // Same bare-column rule as for user data: the mood with the greatest date not
                    // after the requested one.
                    c1 = db.query("usermood", new String[]{" MAX(date) ", "userid", "localid"},
                            "userid = ? AND localuserdatasid = ? AND date <= ?",
                            new String[]{userId, userDataId, String.valueOf(date)}, null, null, null);
                    if (c1.moveToFirst()) {
                        String moodId = String.valueOf(c1.getInt(2));
                        c1.close();
                        c1 = db.query("usermood", null, rowWhere, new String[]{userId, moodId, userDataId},
                                null, null, null);
                    } else {
                        c1.close();
                    }
                } else if (action == 2 && isLeft) {
                    // Mood neighbours are found by id ± 1 within the same user data row; an empty
                    // result leaves the mood as it is.
                    String moodId = String.valueOf(Integer.parseInt(moods.get(moods.size() - 1)[0]) - 1);
                    c1 = db.query("usermood", null, rowWhere, new String[]{userId, moodId, userDataId},
                            null, null, null);
                } else if (action == 2 && !isLeft) {
                    String moodId = String.valueOf(Integer.parseInt(moods.get(moods.size() - 1)[0]) + 1);
                    c1 = db.query("usermood", null, rowWhere, new String[]{userId, moodId, userDataId},
                            null, null, null);
                }

                if (c1.moveToFirst()) {

                    String[] newData = new String[20];

                    // Columns are laid out as for user data, plus 19 for the linked user data id
                    // and 20 for the color.
                    newData[0] = String.valueOf(c1.getInt(1));
                    for (int i = 1; i < 15; i++) {
                        newData[i] = String.valueOf(c1.getString(i + 1));
                    }
                    newData[15] = formatDate(new Date(c1.getLong(16)));

                    for (int i = 16; i < 18; i++) {
                        if (i == 17 && c1.getString(i + 1).equals("")) newData[i] = null;
                        else newData[i] = c1.getString(i + 1);
                    }
                    newData[18] = String.valueOf(c1.getInt(19));
                    newData[19] = c1.getString(20);

                    if (moods.size() > 0) {
                        moods.set(moods.size() - 1, newData);
                    } else {
                        moods.add(newData);
                    }
                }
                c1.close();
            }
        }

        // A branch above may already have closed the cursor or the database, hence both checks.
        if (c1 != null && !c1.isClosed()) c1.close();

        if (db.isOpen()) db.close();

        mainActivity.setLoading(false);

        return true;
    }

    /**
     * Int version of getFloatMoodValues, in the layout updateMoodValues takes back.
     */
    public int[] getIntMoodValues() {
        int[] moodValues = new int[16];
        for (int i = 1; i < getLastMood().length - 5; i++) {
            moodValues[i - 1] = Integer.parseInt(getLastMood()[i]);
        }
        moodValues[14] = 0;
        moodValues[15] = Integer.parseInt(getLastMood()[19]);
        return moodValues;
    }

    /**
     * Writes flags 0 to 13 from the current values, one per title.
     */
    public void fillFlags() {
        int[] values = getIntUserValues();
        for (int i = 0; i < values.length - 1; i++) {
            flags[i] = values[i] != 0;
        }
    }

    /**
     * Scores the shown row with its pending changes, where each title's value is the row value
     * plus the current value. The first result is their mean over 18 - 4 = 14 titles with one
     * decimal; the second is 100 minus the rounded sum of |mean - value| × 0.7. Example: fourteen
     * values alternating 8 and 12 give mean 10.0, each deviation 2 × 0.7 = 1.4, sum 19.6, rounded
     * 20, so "10.0" and "80".
     */
    public String[] getUserStats() {
        String[] userStats = new String[2];
        float[] stats = new float[2];
        float deviation = 0;
        float n = 0;
        for (int i = 1; i < getLastUserData().length - 3; i++) {
            // Row index i pairs with current value i - 1; both mean title i - 1.
            n = n + (Integer.parseInt(getLastUserData()[i]) +
                    Integer.parseInt(getCurrentValues()[i - 1]));
        }
        stats[0] = n / (getLastUserData().length - 4);
        for (int i = 1; i < getLastUserData().length - 3; i++) {
            deviation = deviation + Math.abs((stats[0] - (Integer.parseInt(getLastUserData()[i])
                    + Integer.parseInt(getCurrentValues()[i - 1]))) * 7.0F / 10.0F);
        }

        stats[1] = 100 - Math.round(deviation);

        userStats[0] = String.format(Resources.getSystem().getConfiguration().locale, "%.1f", stats[0]);
        userStats[1] = String.format(Resources.getSystem().getConfiguration().locale, "%d", (int) stats[1]);
        return userStats;
    }

    /**
     * Writes userValues.length - 1 entries, so a 15-int array sets indices 0 to 13 and leaves the
     * row id at 14.
     */
    public void setValues(int[] userValues) {
        ((MainActivity) context).setLoading(true);
        for (int i = 0; i < userValues.length - 1; i++) {
            currentValues.set(i, String.valueOf(userValues[i]));
        }
        ((MainActivity) context).setLoading(false);
    }

    /**
     * Same score from the shown row alone, weighted by 7.142857.../10: fourteen values alternating
     * 8 and 12 give 14 × 2 × 0.7142857 = 20.0, so "10.0" and "80", and all values equal give
     * "100".
     */
    public String[] getUserStatsAlt() {
        String[] userStats = new String[2];
        float[] stats = new float[2];
        float deviation = 0;
        float n = 0;
        for (int i = 1; i < getLastUserData().length - 3; i++) {
            n = n + Integer.parseInt(getLastUserData()[i]);
        }
        stats[0] = n / (getLastUserData().length - 4);
        for (int i = 1; i < getLastUserData().length - 3; i++) {
            deviation = (float) (deviation + Math.abs((stats[0] - Integer.parseInt(getLastUserData()[i]))
                    * 7.142857142857143 / 10.0));
        }

        stats[1] = 100 - Math.round(deviation);

        userStats[0] = String.format(Resources.getSystem().getConfiguration().locale, "%.1f", stats[0]);
        userStats[1] = String.format(Resources.getSystem().getConfiguration().locale, "%d", (int) stats[1]);
        return userStats;
    }

    /**
     * Turns the pending current values into tasks. A nonzero value updates or creates the open
     * task of that title, with start as the stored row value, end as start plus the current value,
     * and the shown row as end id. A zero value marks every open task of that title as state -1.
     * Each change goes to saveTaskRow. Example: title 4 with stored value 30 and current value 15
     * gives a task from 30 to 45.
     */
    public void saveTasks(Context c, int title) {

        Map<Integer, Task> tasksMap = filterTasks(title, 0);

        int[] userValues = getIntUserValues();
        int[] previousValues = getIntUserValuesAlt();

        // a single title when it is valid, otherwise all of them
        int end = userValues.length - 1;
        // A title below 0 or above 13 means all titles 0 to 13, since end stays 15 - 1 = 14.
        if (title > -1 && title < 14) {
            end = title + 1;
        } else {
            title = 0;
        }

        for (int i = title; i < end; i++) {

            if (userValues[i] != 0) {
                boolean hasExistingRow = false;
                Task newTask;
                if (tasksMap.size() > 0) {
                    // Only the first open task of the title is updated; the loop breaks after it.
                    for (int id : tasksMap.keySet()) {
                        if (tasksMap.get(id).getTitle() == i) {
                            newTask = tasksMap.get(id);
                            newTask.setStartValue(previousValues[i]);
                            newTask.setEndValue(previousValues[i] + userValues[i]);
                            newTask.setEndLocalId(Integer.valueOf(userDatas.get(userDatas.size() - 1)[0]));
                            // tasksMap holds copies, so the edited copy replaces the list element
                            // at its index.
                            tasks.set(id, newTask);
                            saveTaskRow(c, newTask, id, false);
                            hasExistingRow = true;
                            break;
                        }
                    }
                }
                if (!hasExistingRow) {
                    // A new task starts in state 0 with both ends at the shown row; its userId is
                    // the loaded user, which saveTaskRow compares with the current user.
                    newTask = new Task(i, 0);
                    newTask.setTitle(i);
                    newTask.setStartValue(previousValues[i]);
                    newTask.setEndValue(previousValues[i] + userValues[i]);
                    newTask.setUserId(userId);
                    newTask.setStartLocalId(Integer.valueOf(userDatas.get(userDatas.size() - 1)[0]));
                    newTask.setEndLocalId(Integer.valueOf(userDatas.get(userDatas.size() - 1)[0]));
                    tasks.add(tasks.size(), newTask);
                    saveTaskRow(c, newTask, 100, true);
                    tasksMap.put(tasks.size() - 1, newTask);
                }
            } else {
                if (tasksMap.size() > 0) {
                    // No break here, so every open task of the title is marked.
                    for (int id : tasksMap.keySet()) {
                        if (tasksMap.get(id).getTitle() == i) {
                            Task task = tasksMap.get(id);
                            task.setState(-1);
                            tasks.set(id, task);
                            saveTaskRow(c, task, id, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * A non-static inner class, so each Task is tied to this store instance. Its fields mirror one
     * row of the tasks table, and loadData fills them through the private no-argument constructor.
     */
    public class Task {

        private String userId;
        private int title;
        private int startValue;
        private int endValue;
        private Date startDate;
        private Date endDate;
        /**
         * States 0 and 1 count as open in filterTasks and in the queries; saveTaskRow takes tasks
         * in state 2 or -1 out of the current list.
         */
        private int state;
        private String text;
        /**
         * Local ids of the user data rows where the task starts and ends, kept as strings; the int
         * setters convert.
         */
        private String startLocalId;
        private String endLocalId;
        /**
         * Stored as "1" or "0" in the isstatusbytimedown column.
         */
        private boolean statusByTime;

        private Task() {
        }

        /**
         * Both values start at 100 until set, with no dates, text or row ids.
         */
        public Task(int title, int state) {
            this.userId = null;
            this.title = title;
            this.startValue = 100;
            this.endValue = 100;
            this.startDate = null;
            this.endDate = null;
            this.state = state;
            this.text = null;
            this.startLocalId = null;
            this.endLocalId = null;
            this.statusByTime = false;
        }

        public boolean isStatusByTime() {
            return statusByTime;
        }

        public int getEndValue() {
            return endValue;
        }

        public int getStartValue() {
            return startValue;
        }

        public int getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }

        public void setEndLocalId(int endLocalId) {
            this.endLocalId = String.valueOf(endLocalId);
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public void setStartLocalId(int startLocalId) {
            this.startLocalId = String.valueOf(startLocalId);
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setStatusByTime(boolean statusByTime) {
            this.statusByTime = statusByTime;
        }

        public void setEndValue(int endValue) {
            this.endValue = endValue;
        }

        public void setStartValue(int startValue) {
            this.startValue = startValue;
        }

        public void setTitle(int title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        /**
         * Debug text with title, state and both row ids.
         */
        @Override
        public String toString() {
            return " Задача: " + String.valueOf(this.title) + " , Статус: "
                    + String.valueOf(this.state) + " , start_Ссылка: "
                    + this.startLocalId + " , end_Ссылка: " + this.endLocalId;
        }

        /**
         * Dates are cloned, so changing a copy's Date leaves the original alone; the other fields
         * are primitives or strings. filterTasks hands out these copies.
         */
        public Task copy() {
            Task t = new Task();

            t.userId = this.userId;
            t.title = this.title;
            t.startValue = this.startValue;
            t.endValue = this.endValue;
            if (this.startDate == null) t.startDate = null;
            else t.startDate = (Date) this.startDate.clone();
            if (this.endDate == null) t.endDate = null;
            else t.endDate = (Date) this.endDate.clone();
            t.state = this.state;
            t.statusByTime = this.statusByTime;
            if (this.text == null) t.text = null;
            else t.text = new String(this.text);
            if (this.startLocalId == null) t.startLocalId = null;
            else t.startLocalId = new String(this.startLocalId);
            if (this.endLocalId == null) t.endLocalId = null;
            else t.endLocalId = new String(this.endLocalId);

            return t;
        }

        public Date getEndDate() {
            return endDate;
        }

        public Date getStartDate() {
            return startDate;
        }

        public int getState() {
            return state;
        }
    }

    /**
     * Same score as getUserStatsAlt, over the fourteen values of the last mood (20 - 6 = 14).
     */
    public String[] getMoodStats() {
        String[] stats = new String[2];
        float[] moodStats = new float[2];
        float deviation = 0;
        float n = 0;
        for (int i = 1; i < getLastMood().length - 5; i++) {
            n = n + Integer.parseInt(getLastMood()[i]);
        }
        moodStats[0] = n / (getLastMood().length - 6);
        for (int i = 1; i < getLastMood().length - 5; i++) {
            deviation = (float) (deviation + Math.abs((moodStats[0] - Integer.parseInt(getLastMood()[i]))
                    * 7.142857142857143 / 10.0));
        }

        moodStats[1] = 100 - Math.round(deviation);

        stats[0] = String.format(Resources.getSystem().getConfiguration().locale, "%.1f", moodStats[0]);
        stats[1] = String.format(Resources.getSystem().getConfiguration().locale, "%d", (int) moodStats[1]);
        return stats;
    }

    /**
     * Moves the current values to the shown row only when they were tied to a row; untied values
     * (null) stay untied.
     */
    public void updateLastValue() {
        ((MainActivity) context).setLoading(true);
        if (currentValues.get(currentValues.size() - 1) != null) {
            currentValues.set(currentValues.size() - 1, userDatas.get(userDatas.size() - 1)[0]);
        }
        ((MainActivity) context).setLoading(false);
    }

    /**
     * Index 15, the formatted date, or null when it has been cleared.
     */
    public String getLastUserDate() {
        return userDatas.get(userDatas.size() - 1)[15];
    }

    /**
     * The first call fills savedValues with add; later calls overwrite by index, which assumes
     * currentValues still has the same size.
     */
    public void backupValues() {
        ((MainActivity) context).setLoading(true);
        if (savedValues.size() == 0) {
            for (int i = 0; i < currentValues.size(); i++) {
                savedValues.add(i, currentValues.get(i));
            }
        } else {
            for (int i = 0; i < currentValues.size(); i++) {
                savedValues.set(i, currentValues.get(i));
            }
        }
        ((MainActivity) context).setLoading(false);
    }

    public String getLastMoodDate() {
        return moods.get(moods.size() - 1)[15];
    }


    /**
     * Writes the last user data row to userdatas. A single new row is inserted, and a single
     * stored row is updated by user id and local id. With several rows, which addUserDataRow
     * produces, the last one is inserted and the earlier ones are removed so one row remains.
     */
    public void saveUserData(Context c) {

        SQLiteDatabase db = ((MainActivity) c).getDatabaseHelper().openDatabase();
        ContentValues cv = new ContentValues();

        String[] row = userDatas.get(userDatas.size() - 1);
        cv.put("localid", row[0]);
        cv.put("d0", userDatas.get(userDatas.size() - 1)[1]);
        cv.put("d1", userDatas.get(userDatas.size() - 1)[2]);
        cv.put("d2", userDatas.get(userDatas.size() - 1)[3]);
        cv.put("d3", userDatas.get(userDatas.size() - 1)[4]);
        cv.put("d4", userDatas.get(userDatas.size() - 1)[5]);
        cv.put("d5", userDatas.get(userDatas.size() - 1)[6]);
        cv.put("d6", userDatas.get(userDatas.size() - 1)[7]);
        cv.put("d7", userDatas.get(userDatas.size() - 1)[8]);
        cv.put("d8", userDatas.get(userDatas.size() - 1)[9]);
        cv.put("d9", userDatas.get(userDatas.size() - 1)[10]);
        cv.put("d10", userDatas.get(userDatas.size() - 1)[11]);
        cv.put("d11", userDatas.get(userDatas.size() - 1)[12]);
        cv.put("d12", userDatas.get(userDatas.size() - 1)[13]);
        cv.put("d13", userDatas.get(userDatas.size() - 1)[14]);
        // The text at index 15 is parsed back to milliseconds; getTime needs parseDate to succeed,
        // so the row must carry a date in the default format when saved.
        cv.put("date", String.valueOf(parseDate(
                userDatas.get(userDatas.size() - 1)[15]).getTime()));
        cv.put("userid", userDatas.get(userDatas.size() - 1)[16]);
        String note = userDatas.get(userDatas.size() - 1)[17];
        // A null note is stored as empty text, which loadData maps back to null.
        if (note == null) note = "";
        cv.put("note", note);

        if (userDatas.size() == 1 && isNewUserData) {
            db.insert("userdatas", null, cv);
            isNewUserData = false;
        } else if (userDatas.size() == 1 && !isNewUserData) {
            String[] whereArgs = {userDatas.get(userDatas.size() - 1)[16],
                    userDatas.get(userDatas.size() - 1)[0]};
            String where = "userid = ? AND localid = ?";
            db.update("userdatas", cv, where, whereArgs);
        } else if (userDatas.size() > 1 && !isNewUserData) {
            db.insert("userdatas", null, cv);
            for (int i = userDatas.size() - 2; i >= 0; i--) {
                userDatas.remove(i);
            }
        }

        db.close();
    }

    /**
     * Returns the live list, unlike getCurrentValues, which copies.
     */
    public List<String> getValuesList() {
        return currentValues;
    }

    /**
     * Mood counterpart of saveUserData; the stored date comes from index 15 the same way and needs
     * a parseable date.
     */
    public void saveMood(Context c) {

        SQLiteDatabase db = ((MainActivity) c).getDatabaseHelper().openDatabase();

        ContentValues cv = new ContentValues();
        String[] row = moods.get(moods.size() - 1);
        cv.put("localid", row[0]);
        cv.put("m0", moods.get(moods.size() - 1)[1]);
        cv.put("m1", moods.get(moods.size() - 1)[2]);
        cv.put("m2", moods.get(moods.size() - 1)[3]);
        cv.put("m3", moods.get(moods.size() - 1)[4]);
        cv.put("m4", moods.get(moods.size() - 1)[5]);
        cv.put("m5", moods.get(moods.size() - 1)[6]);
        cv.put("m6", moods.get(moods.size() - 1)[7]);
        cv.put("m7", moods.get(moods.size() - 1)[8]);
        cv.put("m8", moods.get(moods.size() - 1)[9]);
        cv.put("m9", moods.get(moods.size() - 1)[10]);
        cv.put("m10", moods.get(moods.size() - 1)[11]);
        cv.put("m11", moods.get(moods.size() - 1)[12]);
        cv.put("m12", moods.get(moods.size() - 1)[13]);
        cv.put("m13", moods.get(moods.size() - 1)[14]);
        cv.put("date", String.valueOf(parseDate(moods.get(moods.size() - 1)[15]).getTime()));
        cv.put("userid", moods.get(moods.size() - 1)[16]);
        String note = moods.get(moods.size() - 1)[17];
        if (note == null) note = "";
        cv.put("note", note);
        cv.put("localuserdatasid", moods.get(moods.size() - 1)[18]);
        cv.put("color", moods.get(moods.size() - 1)[19]);


        // One new mood is inserted. One existing mood is updated by user id, local id and user data
        // row. With several moods, the last one is inserted.
        if (moods.size() == 1 && isNewMood) {
            db.insert("usermood", null, cv);
            isNewMood = false;
        } else if (moods.size() == 1 && !isNewMood) {
            String where = "userid = ? AND localid = ? AND localuserdatasid = ?";
            String[] whereArgs = new String[]{moods.get(moods.size() - 1)[16],
                    moods.get(moods.size() - 1)[0], moods.get(moods.size() - 1)[18]};
            db.update("usermood", cv, where, whereArgs);
        } else if (moods.size() > 1 && !isNewMood) {
            db.insert("usermood", null, cv);
            for (int i = moods.size() - 2; i >= 0; i--) {
                moods.remove(i);
            }
        }


        db.close();
    }

    public List<String[]> getUserDatas() {

        return userDatas;
    }

    public List<String[]> getMoods() {
        return moods;
    }

    /**
     * Highest local id among the user's user data rows, or -1 without querying when the shown row
     * has no id; hasNext compares against it.
     */
    public int getLastUserLocalId(Context c) {

        SQLiteDatabase database = ((MainActivity) c).getDatabaseHelper().openDatabase();
        int userDatasLocalId = -1;

        if (!(userDatas.get(userDatas.size() - 1)[0] == null)) {

            String where = "userid = ? ";
            String[] whereArgs = {userId};

            Cursor cursor = database.query("userdatas", new String[]{"MAX(localid)"}, where, whereArgs, null, null, null);

            if (cursor.moveToFirst()) {

                userDatasLocalId = cursor.getInt(0);
            }
            cursor.close();
        }
        database.close();

        return userDatasLocalId;
    }

    /**
     * Posts the write to a Handler built on the calling thread's Looper, so it runs after the
     * caller returns, and the calling thread needs a Looper. Tasks of any user other than the
     * current one are not written. The id parameter plays no part in the write.
     */
    public void saveTaskRow(Context context, Task task, int id, boolean isNewRow) {
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                if (task.userId.equals(((MainActivity) context).getCurrentUserId())) {
                    SQLiteDatabase db = ((MainActivity) context).getDatabaseHelper().openDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put("iduser", task.userId);
                    cv.put("title", String.valueOf(task.title));
                    cv.put("startvalue", String.valueOf(task.startValue));
                    cv.put("endvalue", String.valueOf(task.endValue));
                    if (task.startDate == null) cv.put("startdate", "-1");
                    else cv.put("startdate", String.valueOf(task.startDate.getTime()));
                    if (task.endDate == null) cv.put("enddate", "-1");
                    else cv.put("enddate", String.valueOf(task.endDate.getTime()));
                    cv.put("stateready", String.valueOf(task.state));
                    if (task.text == null) cv.put("tasktext", "");
                    else cv.put("tasktext", task.text);
                    cv.put("startlocaluserdatasid", task.startLocalId);
                    cv.put("endlocaluserdatasid", task.endLocalId);
                    if (task.statusByTime) {
                        cv.put("isstatusbytimedown", "1");
                    } else cv.put("isstatusbytimedown", "0");

                    String where;
                    if (isNewRow) {
                        db.insert("tasks", null, cv);
                    } else {
                        where = "iduser = ? AND title = ? AND ( stateready = ? OR stateready = ? )";
                        // The update matches user, title and open state, so every open row of that
                        // title gets these values; once a task is stored in state -1 or 2 its row
                        // no longer matches, and later updates of that title reach only open rows.
                        db.update("tasks", cv, where,
                                new String[]{task.userId, String.valueOf(task.title), "0", "1"});
                    }

                    // finished tasks (state -1 or 2) leave the list of the current user
                    if (task.state == -1 || task.state == 2) {
                        // The database row has already been written either way; only the in-memory
                        // list depends on the selected user and history mode.
                        if (((MainActivity) context).getSelectedUserId().equals(((MainActivity) context).getCurrentUserId())
                                && !((MainActivity) context).isHistoryMode()) {
                            // Task does not override equals, so this removes the same object by
                            // identity.
                            tasks.remove(task);
                        }
                    }

                    db.close();
                }
            }
        });
    }
}
