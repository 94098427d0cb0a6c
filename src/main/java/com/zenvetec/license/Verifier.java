/*
 * Downloads a license string over HTTP(S) and checks it offline: the text is Base64-decoded,
 * decrypted with an embedded RSA public key through the BouncyCastle provider, and parsed as Java
 * properties. descargarLicencia keeps a response only if decrypt accepts it. verifyLicense and
 * esForLicense each decrypt the given string again, compare its RFC property and then read the
 * pipe-separated ESTACION list. decrypt turns every failure into null, so callers treat null as a
 * bad license. All members are static and share no state besides the host setting.
 */
package com.zenvetec.license;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;

/**
 * Verificar Licencia
 *
 */
public class Verifier {

	/**
	 * URL para descargar licencias; se cambia con la propiedad del sistema
	 * HOST_LICENCIAS.
	 */
	private static final String HOST_LICENCIAS = System.getProperty("HOST_LICENCIAS", "http://license-server.example/licencias_e3000/licences/generate/");

	/**
	 * Pruebas
	 * @param args
	 */
	public static void main(String[] args) {
		// Sample run: downloads one license, checks it against the RFC alone and against two ES
		// values, then prints the ESTACION list; any exception, including a rejected download,
		// ends in the failure message.
		String RFC = "AAA010101AAA";
		String ES_BAD = "E30041";
		String ES_GOOD = "PRUEBA";
		try {
			String license = descargarLicencia(RFC);
			System.out.println("Licencia para "+RFC+" "+verifyLicense(license, RFC));
			System.out.println("Licencia para "+RFC+" con ES "+ES_GOOD+" "+verifyLicense(license, RFC,ES_GOOD));
			System.out.println("Licencia para "+RFC+" con ES "+ES_BAD+" "+verifyLicense(license, RFC,ES_BAD));
			System.out.println("Resumen para licencia de "+RFC+":");
			String[] esList = esForLicense(license, RFC);
			if(esList!=null){
				for (String string : esList) {
					System.out.println("\t"+string);
				}
			} else {
				System.out.println("- No tiene ES");
			}
		} catch (Exception e) {
			System.out.println("No se logro descargar la licencia para:"+RFC);
		}
		
	}

	/**
	 * Not instantiable; every entry point is static.
	 */
	private Verifier() {
	}

	/**
	 * Descarga una licencia del servidor de licencias.
	 * 
	 * @param rfc
	 *            RFC a buscar
	 * @return Licencia del RFC, cadena vacia si la respuesta no tiene
	 *         contenido.
	 * @throws Exception
	 *             si no se logro descargar una licencia valida.
	 */
	public static String descargarLicencia(String rfc) throws Exception {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// Registers the https scheme on this client before the request is sent, so an https host
		// setting uses that socket factory.
		fixForSSL(httpclient);
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		HttpGet request = new HttpGet(HOST_LICENCIAS + rfc);
		HttpResponse response = httpclient.execute(request);
		HttpEntity resEntity = response.getEntity();
		if (resEntity != null) {
			InputStream contentStream = resEntity.getContent();
			// Only one read call is made, into 350 bytes, so the license must arrive within that
			// size; the decrypt check below rejects text that does not decode as a license.
			byte[] byteBuffer = new byte[350];
			int nb = contentStream.read(byteBuffer);
			// Responses of 5 bytes or fewer are never accepted; e.g. nb = 3 skips this block and,
			// not being -1, reaches the exception.
			if (nb > 5) {
				String newString = new String(byteBuffer, 0, nb, "UTF8");
				if (decrypt(newString) != null) {
					return newString;
				}
			}
			// A stream that ends at once (read returns -1) yields an empty string rather than an
			// error.
			if (nb == -1) {
				return "";
			}
		}
		// Reached when there is no entity, when the text fails decrypt, or when 0 to 5 bytes were
		// read.
		throw new Exception("No se logro descargar la licencia");
	}

	/**
	 * Dice si una licencia es para un RFC.
	 * 
	 * @param license
	 *            Licencia
	 * @param rfc
	 *            contra quien se probara.
	 * @return True si esta licencia es para el RFC, False en caso contrario.
	 */
	public static boolean verifyLicense(String license, String rfc) {
		// Decrypts on every call; the RFC match is exact and case-sensitive, and a missing RFC
		// property counts as no match.
		Properties properties = decrypt(license);
		if (properties == null) {
			return false;
		}
		String rfc_licencia = properties.getProperty("RFC");
		if (rfc_licencia == null) {
			return false;
		}
		return rfc_licencia.equals(rfc);
	}

