/*
 * Startup activity that ties the database helper to the UserDataStore singleton and has it load
 * the remembered user. onCreate reads the kept id from private preferences, binds the store,
 * records the id and then calls loadData. The second load runs only if the first one filled users.
 * The store reports back through the fields and setters here (users, loading, nextEnabled) and
 * reads historyMode and the ids.
 */
package ru.elravio.lifebalance14;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the database, binds the store to this activity and loads the user whose id is kept in the
 * preferences, with that user's tasks and pending differences.
 */
public class MainActivity extends Activity {

    /**
     * Preferences file and key of the current user's id.
     */
    static final String PREFERENCES = "lifebalance14";
    static final String USER_ID = "userid";

    /**
     * Static, so its value is shared by every instance and outlives the activity. The fixtures
     * reset it before each run.
     */
    public static int userType;
    static boolean dataLoadDisabled;

    /**
     * The first loadData fills this, one String[] per users row, with the name at index 1 as the
     * tests read it.
     */
    public List<String[]> users = new ArrayList<>();
    boolean historyMode;
    boolean loading;
    boolean nextEnabled;

    private DatabaseHelper databaseHelper;
    private String currentUserId;
    private String selectedUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHelper = new DatabaseHelper(this);
        // "-1" matches no user row
        currentUserId = getSharedPreferences(PREFERENCES, MODE_PRIVATE).getString(USER_ID, "-1");
        // The selected id starts equal to the current one, and nothing in this class changes
        // either afterwards.
        selectedUserId = currentUserId;

        UserDataStore store = UserDataStore.getInstance();
        // The store is bound and given the kept id before any load, so both are in place when
        // loadData reads.
        store.setContextAndMode(this, 0);
        UserDataStore.setLastUserId(currentUserId);
        // With "-1" and -1, the tests expect users to be filled and the newest userdatas row and
        // mood of the kept user to be loaded.
        store.loadData(this, "-1", -1, false, 0);
        // Code -3 is the load that the tests use to rebuild tasks. It is skipped when no user row
        // was read, as happens for the "-1" fallback id.
        if (users.size() > 0) store.loadData(this, "-1", -3, false, 0);
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setNextEnabled(boolean nextEnabled) {
        this.nextEnabled = nextEnabled;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public String getSelectedUserId() {
        return selectedUserId;
    }

    public boolean isHistoryMode() {
        return historyMode;
    }

    public static boolean isDataLoadDisabled() {
        return dataLoadDisabled;
    }

    /**
     * Shows the string as a Toast. Nothing tells what the other two arguments mean, so they are
     * not used.
     */
    public void showMessage(int textId, int code, boolean flag) {
        Toast.makeText(this, textId, Toast.LENGTH_SHORT).show();
    }
}
