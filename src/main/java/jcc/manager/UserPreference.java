/*
 * Plain holder of five integer user settings with no behavior.
 */
package jcc.manager;

class UserPreference {

    int languageID;
    int displayMode;
    int idDuration;
    int scanDuration;
    int initPortNum;
}
