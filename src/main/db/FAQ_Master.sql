-- FAQ of every course, filled by FaqUpdater from the FAQ CSVs.
CREATE TABLE faq_master (zemi_kbn INTEGER, no INTEGER, title TEXT, answer TEXT);
