/*
 * Keeps a static copy of the user type, taken from MainActivity.userType whenever applyUserType is
 * called.
 */
package ru.elravio.lifebalance14;

/**
 * The wheel of the 14 life values. It is drawn for the type of the loaded user.
 */
public class WheelYourHappy {

    static int userType;

    /**
     * Takes the type of the user that UserDataStore.loadData has just loaded.
     */
    public static void applyUserType() {
        userType = MainActivity.userType;
    }
}
