/*
 * Exercises UserDataStore against real rows in the Robolectric database. Each test seeds fixtures
 * and starts MainActivity, so the store is loaded as it is at app start. It then calls store
 * methods and checks both the getters and the table contents read back with rows(). The cases
 * cover browsing rows and moods, recording new ones, pending differences and the tasks saved from
 * them, statistics, formatting and colour presets.
 */
package ru.elravio.lifebalance14;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;

import java.util.Date;
import java.util.Map;

/**
 * The store's uses, driven through MainActivity as the app does, then the branches they rest on.
 */
public class UserDataStoreTest extends AppTest {

    /**
     * Fifteen ints for updateUserValues and setValues: value at index, zero elsewhere.
     */
    private static int[] values(int index, int value) {
        int[] values = new int[15];
        values[index] = value;
        return values;
    }

    /**
     * Every row of table, one String[] of the given columns each, ordered by _id.
     */
    private static String[][] rows(MainActivity a, String table, String... columns) {
        SQLiteDatabase db = a.getDatabaseHelper().openDatabase();
        // Ordering by _id gives insertion order, so rows[0] is the first row written.
        Cursor c = db.query(table, columns, null, null, null, null, "_id");
        String[][] rows = new String[c.getCount()][columns.length];
        for (int r = 0; c.moveToNext(); r++) {
            // Every column is read as a string, so numbers are compared as text such as "0" or
            // "-1".
            for (int i = 0; i < columns.length; i++) rows[r][i] = c.getString(i);
        }
        c.close();
        // The cursor is closed before the database, and both must be closed because openDatabase
        // leaves that to the caller.
        db.close();
        return rows;
    }

    @Test
    public void browsesUserDataRows() {
        user(0);
        // Three rows dated 1000, 2000 and 3000 have localids 0 to 2, and the only mood links to
        // row 0. Start is expected to load localid 2.
        userData(0, 1000, 10);
        userData(1, 2000, 11);
        userData(2, 3000, 12);
        mood(0, 0, 100, 1);
        MainActivity a = start("1");
        UserDataStore store = UserDataStore.getInstance();

        // After code -11, the oldest row, localid 0, is expected, where only hasNext holds. Index
        // 0 is the one used with user-data browsing.
        store.loadData(a, "1", -11, false, 0);
        assertEquals("0", store.getLastUserData()[0]);
        assertFalse(store.hasPrevious(0));
        assertTrue(store.hasNext(0));
        // Moving with 1 and false reaches localid 1, whose d0 is 11. The mood's localid is
        // expected to be null there, because the only mood is tied to row 0.
        store.loadData(a, "1", 1, false, 0);
        assertEquals("11", store.getLastUserData()[1]);
        assertNull(store.getLastMood()[0]);
        store.loadData(a, "1", 1, true, 0);
        assertEquals("0", store.getLastUserData()[0]);
        // Code -1 returns to the newest row, where only hasPrevious holds.
        store.loadData(a, "-1", -1, false, 0);
        assertTrue(store.hasPrevious(0));
        assertFalse(store.hasNext(0));

        // For 2500 the pair is {1, 2}: row 1 (date 2000) is loaded and nextEnabled is set. At 3000
        // the newest row matches, and nextEnabled is cleared.
        assertArrayEquals(new int[]{1, 2}, store.loadUserDataByDate(a, 2500));
        assertEquals("1", store.getLastUserData()[0]);
        assertTrue(a.nextEnabled);
        assertArrayEquals(new int[]{2, 2}, store.loadUserDataByDate(a, 3000));
        assertFalse(a.nextEnabled);

        // Date 500 comes before every row. The pair starts with 0, yet the loaded row stays
        // localid 2.
        assertArrayEquals(new int[]{0, 2}, store.loadUserDataAndTasks(a, 500));
        assertEquals("2", store.getLastUserData()[0]);
    }

