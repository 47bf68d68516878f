/*
 * Tests the command line directly: the help printer's status and text, and the x509 command. x509
 * must turn a PKCS#1 RSA key file into a self-signed SHA256withRSA certificate and refuse a PKCS#8
 * key. Each test generates its keys afresh and writes them as PEM files into a temporary
 * directory.
 */
package com.sap.xs2.security.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.xs2.security.admin.ops.IdentityZoneAdmin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IdentityZoneAdminTest extends StandInBase {

	@TempDir
	File dir;

	@Test
	void usageIsPrintedWithStatus10() {
		// System.out is swapped for a buffer only around the call and restored in finally, so an
		// exception from printHelp cannot leave later tests printing into the buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			assertEquals(10, IdentityZoneAdmin.printHelp());
		} finally {
			System.setOut(old);
		}
		assertTrue(buffer.toString().contains("Usage:  x509 -key <keyfile> [-out <certfile>] [-dn <subject for the x509 cert>]"));
	}

	@Test
	void x509MakesSelfSignedCertificateFromPkcs1Key() throws Exception {
		KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// PrivateKeyInfo unwraps the PKCS#8 encoding that Java produces down to the bare PKCS#1
		// RSAPrivateKey structure, which is what an RSA PRIVATE KEY PEM holds.
		byte[] pkcs1 = PrivateKeyInfo.getInstance(keyPair.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
		String key = pem(dir, "RSA PRIVATE KEY", pkcs1);

		main("x509", "-key", key, "-dn", "CN=a,OU=b");
		// With no -out, the certificate PEM goes to standard output, which main captures in out.
		X509Certificate cert = certificate(out);
		assertEquals("CN=a,OU=b", subject(cert));
		// Equal subject and issuer, plus verification with the matching public key, show that the
		// given key signed the certificate for itself.
		assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
		assertEquals("SHA256withRSA", cert.getSigAlgName());
		cert.verify(keyPair.getPublic());

		File certFile = new File(dir, "cert.pem");
		// The file is filled with 5000 '#' characters first, so the check below shows that -out
		// replaces the whole content rather than writing over its start.
		Files.writeString(certFile.toPath(), "#".repeat(5000));
		main("x509", "-key", key, "-out", certFile.getPath());
		// Without -dn, the subject defaults to OU=JWT,CN=XSUAA.
		assertEquals("OU=JWT,CN=XSUAA", subject(certificate(Files.readString(certFile.toPath()))));
		assertFalse(Files.readString(certFile.toPath()).contains("#"));
	}

	@Test
	void x509RefusesPkcs8Key() throws Exception {
		KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		main("x509", "-key", pem(dir, "PRIVATE KEY", keyPair.getPrivate().getEncoded()));
		assertTrue(err.contains("PRIVATE KEY is not a supported format"), err);
		// Nothing may reach standard output when the key format is refused.
		assertEquals("", out);
	}

	private static String pem(File dir, String type, byte[] der) throws Exception {
		// Spaces become underscores, so "RSA PRIVATE KEY" is written to RSA_PRIVATE_KEY.pem; two
		// keys of the same type in one test would share that file.
		File file = new File(dir, type.replace(' ', '_') + ".pem");
		// The MIME encoder breaks the Base64 text into lines of 76 characters, as PEM bodies are
		// usually laid out.
		Files.writeString(file.toPath(), "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
				+ "\n-----END " + type + "-----\n");
		return file.getPath();
	}

	private static String subject(X509Certificate cert) {
		// Compares through BouncyCastle's X500Name string form, the form in which expected values
		// such as CN=a,OU=b are written.
		return X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).toString();
	}

	private static X509Certificate certificate(String pem) throws Exception {
		// The X.509 CertificateFactory accepts PEM text with its BEGIN and END lines, so printed
		// output can be parsed as it is.
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)));
	}
}
