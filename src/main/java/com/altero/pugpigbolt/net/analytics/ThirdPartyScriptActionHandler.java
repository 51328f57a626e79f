/*
 * Handlers get the action as a JSON object and report the result through the callback, which may
 * be called later.
 */
package com.altero.pugpigbolt.net.analytics;

import com.altero.pugpigbolt.util.IRunnableWith;

import org.json.JSONObject;

/**
 * Runs an action asked for by a page; completion gets the result as a script expression.
 */
public interface ThirdPartyScriptActionHandler {
    boolean runScriptAction(JSONObject action, IRunnableWith<String> completion);
}