    @Test
    public void browsesMoods() {
        user(0);
        // Three moods with localids 0 to 2 are dated 100 to 300, all on row 0, and valued 1 to 3,
        // so m0 identifies each mood. Index 2 is the one used with mood browsing.
        userData(0, 1000, 10);
        mood(0, 0, 100, 1);
        mood(1, 0, 200, 2);
        mood(2, 0, 300, 3);
        MainActivity a = start("1");
        UserDataStore store = UserDataStore.getInstance();
        assertEquals("2", store.getLastMood()[0]);
        assertFalse(store.hasNext(2));

        // Code -22 is expected to reach the oldest mood.
        store.loadData(a, "1", -22, false, 0);
        assertEquals("0", store.getLastMood()[0]);
        assertFalse(store.hasPrevious(2));
        // Moving with 2 and false reaches the middle mood (m0 is 2), where both directions hold.
        // Code -2 then returns to the newest.
        store.loadData(a, "1", 2, false, 0);
        assertEquals("2", store.getLastMood()[1]);
        assertTrue(store.hasPrevious(2));
        assertTrue(store.hasNext(2));
        store.loadData(a, "1", -2, false, 0);
        assertEquals("2", store.getLastMood()[0]);

        // Date 250 gives {1, 2}, but unlike the user-data lookup the loaded mood stays localid 2.
        // loadMoodIdRange returns {0, 2} and does load mood 0.
        assertArrayEquals(new int[]{1, 2}, store.loadMoodByDate(a, 250));
        assertEquals("2", store.getLastMood()[0]);
        assertArrayEquals(new int[]{0, 2}, store.loadMoodIdRange(a));
        assertEquals("0", store.getLastMood()[0]);
    }

    @Test
    public void recordsWheelEntries() {
        user(0);
        MainActivity a = start("1");
        UserDataStore store = UserDataStore.getInstance();

        // Calling updateUserData before any row is added must not write anything, since the table
        // ends with only two rows.
        store.updateUserData();
        store.addUserDataRow();
        store.updateUserValues(values(0, 7));
        store.setUserNote("first");
        // The date is still empty after the values and the note are set. updateUserData then comes
        // before each save.
        assertTrue(store.isUserDateEmpty());
        store.updateUserData();
        store.saveUserData(a);
        // The second save rewrites localid 0 instead of adding a row. d0 drops from 7 to 0 because
        // values(1, 9) zeroes it, and the note is kept.
        store.updateUserValues(values(1, 9));
        store.updateUserData();
        store.saveUserData(a);
        // Two adds followed by one save store localid 2. Localid 1 is never written, and d1 of 9
        // carries over with an empty note.
        store.addUserDataRow();
        store.addUserDataRow();
        store.updateUserData();
        store.saveUserData(a);
        // getUserDatas still holds a single entry after three saves.
        assertEquals(1, store.getUserDatas().size());

        String[][] rows = rows(a, "userdatas", "localid", "d0", "d1", "userid", "note");
        assertEquals(2, rows.length);
        assertArrayEquals(new String[]{"0", "0", "9", "1", "first"}, rows[0]);
        assertArrayEquals(new String[]{"2", "0", "9", "1", ""}, rows[1]);

        // Undo drops the unsaved added row, which leaves localid 2 as the last row again.
        store.addUserDataRow();
        store.undoUserData();
        assertEquals("2", store.getLastUserData()[0]);
        store.clearUserDataDate();
        assertTrue(store.isUserDateEmpty());
    }

    @Test
    public void recordsMoods() {
        user(0);
        // Userdatas rows 0 and 1 are seeded, plus a mood with localid 2 tied to row 0 and valued
        // 3.
        userData(0, 1000, 10);
        userData(1, 2000, 10);
        mood(2, 0, 100, 3);
        MainActivity a = start("1");
        UserDataStore store = UserDataStore.getInstance();

        store.addMoodRow();
        // Mood arrays have sixteen ints, and index 15 (here 5) ends up in the color column, as the
        // saved row shows.
        int[] mood = new int[16];
        mood[0] = 4;
        mood[15] = 5;
        store.updateMoodValues(mood);
        store.setMoodNote("calm");
        assertTrue(store.isMoodDateEmpty());
        store.updateMoodRow();
        // The first save adds localid 0, tied to userdatas localid 1, the newest row.
        store.saveMood(a);
        // addMoodCopy followed by addMoodRow and a save still leaves one entry in getMoods.
        store.addMoodCopy();
        store.addMoodRow();
        store.updateMoodRow();
        store.saveMood(a);
        assertEquals(1, store.getMoods().size());
        store.updateMoodValues(mood);
        store.updateMoodRow();
        // The third save rewrites the second new mood in place (localid 2, m0 4), so the table
        // ends with three rows.
        store.saveMood(a);

        String[][] rows = rows(a, "usermood", "localid", "m0", "m1", "note", "localuserdatasid", "color");
        assertEquals(3, rows.length);
        // The seeded mood is untouched: m0 and m1 are 3, it is tied to row 0 and its colour is 20.
        assertArrayEquals(new String[]{"2", "3", "3", "", "0", "20"}, rows[0]);
        assertArrayEquals(new String[]{"0", "4", "0", "calm", "1", "5"}, rows[1]);
        assertArrayEquals(new String[]{"2", "4", "0", "", "1", "5"}, rows[2]);

        store.addMoodRow();
        store.undoMood();
        assertEquals("2", store.getLastMood()[0]);
        store.clearMoodDate();
        assertTrue(store.isMoodDateEmpty());
    }

