/*
 * Loads a whitespace-separated text config into a static map from action name to ODSLAction, and
 * hands out copies of those entries. readFile clears and rebuilds the map under the map's own
 * lock, so a reload replaces every entry. getInstance triggers the first load and updateConfig
 * reloads. Lines starting with # are skipped, and a line of exactly four tokens is read as name,
 * type, then either package and class or URL and timeout. An entry is kept only if checkAction
 * allows its type for its name.
 */
package com.pelnelio.odsl;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class ODSLConfigPaser {
    private final static String TAG = "ODSLConfigPaser";
    private final static String CONFIG_PATH = "/sdcard/pelnelio/assets/odsl.conf";

    public final static String ACTION_SWITCH_STANDBY = "switch_standby";
    public final static String ACTION_CARD_VERIFY = "card_verify";
    public final static String ACTION_CHECK_AFTER_FACE_MATCH_11 = "check_after_face_match_11";
    public final static String ACTION_CHECK_AFTER_FACE_MATCH_1N = "check_after_face_match_1n";
    public final static String ACTION_CHECK_AFTER_FACE_MATCH_MIXED = "check_after_face_match_mixed";
    public final static String ACTION_POST_MATCH_RECORD = "post_match_record";

    private static ODSLConfigPaser sODSLConfigPaser = null;
    public enum ACTION_TYPE{
        /**
         * UNKONW stands for any type word that convertTypeFromStr does not recognise.
         */
        ACTIVITY, PROVIDER, SERVICE, UNKONW
    }

    /**
     * Shared by all callers, and also used as the lock object, so readFile, getAction and
     * dumpConfig never see a half-built map.
     */
    private static Map<String, ODSLAction> mMap = new HashMap<>();

    private final static String TYPE_ACTIVITY = "activity";
    private final static String TYPE_PROVIDER = "provider";
    private final static String TYPE_SERVICE = "service";

    private ODSLConfigPaser(){
        readFile(CONFIG_PATH);
    }

    /**
     * Only the first call reads the file, and later calls return the same object without
     * reloading.
     */
    public static ODSLConfigPaser getInstance(){
        if(sODSLConfigPaser == null){
            sODSLConfigPaser = new ODSLConfigPaser();
        }
        return sODSLConfigPaser;
    }

    /**
     * The map is cleared before the file is opened, so a missing or unreadable file leaves it
     * empty, with the IOException only printed. If an error occurs mid-read, the entries parsed so
     * far remain. When two lines share a name, the later line replaces the earlier one.
     */
    public static void readFile(String path){
        synchronized (mMap) {
            mMap.clear();
            File file = new File(path);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                String lineStr;
                while ((lineStr = br.readLine()) != null) {
                    if(lineStr.startsWith("#")){
                        continue;
                    }
                    // Splits on runs of whitespace. Leading spaces produce an empty first token,
                    // so an indented four-word line yields five items and is rejected. A blank
                    // line yields one empty item and is logged as the failure "{,}".
                    String[] items = lineStr.split("\\s+");
                    if(items.length == 4){
                        ACTION_TYPE type = convertTypeFromStr(items[1]);
                        ODSLAction action = new ODSLAction();
                        action.setAction(items[0]);
                        action.setActionType(type);

                        switch (action.getActionType()){
                            case ACTIVITY:
                            case SERVICE:
                            case UNKONW:{
                                action.setPkg(items[2]);
                                action.setCls(items[3]);
                                break;
                            }
                            // The fourth token is parsed as an int timeout. For example, "3000"
                            // gives 3000, while "abc" or a value outside the int range falls back
                            // to 5000.
                            case PROVIDER:{
                                action.setUrl(items[2]);
                                try {
                                    action.setTimeout(Integer.valueOf(items[3]));
                                }catch (NumberFormatException nfe){
                                    action.setTimeout(5000);
                                }
                                break;
                            }
                        }
                        boolean checkRet = checkAction(action.getAction(), action.getActionType());
                        if(checkRet){
                            mMap.put(action.getAction(), action);
                        }else{
                            Log.w(TAG, "Parse action failed:" + action.toString());
                        }

                    }else{
                        // The items check is always true for split results. The branch logs the
                        // tokens joined with commas so the rejected line can be identified.
                        if(items != null && items.length > 0) {
                            String tmp = "{";
                            for(String item:items){
                                tmp += item + ",";
                            }
                            tmp += "}";
                            Log.w(TAG, "Parse action failed:" + tmp);
                        }
                    }
                }

                // Logs the whole map, but only after the file was read without an I/O error.
                dumpConfig();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The match is exact and case-sensitive, so "Activity" or "ACTIVITY" becomes UNKONW.
     */
    private static ACTION_TYPE convertTypeFromStr(String str){

        if(TYPE_ACTIVITY.equals(str)){
            return ACTION_TYPE.ACTIVITY;
        }else if(TYPE_PROVIDER.equals(str)){
            return ACTION_TYPE.PROVIDER;
        }else if (TYPE_SERVICE.equals(str)) {
            return ACTION_TYPE.SERVICE;
        }
        return ACTION_TYPE.UNKONW;
    }

    /**
     * Returns a copy, so a caller's setter calls never change the stored entry. An unknown name
     * gives null.
     */
    public ODSLAction getAction(String action){
        synchronized (mMap) {
            ODSLAction tmp = mMap.get(action);
            if(tmp == null){
                return null;
            }
            return new ODSLAction(tmp);
        }
    }

    private static void dumpConfig(){
        synchronized (mMap) {
            Log.e(TAG, "dumpConfig:" + mMap.toString());
        }
    }

    public void updateConfig(){
        Log.d(TAG, "updateConfig");
        readFile(CONFIG_PATH);
    }

    /**
     * The card-verify and the three face-match actions accept ACTIVITY or PROVIDER,
     * post_match_record accepts only SERVICE, and switch_standby accepts only ACTIVITY. Any other
     * name returns false, so UNKONW types and unlisted names never enter the map.
     */
    private static boolean checkAction(String actionName, ACTION_TYPE type){
        if(ACTION_CARD_VERIFY.equals(actionName)
                ||ACTION_CHECK_AFTER_FACE_MATCH_11.equals(actionName) ||ACTION_CHECK_AFTER_FACE_MATCH_1N.equals(actionName) || ACTION_CHECK_AFTER_FACE_MATCH_MIXED.equals(actionName)){
            if(type == ACTION_TYPE.ACTIVITY || type == ACTION_TYPE.PROVIDER){
                return true;
            }else{
                return false;
            }
        }else if(ACTION_POST_MATCH_RECORD.equals(actionName)){
            if(type == ACTION_TYPE.SERVICE){
                return true;
            }else{
                return false;
            }
        }else if(ACTION_SWITCH_STANDBY.equals(actionName)){
            if(type == ACTION_TYPE.ACTIVITY){
                return true;
            }else{
                return false;
            }
        }else {
            return false;
        }
    }







}