	/**
	 * Dice si una licencia es para una estacion de servicio perteneciente a un
	 * RFC.
	 * 
	 * @param license
	 *            Licencia
	 * @param rfc
	 *            RFC
	 * @param es
	 *            ES a probar.
	 * @return True si la licencia es para el ES en el RFC, false en caso
	 *         contrario.
	 */
	public static boolean verifyLicense(String license, String rfc, String es) {
		Properties properties = decrypt(license);
		if (properties == null) {
			return false;
		}
		String rfc_licencia = properties.getProperty("RFC");
		if (rfc_licencia == null) {
			return false;
		}
		if (!rfc_licencia.equals(rfc)) {
			return false;
		}
		// ESTACION holds station codes joined by '|', escaped because split takes a regex; e.g.
		// "A|B" gives [A, B], and es must equal one element exactly.
		String esPack = properties.getProperty("ESTACION");
		if (esPack == null) {
			return false;
		}
		String[] est_licences = esPack.split("\\|");
		return Arrays.asList(est_licences).contains(es);
	}

	/**
	 * Lista de estaciones de ESTACION tiene la licencia.
	 * 
	 * @param license
	 *            Licencia
	 * @param rfc
	 *            RFC de la licencia.
	 * @return Null en caso de error o licencia incorrecta, de otro modo lista
	 *         de ES.
	 */
	public static String[] esForLicense(String license, String rfc) {
		Properties properties = decrypt(license);
		if (properties == null) {
			return null;
		}
		String rfc_licencia = properties.getProperty("RFC");
		if (rfc_licencia == null) {
			return null;
		}
		if (!rfc_licencia.equals(rfc)) {
			return null;
		}
		String esPack = properties.getProperty("ESTACION");
		if (esPack == null) {
			return null;
		}
		// Same RFC checks as verifyLicense; a trailing '|' adds no empty element, since
		// String.split drops trailing empty strings.
		return esPack.split("\\|");
	}

	/**
	 * Decifra un string base64, usado bouncycastle.
	 * 
	 * @param datos
	 *            Datos a traducir.
	 * @return Propiedades
	 */
	private static Properties decrypt(String datos) {
		// Calling this on every decrypt adds the provider only the first time, as addProvider
		// ignores a provider name already installed.
		Security.addProvider(new BouncyCastleProvider());
		String keyPath = "-----BEGIN PUBLIC KEY-----\n"
				+ "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCZJCwGxf1R25SOc9p+VivCa6as\n"
				+ "jXaL+2Lj1vo05TM04QrZRhZqnTRMAT5UslHfcl9FiQ1gcw6EV4LvfCWan+XMmZE8\n"
				+ "VduecmhiHvqdDNUgx4EeMjKy+7jmqXkbhkQjsaG24e7R1vgHT67ogeda7Ou1VieN\n"
				+ "ePmdSpK5StTuZHWYdwIDAQAB\n"
				+ "-----END PUBLIC KEY-----\n";
		try {
			if (datos == null) {
				return null;
			}
			
			// Decryption uses the public key, so only data produced with the matching private key
			// passes the PKCS#1 padding check; any mismatch throws and becomes null.
			Cipher asymmetricCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
			
			InputStream is = new ByteArrayInputStream(keyPath.getBytes());
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			BCRSAPublicKey kp = (BCRSAPublicKey) new PEMReader(br).readObject();
			
			asymmetricCipher.init(Cipher.DECRYPT_MODE, kp);
			byte[] plainText = asymmetricCipher.doFinal(Base64.decodeBase64(datos));
			InputStream is_plain_ini = new ByteArrayInputStream(plainText);
			Properties p = new java.util.Properties();
			// The decrypted bytes are read as properties text in the platform's default charset;
			// the keys read later are RFC and ESTACION.
			p.load(new InputStreamReader(is_plain_ini));
			return p;
		} catch (Exception e) {
			// Every failure, from a null input to bad Base64 or padding, is reported as null
			// rather than thrown.
			return null;
		}
	}

	/**
	 * Soluciona un problema con SSL no validado de proveedor.
	 * 
	 * @param httpclient
	 *            Cliente para conección.
	 */
	public static void fixForSSL(DefaultHttpClient httpclient) {
		try {
			// Builds a context whose trust manager has empty checks and a socket factory that
			// allows all host names, then registers it for https on port 443 in this client's
			// scheme registry.
			SSLContext sslContext = SSLContext.getInstance("SSL");

			try {
				sslContext.init(null,
						new TrustManager[] { new X509TrustManager() {
							public X509Certificate[] getAcceptedIssuers() {
								return null;
							}

							public void checkClientTrusted(
									X509Certificate[] certs, String authType) {
							}

							public void checkServerTrusted(
									X509Certificate[] certs, String authType) {
							}
						} }, new SecureRandom());
			} catch (KeyManagementException e) {
			}
			SSLSocketFactory ssf = new SSLSocketFactory(sslContext,
					SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			ClientConnectionManager ccm = httpclient.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			sr.register(new Scheme("https", 443, ssf));
		} catch (Exception e) {
			// Failures are only printed; the registry is left unchanged if the exception comes
			// before register.
			e.printStackTrace();
		}
	}
}
