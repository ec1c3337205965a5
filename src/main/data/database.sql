-- POI database shipped as raw/database (database.db). Built by build-data.sh.
PRAGMA user_version = 1;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE county (_id INTEGER PRIMARY KEY, name TEXT, origarea INTEGER, lat DOUBLE, longt DOUBLE, display INTEGER);
CREATE TABLE county_en (_id INTEGER PRIMARY KEY, name TEXT, origarea INTEGER, lat DOUBLE, longt DOUBLE, display INTEGER);
CREATE TABLE town (_id INTEGER PRIMARY KEY, name TEXT, origarea INTEGER, lat DOUBLE, longt DOUBLE);
CREATE TABLE town_en (_id INTEGER PRIMARY KEY, name TEXT, origarea INTEGER, lat DOUBLE, longt DOUBLE);
INSERT INTO county VALUES (1, '臺北市', 1, 25.0375, 121.5637, 1);
INSERT INTO county VALUES (2, '新北市', 2, 25.0120, 121.4657, 2);
INSERT INTO county VALUES (3, '高雄市', 3, 22.6273, 120.3014, 3);
INSERT INTO county_en VALUES (1, 'Taipei City', 1, 25.0375, 121.5637, 1);
INSERT INTO county_en VALUES (2, 'New Taipei City', 2, 25.0120, 121.4657, 2);
INSERT INTO county_en VALUES (3, 'Kaohsiung City', 3, 22.6273, 120.3014, 3);
INSERT INTO town VALUES (1, '中正區', 1, 25.0324, 121.5199);
INSERT INTO town VALUES (2, '信義區', 1, 25.0330, 121.5654);
INSERT INTO town VALUES (3, '板橋區', 2, 25.0143, 121.4672);
INSERT INTO town VALUES (4, '苓雅區', 3, 22.6215, 120.3122);
INSERT INTO town_en VALUES (1, 'Zhongzheng', 1, 25.0324, 121.5199);
INSERT INTO town_en VALUES (2, 'Xinyi', 1, 25.0330, 121.5654);
INSERT INTO town_en VALUES (3, 'Banqiao', 2, 25.0143, 121.4672);
INSERT INTO town_en VALUES (4, 'Lingya', 3, 22.6215, 120.3122);
-- picker table of the "Report a place" form (QueryItem qryEvent="picker" table="poi_class")
CREATE TABLE poi_class (_id INTEGER PRIMARY KEY, name TEXT, code TEXT);
INSERT INTO poi_class VALUES (1, 'Restaurant', 'food');
INSERT INTO poi_class VALUES (2, 'Park', 'park');
INSERT INTO poi_class VALUES (3, 'Museum', 'museum');
