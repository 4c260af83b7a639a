/*
 * Pairs an action name with a JSON array of its arguments as one queue entry; the constructor sets
 * both and setters can replace either.
 */
package com.zalvivo.objects;

import org.json.JSONArray;

public class JSExecuteQueueModel {
 
	private String _action;
	private JSONArray _args;
	
	public JSExecuteQueueModel(String action, JSONArray args) {
		_action = action;
		_args = args;
	}
	
	public String getAction() {
		return _action;
	}
	public void setAction(String _action) {
		this._action = _action;
	}
	public JSONArray getArgs() {
		return _args;
	}
	public void setArgs(JSONArray _args) {
		this._args = _args;
	}
}
