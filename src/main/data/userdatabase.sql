-- User database shipped as raw/userdatabase (userdatabase.db). Built by build-data.sh.
PRAGMA user_version = 1;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE favorite (_id INTEGER PRIMARY KEY AUTOINCREMENT, sid TEXT, uid TEXT, u1 TEXT, lat FLOAT, longt FLOAT, addr TEXT, c INTEGER, createTime INTEGER, area TEXT);
CREATE TABLE SearchLog (_id INTEGER PRIMARY KEY AUTOINCREMENT, sid TEXT, tern TEXT, recent INTEGER);