    @Test
    public void keepsPendingDifferences() {
        user(0);
        userData(0, 1000, 10);
        mood(0, 0, 100, 6);
        start("1");
        UserDataStore store = UserDataStore.getInstance();

        // A difference of -2 at index 3 makes isAllZero false, and after fillFlags it sets only
        // flag 3.
        store.setValues(values(3, -2));
        assertFalse(store.isAllZero());
        store.fillFlags();
        assertTrue(store.getFlags()[3]);
        assertFalse(store.getFlags()[2]);
        assertTrue(store.isLastValueEmpty());
        store.setLastValueId();
        store.addUserDataRow();
        // After setLastValueId and adding a row, current value index 14 is expected to be 1.
        assertEquals("1", store.getCurrentValues()[14]);

        // backupValues keeps the differences through a setValues of zeros, and restoreValues
        // brings back the -2.
        store.backupValues();
        store.setValues(values(0, 0));
        assertTrue(store.isAllZero());
        store.restoreValues();
        assertEquals(-2, store.getIntUserValues()[3]);
        assertEquals(-2f, store.getFloatUserValues()[3], 0f);
        // The Alt arrays hold the loaded row's value of 10. The mood arrays hold the mood's 6,
        // with the colour 20 at float index 15.
        assertEquals(10, store.getIntUserValuesAlt()[3]);
        assertEquals(10f, store.getFloatUserValuesAlt()[3], 0f);
        assertEquals(6, store.getIntMoodValues()[3]);
        assertEquals(20f, store.getFloatMoodValues()[15], 0f);
        store.clearLastValue();
        assertTrue(store.isLastValueEmpty());
    }

    @Test
    public void savesAndReloadsTasks() {
        user(0);
        userData(0, 1000, 10);
        MainActivity a = start("1");
        UserDataStore store = UserDataStore.getInstance();

        // Differences are +2 at index 3 and -1 at index 5, against a row value of 10.
        int[] differences = values(3, 2);
        differences[5] = -1;
        store.setValues(differences);
        // Each nonzero difference is expected as a task: title is the index, start is the row
        // value and end is start plus difference. That gives 10 to 12 and 10 to 9, both with state
        // 0 and end row 0.
        store.saveTasks(a, 100);
        // Idling the main looper runs anything queued on it before the table is read.
        shadowOf(Looper.getMainLooper()).idle();

        String[][] rows = rows(a, "tasks", "title", "startvalue", "endvalue", "stateready", "endlocaluserdatasid");
        assertArrayEquals(new String[]{"3", "10", "12", "0", "0"}, rows[0]);
        assertArrayEquals(new String[]{"5", "10", "9", "0", "0"}, rows[1]);

        store.setValues(values(0, 0));
        // Reloading with -3 after zeroing the differences rebuilds them from the two open tasks: 2
        // at index 3 and -1 at index 5.
        store.loadData(a, "-1", -3, false, 0);
        assertEquals(2, store.getTasks().size());
        assertEquals("2", store.getCurrentValues()[3]);
        assertEquals("-1", store.getCurrentValues()[5]);
        assertEquals("0", store.getCurrentValues()[14]);
        assertEquals(1, store.filterTasks(5, 0).size());

        Map<Integer, UserDataStore.Task> tasks = store.filterTasks(100, 0);
        // Task 0 gets dates from 1000 to 5000, and task 1 gets only an end date of 9000. The
        // expected latest date is the formatted 5000.
        tasks.get(0).setStartDate(new Date(1000));
        tasks.get(0).setEndDate(new Date(5000));
        tasks.get(1).setEndDate(new Date(9000));
        assertEquals(store.formatDate(new Date(5000)), store.getLatestDate(tasks));
    }

