// Stand-in for the app's content host and the elevation web service: a small local HTTPS and HTTP server for tests and the start.
package contenthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

/**
 * Serves, over HTTPS only, GET /content/NAME from the content folder: the file NAME, or for NAME.zip with no such
 * file, a zip made on the fly of the files in the folder NAME. GET /maps/api/elevation/json?locations=
 * LAT,LNG[|LAT,LNG...] answers, over HTTP, in the elevation service's JSON with the elevation of the nearest
 * point in the points file (lines "lat,lng,elevation"; # starts a comment). Both are read anew on
 * every request, so a test may change them while the server runs. The HTTPS server's key is this
 * JVM's default one (javax.net.ssl.keyStore; the build makes it for the content host's name).
 */
public class ContentHost {
	private final HttpServer server;
	private final HttpsServer tls;

	private ContentHost(int port, int tlsPort, File contentDir, File elevationPoints) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), tlsPort), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		tls.createContext("/content/", ex -> {
			File file = new File(contentDir, ex.getRequestURI().getPath().substring("/content/".length()));
			File folder = new File(file.getPath().replaceFirst("\\.zip$", ""));
			if (!file.getCanonicalPath().startsWith(contentDir.getCanonicalPath() + File.separator))
				send(ex, 404, new byte[0]);
			else if (file.isFile())
				send(ex, 200, Files.readAllBytes(file.toPath()));
			else if (!folder.equals(file) && folder.isDirectory())
				send(ex, 200, zip(folder));
			else
				send(ex, 404, new byte[0]);
		});
		server.createContext("/maps/api/elevation/json", ex -> send(ex, 200,
				elevation(ex.getRequestURI().getRawQuery(), elevationPoints).getBytes(StandardCharsets.UTF_8)));
		server.start();
		tls.start();
	}

	/**
	 * Listens on the loopback address; stop() ends it.
	 */
	public static ContentHost start(int port, int tlsPort, File contentDir, File elevationPoints) throws Exception {
		return new ContentHost(port, tlsPort, contentDir, elevationPoints);
	}

	public void stop() {
		server.stop(0);
		tls.stop(0);
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			File[] files = folder.listFiles(File::isFile);
			Arrays.sort(files);
			for (File f : files) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
			}
		}
		return bytes.toByteArray();
	}

	private static String elevation(String query, File pointsFile) throws IOException {
		List<String> points = pointsFile.isFile() ? Files.readAllLines(pointsFile.toPath()) : List.of();
		StringBuilder results = new StringBuilder();
		try {
			String locations = null;
			for (String param : (query == null ? "" : query).split("&"))
				if (param.startsWith("locations="))
					locations = URLDecoder.decode(param.substring(10), StandardCharsets.UTF_8);
			for (String location : locations.split("\\|")) {
				String[] ll = location.split(",");
				double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
				double best = Double.MAX_VALUE, elevation = 0;
				for (String line : points) {
					String[] p = line.split(",");
					if (line.isBlank() || line.startsWith("#"))
						continue;
					double dy = Double.parseDouble(p[0].trim()) - lat;
					double dx = (Double.parseDouble(p[1].trim()) - lng) * Math.cos(Math.toRadians(lat));
					double d = Math.sqrt(dx * dx + dy * dy) * 111320;
					if (d < best) {
						best = d;
						elevation = Double.parseDouble(p[2].trim());
					}
				}
				if (best == Double.MAX_VALUE)
					return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
				results.append(results.length() == 0 ? "" : ",").append("{\"elevation\":").append(elevation)
						.append(",\"location\":{\"lat\":").append(lat).append(",\"lng\":").append(lng)
						.append("},\"resolution\":").append(best).append('}');
			}
		} catch (RuntimeException e) {
			return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
		}
		return "{\"results\":[" + results + "],\"status\":\"OK\"}";
	}
}
