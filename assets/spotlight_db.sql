CREATE TABLE categories (
	_id INTEGER PRIMARY KEY,
	id INTEGER,
	name TEXT,
	cnt INTEGER
);

CREATE TABLE spotlight_poi (
	_id INTEGER PRIMARY KEY,
	uid TEXT,
	title TEXT,
	latitude REAL,
	longitude REAL,
	image_url TEXT,
	category_id INTEGER,
	channel_name TEXT,
	channel_title TEXT,
	priced INTEGER,
	poi_id TEXT,
	display_full INTEGER,
	line2 TEXT,
	line3 TEXT,
	line4 TEXT,
	attribution TEXT,
	alt INTEGER,
	relative_alt INTEGER,
	tags TEXT,
	features TEXT,
	favorite INTEGER DEFAULT 0,
	search INTEGER,
	init_date INTEGER
);
