-- Task master of one course: the app copies it from the assets on first use and fills it from
-- the task CSVs of the version file (SessionUtil.loadCsvData).
CREATE TABLE norvivel (KADAI_CODE TEXT, TANGEN_NAME TEXT, TOTAL_PAGE TEXT, SPEAKING_FLG TEXT);
CREATE TABLE sho_norvivel (KADAI_CODE TEXT, TANGEN_NAME TEXT, TOTAL_PAGE TEXT, SHEET_ID TEXT);
CREATE TABLE chumoshi_norvivel (KADAI_CODE TEXT, TANGEN_NAME TEXT, TOTAL_PAGE TEXT, SPEAKING_FLG TEXT);
CREATE TABLE version (Version TEXT);
INSERT INTO version VALUES ('0.0');
