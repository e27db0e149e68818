/*
 * Tests GaltaVikCAServer by writing self-signed certificates straight into its certificatedata
 * table and then calling exportCertificate and verify on them. insertCert builds each certificate
 * and inserts it through the server's own getConnection, reached by reflection, so test rows land
 * in the same database the server reads. Each test tags its subject CNs with System.nanoTime(),
 * because rows are inserted and never removed, and an older row with the same CN could change
 * which certificate is picked.
 */
package com.galtavik.intf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 在 resources/GaltaVik/SAdb.properties 指向的 es_ca 数据库上测试 GaltaVikCAServer.
 * Tests GaltaVikCAServer against the es_ca database that resources/GaltaVik/SAdb.properties names.
 */
class GaltaVikCAServerTest {

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, the unit of the expiry values stored in
	 * expireDate.
	 */
	private static final long DAY = 86400000L;

	private final GaltaVikCAServer server = new GaltaVikCAServer("");

	/**
	 * Taken once per test instance, so every expiry within one test is offset from the same
	 * moment.
	 */
	private final long now = System.currentTimeMillis();

	@Test
	void getPartFromDNFindsThePartWhateverItsCase() {
		// The lowercase key "cn" still finds CN=y, and an absent key such as OU gives null.
		assertEquals("y", GaltaVikCAServer.getPartFromDN("UID=x,CN=y,O=z", "cn"));
		assertNull(GaltaVikCAServer.getPartFromDN("UID=x,CN=y,O=z", "OU"));
	}

	@Test
	void exportCertificateTakesTheNewestValidCertificateOfThatExactCN() throws Exception {
		String cn = "T" + System.nanoTime();
		KeyPair keys = keyPair();
		// This row expires latest but has the CN plus "2", so it must be skipped: the CN match is
		// exact, not a prefix.
		insertCert("CN=" + cn + "2,O=Test", keys, now + 9 * DAY, 20);
		// Status 40 is expected to rule this row out even though it outlives the status-20 rows.
		insertCert("CN=" + cn + ",O=Test", keys, now + 8 * DAY, 40);
		// Among the remaining status-20 rows of the exact CN, now + 7 days beats now + 6 days, so
		// the latest expiry wins.
		X509Certificate newest = insertCert("CN=" + cn + ",O=Test", keys, now + 7 * DAY, 20);
		insertCert("CN=" + cn + ",O=Test", keys, now + 6 * DAY, 20);

		assertArrayEquals(newest.getEncoded(), server.exportCertificate(("CN=" + cn).getBytes()));
		assertNull(server.exportCertificate(("CN=" + cn + "3").getBytes()));
	}

	@Test
	void verifyAnswersEachCode() throws Exception {
		String cn = "V" + System.nanoTime();
		KeyPair keys = keyPair();
		insertCert("CN=" + cn, keys, now + DAY, 20);
		// With notBefore set two days before notAfter, this certificate spans now − 3 days to now
		// − 1 day, so it is already expired.
		insertCert("CN=Expired" + cn, keys, now - DAY, 20);
		String sign = sign(keys, "hello");

		assertEquals(GaltaVikCAServer.Verify_VerifySignature_State, verify("CN=" + cn, "hello", sign, false));
		// One changed letter in the plain text must fail the signature check.
		assertEquals(GaltaVikCAServer.Verify_VerifySignature_Error, verify("CN=" + cn, "hellO", sign, false));
		assertEquals(GaltaVikCAServer.Verify_CertValidTime_Error, verify("CN=Expired" + cn, "hello", sign, false));
		assertEquals(GaltaVikCAServer.Verify_GenerateCertificate_Error, verify("CN=Nobody" + cn, "hello", sign, false));
	}

