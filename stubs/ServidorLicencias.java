/*
 * Sustituto del servidor de licencias (el real no se puede tener aqui).
 * Escucha en localhost, en el puerto dado, y contesta
 * GET .../licencias_e3000/licences/generate/<RFC> siempre con un rechazo:
 * no tiene licencia para ningun RFC, responde sin contenido e imprime el RFC
 * rechazado. Nunca entrega una licencia.
 *
 * Uso: java stubs/ServidorLicencias.java PUERTO
 */
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class ServidorLicencias {

	public static void main(String[] args) throws Exception {
		String ruta = "/licencias_e3000/licences/generate/";
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext(ruta, exchange -> {
			String rfc = exchange.getRequestURI().getPath().substring(ruta.length());
			System.out.println("Sin licencia para RFC: " + rfc);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Servidor de licencias sustituto en el puerto " + args[0]);
	}
}
