package com.zalvivo.zalvivo;

/**
 * The content a first run must download, as the server stand-in's data folder holds it
 * (stubs/server/packs/7.json): pack 7, version 3, tagged status:required (and shown as an
 * "animals" like), whose activities.sqlite holds its pack.7 activity and the one after it, with a
 * sound in a sub-folder (SOUND) and a thumbnail. Activity 1's script, run by the app's JavaScript
 * engine, stores PLAYED under the child's key PLAYED_KEY, logs the milestone answer MILESTONE,
 * says nothing, names activity 2 as what comes next and ends; activity 2 names "menu".
 */
final class RequiredPack {
	static final String ID = "7";
	static final String VERSION = "3";
	static final String PLAYED_KEY = "pack7Played";
	static final String PLAYED = "yes";
	static final String MILESTONE = "2";
	static final String SOUND = "audio/welcome.mp3";
}
