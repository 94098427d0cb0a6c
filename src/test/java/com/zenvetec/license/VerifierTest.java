/*
 * Starts an HTTPS server on the loopback address with a freshly generated self-signed key whose
 * certificate names a host other than localhost, and points Verifier at it through the
 * HOST_LICENCIAS system property. The shared volatile field respuesta decides what that server
 * returns, so each test sets it before calling Verifier. Only rejections are checked: empty or
 * non-license text and null give false or null, and main prints its summary for an RFC without a
 * license.
 */
package com.zenvetec.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Pruebas de Verifier. No existe aqui ninguna licencia valida, asi que se
 * prueban los rechazos. Las descargas van a un servidor https local cuyo
 * certificado es autofirmado y nombra otro host.
 */
public class VerifierTest {

	private static final String RFC = "AAA010101AAA";
	private static final String NO_LICENCIA = "No hay licencia para este RFC";

	/** Lo que contesta el servidor de prueba. */
	private static volatile String respuesta = "";
	private static HttpsServer server;
	private static String host;

	@BeforeClass
	public static void iniciarServidor() throws Exception {
		File almacen = new File("target/servidor.p12");
		// keytool -genkeypair fails if the store already holds its default alias, so a store left
		// by an earlier run is removed first.
		almacen.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-keyalg", "RSA", "-dname", "CN=otro-host.example",
				"-keystore", almacen.getPath(), "-storepass", "secreto").inheritIO().start();
		// A non-zero exit means no store was written, and loading it below would fail.
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream entrada = new FileInputStream(almacen)) {
			ks.load(entrada, "secreto".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "secreto".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null trust managers and random source take the defaults; the server presents only its
		// own key.
		ctx.init(kmf.getKeyManagers(), null, null);

		// Port 0 lets the system pick a free port, which is read back when building host.
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/", exchange -> {
			byte[] cuerpo = respuesta.getBytes("UTF-8");
			// A length of -1 tells the server there is no body, whereas 0 would start a chunked
			// response; an empty respuesta therefore sends headers only.
			exchange.sendResponseHeaders(200, cuerpo.length == 0 ? -1 : cuerpo.length);
			exchange.getResponseBody().write(cuerpo);
			exchange.close();
		});
		server.start();
		// The trailing slash lets tests append the RFC directly, giving .../generate/AAA010101AAA.
		host = "https://localhost:" + server.getAddress().getPort() + "/licencias_e3000/licences/generate/";
		// Verifier lee HOST_LICENCIAS una sola vez, al cargarse.
		System.setProperty("HOST_LICENCIAS", host);
	}

	@AfterClass
	public static void detenerServidor() {
		server.stop(0);
	}

	@Test
	public void mainImprimeRechazoConRespuestaVacia() {
		respuesta = "";
		PrintStream original = System.out;
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		// Restoring System.out in finally keeps later tests printing to the console even if main
		// throws.
		System.setOut(new PrintStream(salida, true));
		try {
			Verifier.main(new String[0]);
		} finally {
			System.setOut(original);
		}
		// The final empty element makes the joined text end with a line separator, matching the
		// newline after the last printed line.
		assertEquals(String.join(System.lineSeparator(),
				"Licencia para AAA010101AAA false",
				"Licencia para AAA010101AAA con ES PRUEBA false",
				"Licencia para AAA010101AAA con ES E30041 false",
				"Resumen para licencia de AAA010101AAA:",
				"- No tiene ES", ""), salida.toString());
	}

	@Test
	public void descargarLicenciaVaciaOExcepcion() throws Exception {
		respuesta = "";
		// An empty body yields an empty string, while a body that is not a license makes
		// descargarLicencia throw.
		assertEquals("", Verifier.descargarLicencia(RFC));
		respuesta = NO_LICENCIA;
		assertThrows(Exception.class, () -> Verifier.descargarLicencia(RFC));
	}

	@Test
	public void verifyLicenseRechazaLoQueNoEsLicencia() {
		assertFalse(Verifier.verifyLicense(NO_LICENCIA, RFC));
		assertFalse(Verifier.verifyLicense("", RFC));
		assertFalse(Verifier.verifyLicense(null, RFC));
	}

	@Test
	public void verifyLicenseConEsRechazaLoQueNoEsLicencia() {
		assertFalse(Verifier.verifyLicense(NO_LICENCIA, RFC, "PRUEBA"));
		assertFalse(Verifier.verifyLicense("", RFC, "PRUEBA"));
		assertFalse(Verifier.verifyLicense(null, RFC, "PRUEBA"));
	}

	@Test
	public void esForLicenseEsNullSinLicencia() {
		assertNull(Verifier.esForLicense(NO_LICENCIA, RFC));
		assertNull(Verifier.esForLicense("", RFC));
		assertNull(Verifier.esForLicense(null, RFC));
	}

	@Test
	public void fixForSSLAceptaCertificadoNoValidado() throws Exception {
		respuesta = "";
		DefaultHttpClient sinArreglo = new DefaultHttpClient();
		// A default client rejects the self-signed certificate with SSLException; after fixForSSL
		// the same request to the same URL returns status 200.
		assertThrows(SSLException.class, () -> sinArreglo.execute(new HttpGet(host + RFC)));
		DefaultHttpClient cliente = new DefaultHttpClient();
		Verifier.fixForSSL(cliente);
		assertEquals(200, cliente.execute(new HttpGet(host + RFC)).getStatusLine().getStatusCode());
	}
}
