/*
 * Looks up a user's certificate in a relational database and verifies SHA1withRSA signatures
 * against it, returning numeric status codes. verify drives the flow: it Base64-decodes the DN,
 * optionally stores the signing record through Writelog (which resolves the stored DN with
 * getUserDN), fetches the DER certificate through exportCertificate, checks its validity period
 * and then checks the signature. Every database method opens its own connection with getConnection
 * and closes it before returning. getPartFromDN extracts one attribute from a DN and is used to
 * match rows by exact CN after a broad LIKE query.
 */
package com.galtavik.intf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x509.X509NameTokenizer;
import org.bouncycastle.util.encoders.Base64;

/**
 * Status codes are plain ints returned by verify, so callers compare against these fields rather
 * than catching exceptions.
 */
public class GaltaVikCAServer {

/**
 * <b>Chinese:</b>
 * <p>保存签名记录失败</p>
 *
 * <p/>
 * <strong>English: </strong>
 * <p>Writelog Error</p>
 *
 */
	public static int Verify_WriteLog_Error = 211;

	/**
	 * <b>Chinese:</b>
	 * <p>生成证书失败</p>
	 *
	 * <p/>
	 * <strong>English: </strong>
	 * <p>GenerateCertificate Error</p>
	 *
	 */
	public static int Verify_GenerateCertificate_Error = 210;

/**
 * <b>Chinese:</b>
 * <p>验证签名时间有效性失败</p>
 *
 * <p/>
 * <strong>English: </strong>
 * <p>VerifyCertValidTime Error</p>
 *
 */
	public static int Verify_CertValidTime_Error = 207;

/**
 * <b>Chinese:</b>
 * <p>验证签名值失败</p>
 *
 * <p/>
 * <strong>English: </strong>
 * <p>VerifySignature Error</p>
 *
 */
	public static int Verify_VerifySignature_Error = 204;

/**
 * <b>Chinese:</b>
 * <p>验证签名值成功</p>
 *
 * <p/>
 * <strong>English: </strong>
 * <p>VerifySignature State</p>
 *
 */
	public static int Verify_VerifySignature_State = 201;

	/**
	 * 数据库所在机器的ip.
	 */
	private String db_ip = "192.168.0.102";

	/**
	 * The given address is used only when the properties file has no database_ip entry.
	 */
	public GaltaVikCAServer(String dbIP) {
		this.db_ip = dbIP;
	}

	/**
	 * 加载<code>SAdb.properties</code>文件，并链接数据库.
	 *
	 * @return conn Connection java.sql.Connection[Connection]
	 */
	private Connection getConnection() {
		System.out.println("GaltaVikCAServer getConnection.........");
		Connection conn = null;
		Properties sadbProperties = new Properties();
		// With no server.location system property the file is read from
		// ./resources/GaltaVik/SAdb.properties relative to the working directory.
		String SERVER_HOME = System.getProperty("server.location", ".");
		File home = new File(SERVER_HOME);
		File resource = new File(home, "/resources");
		File properties = new File(resource, "/GaltaVik/SAdb.properties");
		System.out.println(">>>>>>>>properties : " + properties.toString());
		System.out.println("GaltaVikCAServer getConnection........."
				+ SERVER_HOME);
		try {
			FileInputStream inStream = new FileInputStream(properties);
			sadbProperties.load(inStream);
			if (inStream != null)
				inStream.close();
		} catch (Exception Connect_Exception) {
			System.out
					.println("GaltaVikCAServer Error:"
							+ Connect_Exception
							+ "file SAdb.properties not found");
		}

		// Only the host has a fallback; the other four settings must come from the file.
		String database_ip = sadbProperties.getProperty("database_ip", db_ip);
		String database_port = sadbProperties.getProperty("database_port");
		String database_name = sadbProperties.getProperty("database_name");
		String database_user = sadbProperties.getProperty("database_user");
		String database_pass = sadbProperties.getProperty("database_pass");
		String driver = "com.mysql.jdbc.Driver";
		String connRes = "jdbc:mysql://" + database_ip + ":"
				+ database_port + "/" + database_name
				+ "?useUnicode=true&characterEncoding=utf-8";
		System.out.println("GaltaVikCAServer getConnection : " + connRes);
		// When any setting is missing, or loading the driver or connecting fails, null is returned
		// and callers hit an exception on their first use of the connection, which their own catch
		// blocks log.
		if (database_name != null && database_user != null
				&& database_ip != null && database_port != null
				&& database_pass != null) {
			try {
				Class.forName(driver);
				conn = DriverManager.getConnection(connRes, database_user,
						database_pass);
			} catch (Exception ex) {
				System.out.println("GaltaVikCAServer driver loader Error:"
						+ ex.getMessage());
			}
		} else {
			System.out.println("GaltaVikCAServer Error:数据源错误");
		}
		return conn;
	}

