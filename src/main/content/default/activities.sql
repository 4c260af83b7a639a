-- The bundled default pack (id 5, version 29): one activity for each handle that the engine
-- itself loads. make_activitypacks.py turns this file into the pack's activities.sqlite and
-- src/main/assets/embedded_content/content/default/activitypacks.zip. Scripts use only double
-- quotes and no comments: the controller puts each one on a single line inside run('...').
PRAGMA user_version = 1;
CREATE TABLE activities (id INTEGER PRIMARY KEY, handle TEXT, script TEXT, onTap TEXT, skipAction TEXT, json TEXT);
-- The first wake of a guest: the tutorial goes on with intro.wake next time, then the plain wake.
INSERT INTO activities (id, handle, script) VALUES (501, 'intro.firsttime',
 'cAnimate("face.eyes.happy"); cWait("1"); cNotifyApp("UpdateToyTutorial:intro.wake"); cNext("wake"); cEnd();');
-- The tutorial's wake: it ends the tutorial, so later starts load wake.
INSERT INTO activities (id, handle, script) VALUES (502, 'intro.wake',
 'cAnimate("face.eyes.open"); cWait("1"); cNotifyApp("ToyTutorialComplete"); cNext("menu"); cEnd();');
INSERT INTO activities (id, handle, script) VALUES (503, 'wake',
 'cAnimate("face.yawnAwake"); cWait("1"); cNext("menu"); cEnd();');
-- Waits for a command: "sleep", or nothing at all, puts the toy to sleep; other words ask again.
INSERT INTO activities (id, handle, script) VALUES (504, 'menu',
 'cAnimate("face.eyes.normal"); var heard = cListenFor("sleep", "10"); if (heard == "sleep" || heard == "<timeout>") { cSleep(); } cEnd();');
INSERT INTO activities (id, handle, script) VALUES (505, 'menu.error',
 'cAnimate("face.sadMouth"); cWait("1"); cNext("menu"); cEnd();');
-- A double tap: "no" goes back to the interrupted activity, anything else to the menu.
INSERT INTO activities (id, handle, script) VALUES (506, 'menu.checkForSkip',
 'cAnimate("face.eyes.open"); var heard = cListenFor("yes, no", "5"); if (heard == "no") { cResumeAfterInterruption(); } else { cNext("menu"); } cEnd();');
-- Motion reactions and the friend bump interrupt an activity; each giggles (giggle.mp3, a
-- placeholder clip) and goes back to it. The clip's end also ends the reaction, so the next
-- motion is heard.
INSERT INTO activities (id, handle, script) VALUES (507, 'accel.shake',
 'cAnimate("face.eyes.dizzy"); cSay("giggle"); cResumeAfterInterruption(); cEnd();');
INSERT INTO activities (id, handle, script) VALUES (508, 'accel.tossed',
 'cAnimate("face.exaggeratedSmile"); cSay("giggle"); cResumeAfterInterruption(); cEnd();');
INSERT INTO activities (id, handle, script) VALUES (509, 'accel.upsidedown',
 'cAnimate("face.surprisedMouth"); cSay("giggle"); cResumeAfterInterruption(); cEnd();');
INSERT INTO activities (id, handle, script) VALUES (510, 'bump',
 'cAnimate("face.eyes.love"); cSay("giggle"); cResumeAfterInterruption(); cEnd();');
-- Toddler mode: a laugh to watch and hear, then the menu.
INSERT INTO activities (id, handle, script) VALUES (511, 'pack.123',
 'cAnimate("face.laugh"); cSay("giggle"); cNext("menu"); cEnd();');
-- A played card: its handle comes next.
INSERT INTO activities (id, handle, script) VALUES (512, 'card.load',
 'cNext(cGetCardHandle()); cEnd();');