    @Test
    public void zeroDifferenceClosesOpenTask() {
        user(0);
        userData(0, 1000, 10);
        // Two open tasks are seeded on values 3 and 5, both starting at 10.
        task(3, 0, 10, 12, 0, 0);
        task(5, 0, 10, 9, 0, 0);
        MainActivity a = start("1");
        UserDataStore store = UserDataStore.getInstance();

        // With all differences at zero and the argument 3, only the title 3 task is set to state
        // -1. Title 5 stays open and is the only task left in getTasks.
        store.setValues(values(3, 0));
        store.saveTasks(a, 3);
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new String[][]{{"3", "-1"}, {"5", "0"}}, rows(a, "tasks", "title", "stateready"));
        assertEquals(1, store.getTasks().size());
        assertEquals(5, store.getTasks().get(0).getTitle());
    }

    @Test
    public void historyModeReloadsFinishedTasksOfTheRow() {
        user(0);
        userData(0, 1000, 10);
        userData(1, 2000, 10);
        // One task has state 2 and ends on row 1, one is open, and one has state -1. Only the open
        // one is loaded at start.
        task(1, 2, 10, 12, 0, 1);
        task(2, 0, 10, 11, 1, 1);
        task(3, -1, 10, 11, 0, 1);
        MainActivity a = start("1");
        UserDataStore store = UserDataStore.getInstance();
        assertEquals(1, store.getTasks().size());

        a.historyMode = true;
        // In history mode, the -3 reload is expected to give two tasks. Index 2 shows title 2's
        // difference: 11 - 10 = 1.
        store.loadData(a, "-1", -3, false, 0);
        assertEquals(2, store.getTasks().size());
        assertEquals("1", store.getCurrentValues()[2]);
        assertEquals(2, store.filterTasks(200, 2).size());
        assertEquals(1, store.filterTasks(100, 1).size());
        assertTrue(store.filterTasks(100, 3).isEmpty());
    }

    @Test
    public void computesStatistics() {
        user(0);
        userData(0, 1000, 10);
        mood(0, 0, 100, 10);
        start("1");
        UserDataStore store = UserDataStore.getInstance();

        // A single mood with every value at 10 gives "10.0" and "100".
        assertArrayEquals(new String[]{"10.0", "100"}, store.getMoodStats());
        // A difference of 14 at index 0 lifts one of fourteen values of 10 to 24. The expected
        // 11.0 equals (24 + 13 × 10) / 14.
        store.setValues(values(0, 14));
        assertArrayEquals(new String[]{"11.0", "82"}, store.getUserStats());
        // With 24 at index 0 and zeros elsewhere, the expected 1.7 equals 24 / 14 shown to one
        // decimal.
        store.updateUserValues(values(0, 24));
        assertArrayEquals(new String[]{"1.7", "68"}, store.getUserStatsAlt());
    }

    @Test
    public void formatsDurationsAndDates() {
        // No user is kept, and formatting is still expected to work.
        MainActivity a = start(null);
        UserDataStore store = UserDataStore.getInstance();

        // 5400 seconds is 1.5 hours, 90 is 1.5 minutes, and 45 stays in seconds. Each number and
        // its unit are split by a newline.
        assertEquals("1.5\nhours", store.formatDuration(a, 5400));
        assertEquals("1.5\nminutes", store.formatDuration(a, 90));
        assertEquals("45\nseconds", store.formatDuration(a, 45));

        Date date = new Date(1_700_000_000_000L);
        String text = store.formatDate(date);
        // formatDate and parseDate round-trip this instant, and laterDate returns the later text
        // in either argument order.
        assertEquals(date, store.parseDate(text));
        String later = store.formatDate(new Date(1_800_000_000_000L));
        assertEquals(later, store.laterDate(text, later));
        assertEquals(later, store.laterDate(later, text));
    }

    @Test
    public void givesColourPresets() {
        // The exact colour ints of presets 0 and 22 are pinned.
        assertArrayEquals(new int[]{857014367, -1944186297, -938606530}, UserDataStore.getPreset(0));
        assertArrayEquals(new int[]{872349696, -1933436837, -927523812}, UserDataStore.getPreset(22));
    }

    @Test
    public void appliesUserType() {
        user(1);
        start("1");

        // AppTest resets userType to 0, so the 1 here can come only from loading the type 1 user.
        assertEquals(1, MainActivity.userType);
        assertEquals(1, WheelYourHappy.userType);
    }

    @Test
    public void edgeCasesGiveEmptyAnswers() {
        user(0);
        MainActivity a = start("1");
        UserDataStore store = UserDataStore.getInstance();

        // With a user but no rows, neither direction is available, for user data or for moods.
        assertFalse(store.hasPrevious(0));
        assertFalse(store.hasNext(0));
        assertFalse(store.hasPrevious(2));
        assertFalse(store.hasNext(2));
        // Unparseable or null text gives null, and laterDate returns whichever side is not null.
        // formatDuration with a null context returns "no".
        assertNull(store.parseDate("not a date"));
        assertNull(store.parseDate(null));
        String text = store.formatDate(new Date(1000));
        assertEquals(text, store.laterDate(text, null));
        assertEquals(text, store.laterDate(null, text));
        assertNull(store.laterDate(null, null));
        assertEquals("no", store.formatDuration(null, 5400));
    }
}