	/**
	 * <b>English:</b>
	 * <p>The method is used to export certificate.</p>
	 *
	 * <p/>
	 * <strong>Chinese: </strong>
	 * <p>本方法用于根据用户指定的证书主题，在数据库中查找此证书，并生成该证书的二进制流。</p>
	 *
	 * @param userDN byte[] java.lang.String[In]
	 * @return arraybyte byte[] java.lang.String[Out]
	 *
	 */
	public byte[] exportCertificate(byte[] userDN) {
		System.out.println("GaltaVikCAServer exportCertificate("
				+ new String(userDN) + ").........");
		// Only the CN of the requested DN takes part in the lookup; other attributes in the input
		// are ignored.
		String usercn = getPartFromDN(new String(userDN), "CN");

		String strSql = null;
		byte[] arraybytecert = null;
		// Rows are ordered by latest expiry first, then highest serial number, so the first
		// exact-CN match is the newest certificate among those with status 20.
		strSql = "select base64Cert, subjectDN from certificatedata " +
				" where subjectDN like ?" +
				" and status=20" +
				" order by expireDate DESC, serialNumber DESC";
		System.out
				.println("GaltaVikCAServer exportCertificate sql =======***************=========>>>>>>>>>>"
						+ strSql);
		PreparedStatement stmt = null;
		Connection conn = null;
		ResultSet rs = null;
		int rscnt = 0;
		try {
			conn = getConnection();
			stmt = conn.prepareStatement(strSql);
			// The LIKE pattern is a substring match, so CN "user1" also returns "user10"; the loop
			// below filters those out by comparing the parsed CN exactly.
			stmt.setString(1, "%" + usercn + "%");
			rs = stmt.executeQuery();

			InputStream inStream = null;

			// the first row whose CN matches exactly is taken
			while (rs.next()) {
				rscnt++;
				String subjectDN = rs.getString(2);
				System.out.println("GaltaVikCAServer exportCertificate while subjectDN :" + subjectDN);
				// Rows whose CN differs are skipped; reading the column only for the chosen row
				// keeps its stream valid when the loop breaks.
				if (!usercn.equals(getPartFromDN(subjectDN, "CN"))) continue;
				inStream = rs.getBinaryStream(1);
				System.out.println("GaltaVikCAServer exportCertificate equal subjectDN :" + subjectDN);
				break;
			}

			System.out.println("GaltaVikCAServer exportCertificate resultcnt:" + rscnt);

			if (inStream != null) {
				// The column holds Base64 text, which is read into a buffer sized by available()
				// and decoded into DER bytes, the form CertificateFactory parses in verify.
				byte[] b64Cert = new byte[inStream.available()];
				inStream.read(b64Cert);
				inStream.close();

				arraybytecert = Base64.decode(b64Cert);
				System.out.println("=======***************=========>>>>>>>>>>" + new String(b64Cert));
			}

// Clean up
			rs.close();
			stmt.close();
			conn.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("GaltaVikCAServer DB Error:" + ex.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
				System.out.println("GaltaVikCAServer DB Error:" + ex.getMessage());
			}
		}
		// Returns null when no row matches exactly or any database step fails.
		return arraybytecert;
	}




