-- Libraries stored in the database: one master row a file, its deployments in the history.
CREATE TABLE filelibrary_mst_pp (
	rawid NUMERIC(18) PRIMARY KEY,
	file_name VARCHAR(200) NOT NULL
);

CREATE TABLE filelibrary_hst_pp (
	filelibrary_rawid NUMERIC(18) NOT NULL,
	binary_code BLOB,
	code_type VARCHAR(10),
	use_yn CHAR(1),
	last_update_dtts TIMESTAMP
);
