/*
 * Checks what MainActivity.onCreate leaves in the activity and in the store. One test has a kept
 * user with fixture rows, the other has no kept id.
 */
package ru.elravio.lifebalance14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Starting the app: the kept user, its newest row, that row's newest mood and the open tasks.
 */
public class MainActivityTest extends AppTest {

    @Test
    public void startLoadsKeptUser() {
        user(0);
        // Row localid 1 (date 2000) is the newer one, so it is the row expected to load. The mood
        // points at it, and the task for title 2 is open (state 0), going from 8 to 11.
        userData(0, 1000, 10);
        userData(1, 2000, 8);
        mood(0, 1, 2100, 6);
        task(2, 0, 8, 11, 1, 1);

        MainActivity activity = start("1");
        UserDataStore store = UserDataStore.getInstance();

        assertEquals(1, activity.users.size());
        assertEquals("Ann", activity.users.get(0)[1]);
        assertEquals("1", store.getLastUserData()[0]);
        assertEquals("8", store.getLastUserData()[1]);
        assertEquals("0", store.getLastMood()[0]);
        // Index 18 is expected to hold 1, the value the fixture put in the mood's
        // localuserdatasid.
        assertEquals("1", store.getLastMood()[18]);
        assertEquals(1, store.getTasks().size());
        // Index 2 of the current values is title 2's difference: 11 - 8 = 3.
        assertEquals("3", store.getCurrentValues()[2]);
        assertEquals("1", store.getCurrentValues()[14]);
    }

    @Test
    public void startWithoutKeptUserShowsMistake() {
        MainActivity activity = start(null);

        // Without a users row, the expected toast is the mistakereaduser string, and neither the
        // users nor the user date is filled.
        assertEquals(activity.getString(R.string.mistakereaduser), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.users.isEmpty());
        assertTrue(UserDataStore.getInstance().isUserDateEmpty());
    }
}