	/**
	 * Only opens a connection, which exercises the properties lookup and driver loading.
	 */
	public static void main(String[] args) {
		GaltaVikCAServer sa = new GaltaVikCAServer("");
		sa.getConnection();
	}
	/**
	 * <b>English:</b>
	 * <p>The method is used to verify signed plain text.</p>
	 *
	 * <p/>
	 * <strong>Chinese: </strong>
	 * <p>本方法用于检验用户指定的证书、待验证的明文和Base64编码的签名值。若签名检验正确，则返回签名状态值，否则返回异常状态值。若bFlag为true, 则将用户的签名提交服务器保存，进行不可否认性存证</p>
	 *
	 * @param userDN Base64 encoded user DN. byte[] java.lang.String[In]
	 * @param plainText  The data to be verified. byte[] java.lang.String[In]
	 * @param b64Sign The signed plain data. Format is Base64.  byte[] java.lang.String[In]
	 * @param bFlag Whether to save the signature record. boolean[In]
	 * @return verifyCode Int java.lang.Integer[Out]
	 *
	 */
	public int verify(byte[] userDN, byte[] plainText, byte[] b64Sign, boolean bFlag) {
		// The caller passes the DN Base64-encoded; from here on userDN holds the plain DN bytes
		// that exportCertificate and Writelog expect.
		userDN = Base64.decode(userDN);
		System.out.println("GaltaVikCAServer verify("+ new String(userDN) + "," + new String(plainText) + ","+ new String(b64Sign) +").........");
		int msgcode = -1;

		// With bFlag set, the record is stored before any check, so a signature that later fails
		// verification is still logged; a failed insert returns 211 without verifying.
		if (bFlag && !Writelog(userDN, plainText, b64Sign)) {
			msgcode = Verify_WriteLog_Error;
		} else {

			byte[] derCert = exportCertificate(userDN);
			boolean flag = false;
			PublicKey publicKey = null;

			X509Certificate x509Cert = null;

			try {
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				// If exportCertificate found nothing, derCert is null and constructing the stream
				// throws, so a missing certificate also ends here with 210.
				x509Cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(derCert));
			} catch (Exception verifyEx) {
				verifyEx.printStackTrace();
				System.out
						.println("GaltaVikCAServer generateCertificate Error:"
								+ verifyEx.getMessage());
				return Verify_GenerateCertificate_Error;
			}
			// An expired or not-yet-valid certificate yields 207 and the signature is not checked.
			if (!VerifyCertValidTime(x509Cert)) {
				System.out
						.println("GaltaVikCAServer Error:The X509Certificate time is invalid!");
				msgcode = Verify_CertValidTime_Error;
			} else {
				try {
					byte[] signText = Base64.decode(b64Sign);
					System.out.println("GaltaVikCAServer sigValue:" + signText.length);
					// The signature is checked over the raw plainText bytes with SHA-1 and RSA
					// using the certificate's public key; a Base64 or key error leaves flag false
					// and gives 204.
					Signature signature = Signature.getInstance("SHA1WITHRSA");
					publicKey = x509Cert.getPublicKey();
					signature.initVerify(publicKey);
					signature.update(plainText);
					flag = signature.verify(signText);
					System.out.println("GaltaVikCAServer sig check return " + flag);
				} catch (Exception verifyEx) {
					verifyEx.printStackTrace();
					System.out.println("GaltaVikCAServer VerifySignature Error:" + verifyEx.getMessage());
				}
				if (!flag) {
					msgcode = Verify_VerifySignature_Error;
				} else {
					msgcode = Verify_VerifySignature_State;
				}
			}
		}

