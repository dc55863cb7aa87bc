/*
 * Holds one ODSL config entry: an action name, a target type, and either a package/class pair or a
 * URL with a timeout, depending on that type. Instances are mutable. The copy constructor lets the
 * parser hand out copies, so callers can change them without touching its stored entries.
 */
package com.pelnelio.odsl;

import com.pelnelio.odsl.ODSLConfigPaser.ACTION_TYPE;

public class ODSLAction {
    private String action;
    private ACTION_TYPE actionType;
    private String url;
    private String pkg;
    private String cls;
    /**
     * Used only for PROVIDER entries. It stays 0 unless setTimeout is called, and the
     * five-argument constructor never sets it.
     */
    private long timeout;

    public ODSLAction(String action, ACTION_TYPE actionType, String url, String pkg, String cls) {
        this.action = action;
        this.actionType = actionType;
        this.url = url;
        this.pkg = pkg;
        this.cls = cls;
    }

    public ODSLAction() {

    }

    /**
     * Copies all six fields, including timeout, so the copy is fully independent of the original's
     * later setter calls.
     */
    public ODSLAction(ODSLAction odslAction){
        this.action = odslAction.action;
        this.actionType = odslAction.actionType;
        this.url = odslAction.url;
        this.pkg = odslAction.pkg;
        this.cls = odslAction.cls;
        this.timeout = odslAction.timeout;
    }


    public String getAction() {
        return action;
    }

    public ACTION_TYPE getActionType() {
        return actionType;
    }

    public String getUrl() {
        return url;
    }

    public String getPkg() {
        return pkg;
    }

    public String getCls() {
        return cls;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setActionType(ACTION_TYPE actionType) {
        this.actionType = actionType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public void setCls(String cls) {
        this.cls = cls;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    @Override
    public String toString() {
        String actionStr = "";
        switch (actionType) {
            case ACTIVITY:
            case SERVICE:
            case UNKONW:
                actionStr = "{" + action + ", " + actionType.toString() + ", "  + pkg + ", " + cls + "}\n";
                break;
            case PROVIDER:
                actionStr = "{" + action + ", " + actionType.toString() + ", "  + url + ", " + timeout + "}\n";
                break;

        }
        return actionStr;
    }
}
