package es.obnedor.eefrmwrk;

import com.sun.net.httpserver.HttpServer;

import es.obnedor.eefrmwrk.config.ConfigFile;
import es.obnedor.eefrmwrk.database.sql.manage.HibernateUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.hibernate.Session;

/**
 * What the tests serve and read: HTTP content on the address of a URL setting, MQTT messages of the running Mosquitto,
 * InfluxDB and PostgreSQL rows
 */
public class TestServers {

	/**
	 * Serves, on the host and port of the URL setting, the content given for each request URI (404 when null)
	 */
	public static HttpServer serveAt(String urlSetting, Function<URI, String> content) throws IOException {
		// The URL setting must carry an explicit port; without one getPort gives -1 and the socket
		// address is rejected.
		URL url = new URL(ConfigFile.getStringParam(urlSetting));
		HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext("/", exchange -> {
			String body = content.apply(exchange.getRequestURI());
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// Length -1 sends a 404 with no body; a 200 declares the exact byte count.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	/**
	 * Runs the action and returns the messages that arrive on the topic meanwhile, waiting for count of them
	 */
	public static List<String> receive(String topic, int count, Runnable action) throws Exception {
		MqttClient client = new MqttClient(ConfigFile.getStringParam("mqtt.broker.url"), MqttClient.generateClientId(), new MemoryPersistence());
		BlockingQueue<String> queue = new LinkedBlockingQueue<>();
		client.connect();
		try {
			// Subscribes before running the action so that messages it publishes are not missed.
			client.subscribe(topic, 1, (t, message) -> queue.add(message.toString()));
			action.run();
			List<String> messages = new ArrayList<>();
			// Each wait is up to 10 s. The loop stops at count messages or at the first wait that
			// times out, so fewer than count may be returned.
			for (String message; messages.size() < count && (message = queue.poll(10, TimeUnit.SECONDS)) != null;) {
				messages.add(message);
			}
			return messages;
		} finally {
			client.disconnect();
			client.close();
		}
	}

	/**
	 * Runs an InfluxQL query on the InfluxDB of the settings and gives the rows of its first series (none when empty), times in ms
	 */
	public static List<List<Object>> influx(String query) throws IOException {
		// Loads the properties that hold the influxdb settings read below.
		new ConfigFile("MqttSubscriberdb.properties");
		try (InfluxDB influxDB = InfluxDBFactory.connect(ConfigFile.getStringParam("influxdb.url"))) {
			QueryResult.Result result = influxDB.query(new Query(query, ConfigFile.getStringParam("influxdb.database")), TimeUnit.MILLISECONDS)
					.getResults().get(0);
			if (result.getError() != null) {
				throw new IOException(result.getError());
			}
			// Only the first result and its first series are read.
			return result.getSeries() == null ? List.of() : result.getSeries().get(0).getValues();
		}
	}

	/**
	 * Name, value and timestamp of the stored values of the variables whose name starts with junit, in the order stored
	 */
	@SuppressWarnings("unchecked")
	public static List<Object[]> junitValues() {
		List<Object[]> rows = HibernateUtil.currentSession().createNativeQuery("SELECT m.vmd_name, v.vr_value, v.vr_timestamp FROM value_var v"
				+ " JOIN var_metadata m ON m.vmd_id = v.vmd_id WHERE m.vmd_name LIKE 'junit%' ORDER BY v.vr_id").getResultList();
		// The driver may return any Number type, so timestamps are turned into long so that
		// callers can compare them with long values.
		rows.forEach(row -> row[2] = ((Number) row[2]).longValue());
		return rows;
	}

	/**
	 * Removes the variables whose name starts with junit and their values, then registers the variables given as name, type
	 */
	public static void registerJunitVariables(String... namesAndTypes) {
		// Arguments come in name, type pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException. At least one pair is needed for the INSERT. Every
		// variable gets vmd_storedbd 'Y'.
		String values = "";
		for (int i = 0; i < namesAndTypes.length; i += 2) {
			values += (i > 0 ? ", " : "") + "('" + namesAndTypes[i] + "', '" + namesAndTypes[i + 1] + "', 'Y')";
		}
		Session session = HibernateUtil.currentSession();
		session.beginTransaction();
		// Values go first because they refer to the variables by vmd_id.
		session.createNativeQuery("DELETE FROM value_var WHERE vmd_id IN (SELECT vmd_id FROM var_metadata WHERE vmd_name LIKE 'junit%')")
				.executeUpdate();
		session.createNativeQuery("DELETE FROM var_metadata WHERE vmd_name LIKE 'junit%'").executeUpdate();
		session.createNativeQuery("INSERT INTO var_metadata (vmd_name, vmd_digtype, vmd_storedbd) VALUES " + values).executeUpdate();
		session.getTransaction().commit();
	}

	/** Time in ms of a local date and time */
	public static long millis(int year, int month, int day, int hour) {
		// Uses the default zone, as the parsers' SimpleDateFormat does, so expected times match.
		return LocalDateTime.of(year, month, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}
}