		return msgcode;
	}

	/**
	 * 用于验证签名证书的有效性时间
	 *
	 * @param x509Cert 签名证书. java.security.X509Certificate[In]
	 * @return bool Boolean java.lang.Boolean[Out]
	 */
	private boolean VerifyCertValidTime(X509Certificate x509Cert) {
		System.out.println("GaltaVikCAServer VerifyCertValidTime.........");
		// Starts true and turns false only when checkValidity throws, which it does when the
		// current time is outside the notBefore to notAfter range.
		boolean bool = true;
		try {
			Date currentDate = new Date();
			x509Cert.checkValidity(currentDate);
		} catch (Exception myException) {
			System.out.println("GaltaVikCAServer VerifyCertValidTime Error:"
					+ myException.getMessage());
			bool = false;
		}
		return bool;
	}

	/**
	 * 将签名纪录保存，进行不可否认性存证
	 *
	 * @param arraybyteUserDN 用户DN. java.lang.String[In]
	 * @param arraybytePlainData 明文. java.lang.String[In]
	 * @param arraybyteSignData 签名. java.lang.String[In]
	 * @return bool Boolean java.lang.Boolean[Out]
	 */
	private boolean Writelog(byte[] arraybyteUserDN,
										byte[] arraybytePlainData, byte[] arraybyteSignData) {
		System.out.println("GaltaVikCAServer Writelog.........");
		boolean bool = false;
		// The stored DN is the subjectDN looked up in the database, not the caller's text; it is
		// null when no certificate row matches.
		String userDN = getUserDN(arraybyteUserDN);
		String plainData = new String(arraybytePlainData);
		String signData = new String(arraybyteSignData);
		// The work date is stored as a 14-digit local timestamp, e.g. 2:05:09 pm on a given day
		// formats as yyyyMMdd followed by 140509.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date dateNow = new Date();
		String now = sdf.format(dateNow);

		String logInfo = "INSERT INTO SignData (userDN, plainData, signData, workDate) VALUES (?, ?, ?, ?)";

		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = getConnection();
			stmt = conn.prepareStatement(logInfo);
			stmt.setString(1, String.valueOf(userDN));
			stmt.setString(2, plainData);
			stmt.setString(3, signData);
			stmt.setString(4, now);
			stmt.executeUpdate();

			// Clean up
			stmt.close();
			conn.close();
			// Set only after the insert and both closes succeed, so any exception leaves the
			// result false.
			bool = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("GaltaVikCAServer DB Error:" + ex.getMessage());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("GaltaVikCAServer DB Error:" + ex.getMessage());
			}
		}
		return bool;
	}

	/**
	 * 根据用户的信息，在数据库中获得所需的信息
	 *
	 * @param arraybyteUserDN 用户DN. java.lang.String[In]
	 * @return String java.lang.String[Out];
	 */
	private String getUserDN(byte[] arraybyteUserDN) {
		System.out.println("GaltaVikCAServer getUserDN.........");
		String dn=new String(arraybyteUserDN);
		String usercn = getPartFromDN(dn, "CN");
		String strGetDN = null;

		String strSql = "select subjectDN from certificatedata " +
				" where subjectDN like ?" +
				" and status=20" +
				" order by expireDate DESC, serialNumber DESC";

		PreparedStatement stmt = null;
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			stmt = conn.prepareStatement(strSql);
			// Unlike exportCertificate, the LIKE pattern uses the whole DN, so a row is found only
			// when its stored subjectDN contains the input text verbatim.
			stmt.setString(1, "%" + dn + "%");
			rs = stmt.executeQuery();
			// the first row whose CN matches exactly is taken, as in exportCertificate
			while (strGetDN == null && rs.next()) {
				if (usercn.equals(getPartFromDN(rs.getString(1), "CN")))
					strGetDN = rs.getString(1);
			}
			// Clean up
			rs.close();
			stmt.close();
			conn.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("GaltaVikCAServer DB Error:" + ex.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("GaltaVikCAServer DB Error:" + ex.getMessage());
			}
		}
		return strGetDN;
	}

	/**
	 * 根据证书的DN，得到特定字段的信息
	 * @param dn 证书的DN. String[In]
	 * @param dnpart 待得到字段名称. String[In]
	 * @return part 字段的信息. String[Out]
	 *
	 */
	public static String getPartFromDN(String dn, String dnpart) {
		String part = null;
		System.out.println("GaltaVikCAServer getPartFromDN  dn:" + dn + " dnpart:" + dnpart);
		if (dn != null && dnpart != null) {
			// Appending "=" makes the match an attribute-name prefix, so "CN" does not match a
			// token starting with "CNX=".
			dnpart += "=";
			System.out
					.println("GaltaVikCAServer getPartFromDN dnpart+=:" + dnpart);
			X509NameTokenizer xt = new X509NameTokenizer(dn);
			String o;
			while (xt.hasMoreTokens()) {
				o = xt.nextToken();
				System.out.println("GaltaVikCAServer getPartFromDN  xt.nextToken():"
						+ o);
				// A token must be longer than the prefix, so an empty value such as "CN=" is
				// skipped; for "CN=user1,O=Org" the token "CN=user1" (8 characters) beats "CN="
				// (3), matches case-insensitively, and "user1" is returned.
				if (o.length() > dnpart.length()
						&& o.substring(0, dnpart.length()).equalsIgnoreCase(
						dnpart)) {
					part = o.substring(dnpart.length());
					System.out.println("GaltaVikCAServer getPartFromDN  part:"
							+ part);
					break;
				}
			}
		}
		// Null when either argument is null or no token carries the attribute; only the first
		// matching token is returned.
		return part;
	}

}
