/*
 * Stand-in for the taxi company's dispatch server (the real one commands the drivers' cars).
 * Listens on 127.0.0.1, serves the app's connection with the '#'-separated line protocol and
 * answers for a small fleet read from a file (car number, driver id, lat, lng).
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class DispatchServer {

	static final long REPLY_DELAY_MS = 100;			// pause before every answer, as over a network
	static final long FIRST_CAR_DELAY_MS = 1000;		// first request_accepted after request_id
	static final long OTHER_CARS_DELAY_MS = 1000;	// the other cars after the first one
	static final int POSITION_UPDATES = 3;			// position_update lines before arrival
	static final long POSITION_PERIOD_MS = 1000;	// between position updates
	static final long BUZZ_DELAY_MS = 3000;			// message#buzz after arrival, once the arrival screen is up
	static final double CITY_SPEED_KMH = 30;		// for the eta
	static final double FARE_PER_KM = 1.39;
	static final String FARE_WORD = "fare";

	private final int port;
	private final File fleetFile;
	private final List<String[]> fleet = new ArrayList<String[]>();	// car, driver id, lat, lng
	private final List<String> received = new ArrayList<String>();
	private final Map<String, String[]> passengers = new HashMap<String, String[]>();
	private final List<Connection> connections = new ArrayList<Connection>();
	private int lastPassengerId = 0;
	private int lastRequestId = 0;
	private ServerSocket serverSocket;
	private ScheduledExecutorService scheduler;
	private volatile Connection current;

	/** One connection of the app, with the passenger and pickup point it gave. */
	private class Connection {
		final Socket socket;
		final Writer out;
		String passengerId;
		double[] pickup;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		}

		synchronized void write(String line) {
			try {
				out.write(line + "\n");
				out.flush();
			} catch (IOException e) {
				System.out.println("cannot send " + line + ": " + e);
			}
		}
	}

	public DispatchServer(int port, File fleetFile) {
		this.port = port;
		this.fleetFile = fleetFile;
	}

	public void start() throws IOException {
		fleet.addAll(readCsv(fleetFile));
		scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "DispatchServer-replies");
				t.setDaemon(true);
				return t;
			}
		});
		serverSocket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						serve(serverSocket.accept());
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "DispatchServer-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() {
		try {
			if (serverSocket != null) serverSocket.close();
			synchronized (connections) {
				for (Connection c : connections) c.socket.close();
			}
		} catch (IOException e) {
			System.out.println("stop: " + e);
		}
		if (scheduler != null) scheduler.shutdownNow();
	}

	public List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	public void send(String line) {
		Connection c = current;
		if (c != null) c.write(line);
	}

	private void serve(Socket socket) throws IOException {
		final Connection c = new Connection(socket);
		synchronized (connections) {
			connections.add(c);
		}
		current = c;
		final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					String line;
					while ((line = in.readLine()) != null) {
						if (line.trim().length() == 0) continue;
						System.out.println(line);
						synchronized (received) {
							received.add(line);
						}
						try {
							handle(c, line);
						} catch (RuntimeException e) {
							System.out.println("cannot handle " + line + ": " + e);
						}
					}
				} catch (IOException e) {
					// connection closed
				}
			}
		}, "DispatchServer-read");
		reader.setDaemon(true);
		reader.start();
	}

	private void handle(Connection c, String line) {
		String[] f = line.split("#", -1);
		String command = f[0];
		if (command.equals("client_insert")) {
			synchronized (passengers) {
				c.passengerId = String.valueOf(++lastPassengerId);
				passengers.put(c.passengerId, profile(f));
			}
			reply(c, "registration_accepted#" + c.passengerId, REPLY_DELAY_MS);
		} else if (command.equals("client_login")) {
			String[] p;
			synchronized (passengers) {
				p = f.length > 1 ? passengers.get(f[1]) : null;
			}
			if (p == null) {
				reply(c, "login_rejected#client_not_registered", REPLY_DELAY_MS);
			} else {
				c.passengerId = f[1];
				reply(c, "login_accepted#" + p[0] + "#" + p[1] + "#" + p[2] + "#" + p[3], REPLY_DELAY_MS);
			}
		} else if (command.equals("client_update")) {
			synchronized (passengers) {
				if (c.passengerId != null) passengers.put(c.passengerId, profile(f));
			}
			reply(c, "update_accepted", REPLY_DELAY_MS);
		} else if (command.equals("taxi_request")) {
			String[] latLng = f[1].split(",");
			double lat = Double.parseDouble(latLng[0]);
			double lng = Double.parseDouble(latLng[1]);
			c.pickup = new double[] { lat, lng };
			String carNumber = f.length > 6 ? f[6].trim() : "";
			int requestId;
			synchronized (this) {
				requestId = ++lastRequestId;
			}
			reply(c, "request_id#" + requestId, REPLY_DELAY_MS);
			long delay = REPLY_DELAY_MS + FIRST_CAR_DELAY_MS;
			boolean answered = false;
			for (String[] car : fleet) {
				if (carNumber.length() > 0 && !car[0].equalsIgnoreCase(carNumber)) continue;
				double km = distanceKm(Double.parseDouble(car[2]), Double.parseDouble(car[3]), lat, lng);
				long eta = Math.max(1, Math.round(km / CITY_SPEED_KMH * 60));
				reply(c, "request_accepted#" + car[1] + "#" + eta + "#" + car[0] + "#" + FARE_WORD + " "
						+ String.format(Locale.US, "%.2f", FARE_PER_KM), answered ? delay + OTHER_CARS_DELAY_MS : delay);
				answered = true;
			}
			if (!answered) reply(c, "request_cancel#no_car_available", delay);
		} else if (command.equals("driver_accepted")) {
			String[] car = null;
			for (String[] each : fleet) {
				if (f.length > 1 && each[1].equals(f[1])) car = each;
			}
			if (car == null || c.pickup == null) return;
			double lat = Double.parseDouble(car[2]);
			double lng = Double.parseDouble(car[3]);
			for (int i = 0; i < POSITION_UPDATES; i++) {
				double part = (double) i / POSITION_UPDATES;
				reply(c, "position_update#" + car[1] + "#" + String.format(Locale.US, "%.6f,%.6f",
						lat + (c.pickup[0] - lat) * part, lng + (c.pickup[1] - lng) * part),
						REPLY_DELAY_MS + i * POSITION_PERIOD_MS);
			}
			long arrival = REPLY_DELAY_MS + POSITION_UPDATES * POSITION_PERIOD_MS;
			reply(c, "position_update#" + car[1] + "#pickup", arrival);
			reply(c, "message#buzz", arrival + BUZZ_DELAY_MS);
		} else if (command.equals("chatmsg")) {
			String[] m = line.split("#", 4);
			if (m.length > 2) reply(c, "chatmsg_ack#" + m[1] + "#" + m[2], REPLY_DELAY_MS);
		}
		// request_cancel, message, chatmsg_ack, post_review, keep_alive: printed only
	}

	private static String[] profile(String[] f) {
		String[] p = new String[4];
		for (int i = 0; i < 4; i++) p[i] = i + 1 < f.length ? f[i + 1] : "";
		return p;
	}

	private void reply(final Connection c, final String line, long delayMs) {
		scheduler.schedule(new Runnable() {
			public void run() {
				c.write(line);
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	/** The rows of a data file of the stand-ins, fields trimmed; blank lines and '#' comments skipped. */
	static List<String[]> readCsv(File file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.trim().length() == 0 || line.startsWith("#")) continue;
			String[] row = line.split(",", -1);
			for (int i = 0; i < row.length; i++) row[i] = row[i].trim();
			rows.add(row);
		}
		reader.close();
		return rows;
	}

	/** Straight-line (haversine) distance. */
	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Arguments: [port] [fleet file]; prints each line received, sends each line typed to the app. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8600;
		File fleet = new File(args.length > 1 ? args[1] : "stubs/data/fleet.csv");
		DispatchServer server = new DispatchServer(port, fleet);
		server.start();
		System.out.println("dispatch stand-in on 127.0.0.1:" + port + ", fleet " + fleet);
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = stdin.readLine()) != null) {
			server.send(line);
		}
		Thread.currentThread().join();
	}
}
