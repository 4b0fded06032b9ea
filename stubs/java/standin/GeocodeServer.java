/*
 * Replacement of a reverse-geocoding web service (request and reply as Google Geocoding's
 * /maps/api/geocode/json?latlng=LAT,LNG). Answers with the nearest entry of a small address file
 * (street, number, block, locality, lat, lng) within MAX_DISTANCE_M of the asked point.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class GeocodeServer {

	static final double MAX_DISTANCE_M = 300;

	private final int port;
	private final File addressFile;
	private final List<String[]> addresses = new ArrayList<String[]>();	// street, number, block, locality, lat, lng
	private HttpServer server;

	public GeocodeServer(int port, File addressFile) {
		this.port = port;
		this.addressFile = addressFile;
	}

	public void start() throws IOException {
		addresses.addAll(DispatchServer.readCsv(addressFile));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/maps/api/geocode/json", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				int code = HttpURLConnection.HTTP_OK;
				String body;
				try {
					String latLng = null;
					String query = exchange.getRequestURI().getRawQuery();
					for (String param : (query == null ? "" : query).split("&")) {
						// Only latlng is read here; the key, language and result_type parameters
						// that Google's geocoder honours have no effect.
						if (param.startsWith("latlng=")) latLng = URLDecoder.decode(param.substring(7), "UTF-8");
					}
					String[] parts = latLng.split(",");
					body = lookUp(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
				} catch (RuntimeException e) {
					code = HttpURLConnection.HTTP_BAD_REQUEST;
					body = "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
				}
				byte[] bytes = body.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				exchange.sendResponseHeaders(code, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) server.stop(0);
	}

	private String lookUp(double lat, double lng) {
		String[] nearest = null;
		double nearestM = MAX_DISTANCE_M;
		for (String[] a : addresses) {
			double m = DispatchServer.distanceKm(lat, lng, Double.parseDouble(a[4]), Double.parseDouble(a[5])) * 1000;
			if (m <= nearestM) {
				nearest = a;
				nearestM = m;
			}
		}
		if (nearest == null) return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
		// At most one result is returned, the nearest entry of the address file, whereas Google's
		// reverse geocoding usually lists several results, from the most to the least exact.
		StringBuilder json = new StringBuilder("{\"status\":\"OK\",\"results\":[{\"formatted_address\":");
		json.append(quote(nearest[0] + " " + nearest[1] + ", " + nearest[3]));
		json.append(",\"address_components\":[");
		json.append(component(nearest[1], "\"street_number\"")).append(',');
		json.append(component(nearest[0], "\"route\"")).append(',');
		if (nearest[2].length() > 0) json.append(component(nearest[2], "\"premise\"")).append(',');
		json.append(component(nearest[3], "\"locality\",\"political\""));
		json.append("],\"geometry\":{\"location\":{\"lat\":").append(nearest[4]).append(",\"lng\":").append(nearest[5]);
		json.append("}}}]}");
		return json.toString();
	}

	private static String component(String name, String types) {
		return "{\"long_name\":" + quote(name) + ",\"short_name\":" + quote(name) + ",\"types\":[" + types + "]}";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** Arguments: [port] [address file]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8601;
		File file = new File(args.length > 1 ? args[1] : "stubs/data/addresses.csv");
		new GeocodeServer(port, file).start();
		System.out.println("geocoder replacement on http://127.0.0.1:" + port + "/maps/api/geocode/json, addresses " + file);
	}
}
