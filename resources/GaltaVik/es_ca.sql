-- Tables of es_ca that GaltaVikCAServer reads (certificatedata) and writes (SignData).
CREATE TABLE IF NOT EXISTS certificatedata (
	base64Cert LONGTEXT NOT NULL,
	subjectDN VARCHAR(400) NOT NULL,
	status INT NOT NULL,
	expireDate BIGINT NOT NULL,
	serialNumber VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS SignData (
	userDN VARCHAR(400),
	plainData LONGTEXT,
	signData LONGTEXT,
	workDate CHAR(14)
);
