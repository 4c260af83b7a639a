#!/usr/bin/env python3
"""Makes the bundled default pack: activities.sql becomes activities.sqlite, zipped with the clip
giggle.mp3 and the pack's snapshot (<pack>/<version>/activities.sqlite, <pack>/<version>/giggle.mp3,
<pack>/snapshot.txt, folder entries included) into
src/main/assets/embedded_content/content/default/activitypacks.zip. Run from anywhere."""
import hashlib, json, os, sqlite3, tempfile, zipfile

PACK, VERSION = "5", "29"
here = os.path.dirname(os.path.abspath(__file__))
out = os.path.join(here, "../../assets/embedded_content/content/default/activitypacks.zip")

with tempfile.TemporaryDirectory() as tmp:
    path = os.path.join(tmp, "activities.sqlite")
    db = sqlite3.connect(path)
    db.executescript(open(os.path.join(here, "activities.sql"), encoding="utf-8").read())
    db.commit()
    db.close()
    data = open(path, "rb").read()
giggle = open(os.path.join(here, "giggle.mp3"), "rb").read()
files = [("activities.sqlite", data), ("giggle.mp3", giggle)]
snapshot = json.dumps({"id": int(VERSION), "files": [{"name": n, "hash": hashlib.sha1(b).hexdigest()} for n, b in files]})

with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as z:
    for name, body in [(PACK + "/", None), (PACK + "/" + VERSION + "/", None),
                       *[(PACK + "/" + VERSION + "/" + n, b) for n, b in files], (PACK + "/snapshot.txt", snapshot.encode())]:
        info = zipfile.ZipInfo(name, (2020, 1, 1, 0, 0, 0))
        info.external_attr = (0o40755 << 16) | 0x10 if body is None else 0o644 << 16
        z.writestr(info, b"" if body is None else body, zipfile.ZIP_STORED if body is None else zipfile.ZIP_DEFLATED)
