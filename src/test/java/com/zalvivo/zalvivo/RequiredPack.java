package com.zalvivo.zalvivo;

/**
 * The content a first run must download, as the server stand-in's data folder holds it
 * (stubs/server/packs/7.json): pack 7, version 3, tagged status:required (and shown as an
 * "animals" like), whose activities.sqlite holds its pack.7 activity, with a thumbnail. The
 * activity's script, run by the app's JavaScript engine, stores PLAYED under the child's key
 * PLAYED_KEY, says nothing, names "menu" as what comes next and ends.
 */
final class RequiredPack {
	static final String ID = "7";
	static final String VERSION = "3";
	static final String PLAYED_KEY = "pack7Played";
	static final String PLAYED = "yes";
}
