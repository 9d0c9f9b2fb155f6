/*
 * Persists cached user values and an optional debug log in two SharedPreferences files. The
 * getters and setters for the invite code, referral code and cell number also record each access
 * through appendLog. When the static devMode flag is on, appendLog reloads the Gson-serialised
 * LogBuffer, adds the entry and writes it back. clearCache wipes only the cache file, while
 * clearAll wipes both files.
 */
package com.zalsavik.vas3gapi.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zalsavik.vas3gapi.util.LogBuffer;
import com.zalsavik.vas3gapi.util.StringUtils2;

public class CacheStore {
    /**
     * Static, so it is shared by all instances; it decides whether appendLog keeps entries and
     * whether getLog returns them.
     */
    public static boolean devMode = false;
    private Context context;

    public CacheStore(Context context) {
        this.context = context;
    }

    private void writeCache(String key, String value) {
        cachePrefs().edit().putString(key, value).apply();
    }

    private String readCache(String key, String dv) {
        return cachePrefs().getString(key, dv);
    }

    private void writeLog(String key, String value) {
        logPrefs().edit().putString(key, value).apply();
    }

    private String readLog(String key, String dv) {
        return logPrefs().getString(key, dv);
    }

    private SharedPreferences cachePrefs() {
        // Mode 0 is Context.MODE_PRIVATE; the cache and the log live in separate files so that
        // clearCache can leave the log in place.
        return context.getSharedPreferences("Vas3gCache", 0);
    }

    private SharedPreferences logPrefs() {
        return context.getSharedPreferences("Vas3gLogCache", 0);
    }

    /**
     * A missing or unparsable stored log gives a fresh LogBuffer instead, so callers never receive
     * null.
     */
    private LogBuffer loadLog() {
        LogBuffer ret = null;
        try {
            Gson gson = new Gson();
            ret = gson.fromJson(readLog("Vas3GLog", null), LogBuffer.class);
        } catch (Exception e) {

        }
        if (ret == null)
            ret = new LogBuffer();
        return ret;
    }

    private void clearCacheStore() {
        cachePrefs().edit().clear().apply();
    }


    public String getInviteCode() {
        // Returns null when no invite code has been stored yet; BranchModule relies on this to
        // decide whether to fetch one.
        String ret = readCache("MyInviteCode", null);
        appendLog("GET myCode", ret);
        return ret;
    }

    public void setInviteCode(String inviteCode) {
        appendLog("SET myCode", inviteCode);
        writeCache("MyInviteCode", inviteCode);
    }

    public void appendLog(String title, String log) {
        // When devMode is off the stored log is overwritten with this empty string, so any call
        // outside dev mode discards earlier entries.
        String json = "";
        if (devMode) {
            LogBuffer buff = loadLog();
            // An entry is title, newline, value, newline: title SET myCode with value ABC adds
            // those two lines; a null value is appended as the text null.
            buff.append(title + "\n" + log + "\n");
            Gson gson = new Gson();
            json = gson.toJson(buff);
        }
        writeLog("Vas3GLog", json);
    }

    public String getReferralCode() {
        String ret = readCache("ReferralCode", null);
        appendLog("GET inviterCode", ret);
        return ret;
    }

    public void setReferralCode(String inviterCode) {
        appendLog("SET inviterCode", inviterCode);
        // The call is logged before this check, so an empty code is still recorded but leaves the
        // stored code unchanged.
        if (StringUtils2.isNullOrEmpty(inviterCode))
            return;
        writeCache("ReferralCode", inviterCode);
    }

    public String getLog() {
        if (devMode)
            return loadLog().getLog();
        // Outside dev mode a fixed hint is returned instead of the log.
        return "No log for dev mode.\nEnable enableDebugMode in Vas3G setup.";
    }

    public void setCellNumber(String cellNumber) {
        // Null or empty numbers return before the write and the log entry.
        if (StringUtils2.isNullOrEmpty(cellNumber))
            return;
        writeCache("CellNumber", cellNumber);
        appendLog("SET CellNumber", cellNumber);
    }

    public String getCellNumber() {
        String ret = readCache("CellNumber", null);
        appendLog("GET CellNumber", ret);
        return ret;
    }

    /**
     * Wipes the cached values only; the log file stays and receives a CLEAR entry.
     */
    public void clearCache() {
        clearCacheStore();
        appendLog("CLEAR cache", "-");
    }

    /**
     * Wipes both files and adds no log entry afterwards.
     */
    public void clearAll() {
        clearCacheStore();
        logPrefs().edit().clear().apply();
    }
}
