#!/bin/sh
# Builds the binary raw resources from the text sources in this folder:
#   res/raw/querysetting.zip  QuerySetting.xml + solid placeholder icons (<id>.png, <id>_f.png, main <id>_i/_g/_s/_b.png)
#   res/raw/database.db       from database.sql
#   res/raw/userdatabase.db   from userdatabase.sql
# Needs sqlite3, zip and python3. Run from anywhere; the outputs are committed.
set -e
here=$(cd "$(dirname "$0")" && pwd)
raw="$here/../res/raw"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT

cp "$here/querysetting/QuerySetting.xml" "$tmp/"
python3 - "$tmp" <<'PY'
import struct, sys, zlib
out = sys.argv[1]
def png(path, rgb, size=16):
    raw = b"".join(b"\x00" + bytes(rgb) * size for _ in range(size))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
mains = {"0001": (192, 57, 43), "0002": (39, 174, 96), "0003": (44, 62, 80)}
subs = ["00010001", "00010002", "00020001", "000200010001", "000200010002", "00020002", "00030001", "00030002", "00030003", "00030004", "00030005", "00030006", "00030007"]
for mid, rgb in mains.items():
    light = tuple(min(255, c + 80) for c in rgb)
    png(f"{out}/{mid}.png", rgb); png(f"{out}/{mid}_f.png", light)
    png(f"{out}/{mid}_i.png", rgb); png(f"{out}/{mid}_s.png", rgb)
    png(f"{out}/{mid}_g.png", light, 32); png(f"{out}/{mid}_b.png", light, 32)
for sid in subs:
    rgb = mains[sid[:4]]
    png(f"{out}/{sid}.png", rgb); png(f"{out}/{sid}_f.png", tuple(min(255, c + 80) for c in rgb))
PY
rm -f "$raw/querysetting.zip"
(cd "$tmp" && zip -q -X "$raw/querysetting.zip" QuerySetting.xml *.png)

for db in database userdatabase; do
	rm -f "$raw/$db.db"
	sqlite3 "$raw/$db.db" < "$here/$db.sql"
done