	@Test
	void verifySavesTheRecordWithTheFullDN() throws Exception {
		String cn = "CN=R" + System.nanoTime();
		KeyPair keys = keyPair();
		insertCert(cn + ",O=Test", keys, now + DAY, 20);
		// Its later expiry must not draw the lookup onto this other DN; the record is expected
		// under the first, full DN.
		insertCert(cn + "2,O=Other", keys, now + 2 * DAY, 20);
		String sign = sign(keys, "pay 10");

		assertEquals(GaltaVikCAServer.Verify_VerifySignature_State, verify(cn, "pay 10", sign, true));
		try (Connection conn = connect();
				PreparedStatement stmt = conn.prepareStatement("SELECT plainData, signData, workDate FROM SignData WHERE userDN = ?")) {
			stmt.setString(1, cn + ",O=Test");
			ResultSet rs = stmt.executeQuery();
			assertTrue(rs.next());
			assertEquals("pay 10", rs.getString(1));
			assertEquals(sign, rs.getString(2));
			// workDate must be a string of exactly 14 digits.
			assertTrue(rs.getString(3).matches("\\d{14}"));
		}
	}

	@Test
	void verifyAnswers211WhenTheRecordCannotBeSaved(@TempDir File home) throws Exception {
		File settings = new File(home, "resources/GaltaVik/SAdb.properties");
		settings.getParentFile().mkdirs();
		Files.write(settings.toPath(), Arrays.asList("database_ip=127.0.0.1", "database_port=1",
				"database_name=es_ca", "database_user=es_ca", "database_pass=es_ca"));
		// Points the server at the temporary settings, whose port 1 is not expected to accept a
		// database connection, so saving the record fails; finally clears the property so later
		// tests use the normal settings.
		System.setProperty("server.location", home.getPath());
		try {
			assertEquals(GaltaVikCAServer.Verify_WriteLog_Error, verify("CN=Any", "hello", "AAAA", true));
		} finally {
			System.clearProperty("server.location");
		}
	}

	private int verify(String dn, String plainText, String b64Sign, boolean bFlag) {
		// The DN is passed Base64-encoded, while the signature is already a Base64 string and goes
		// in as its bytes.
		return server.verify(Base64.encode(dn.getBytes()), plainText.getBytes(), b64Sign.getBytes(), bFlag);
	}

	private Connection connect() throws Exception {
		Method getConnection = GaltaVikCAServer.class.getDeclaredMethod("getConnection");
		// getDeclaredMethod can return a non-public method, and setAccessible lets it be invoked
		// either way.
		getConnection.setAccessible(true);
		return (Connection) getConnection.invoke(server);
	}

	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private static String sign(KeyPair keys, String plainText) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(plainText.getBytes());
		return Base64.toBase64String(signature.sign());
	}

	/**
	 * 生成自签名证书并存入 certificatedata. Makes a self-signed certificate and stores it in certificatedata.
	 */
	private X509Certificate insertCert(String dn, KeyPair keys, long notAfter, int status) throws Exception {
		X500Name name = new X500Name(dn);
		// nanoTime keeps serials distinct between calls; the serialNumber column stores its
		// hexadecimal form.
		BigInteger serial = BigInteger.valueOf(System.nanoTime());
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
				new JcaX509v3CertificateBuilder(name, serial, new Date(notAfter - 2 * DAY), new Date(notAfter), name, keys.getPublic())
						.build(new JcaContentSignerBuilder("SHA1withRSA").build(keys.getPrivate())));
		try (Connection conn = connect();
				PreparedStatement stmt = conn.prepareStatement(
						"INSERT INTO certificatedata (base64Cert, subjectDN, status, expireDate, serialNumber) VALUES (?, ?, ?, ?, ?)")) {
			stmt.setString(1, Base64.toBase64String(cert.getEncoded()));
			stmt.setString(2, dn);
			stmt.setInt(3, status);
			// expireDate holds the same millisecond value as the certificate's notAfter.
			stmt.setLong(4, notAfter);
			stmt.setString(5, serial.toString(16));
			stmt.executeUpdate();
		}
		return cert;
	}
}
