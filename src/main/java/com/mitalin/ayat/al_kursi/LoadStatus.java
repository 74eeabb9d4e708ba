/*
 * Lists the manager's load, expand and save steps and their outcomes; because the status is stored
 * by name, renaming a constant leaves old stored values with no match.
 */
package com.mitalin.ayat.al_kursi;

/**
 * The playlist manager's status, stored by name in SharedPreferences: the step in progress or
 * the result of the last one.
 */
enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
