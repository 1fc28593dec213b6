package influxdb.interactions;

import es.obnedor.eefrmwrk.config.ConfigFile;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;

/**
 * Writes and deletes the points of a measurement (deviceID_measurementID) in InfluxDB
 */
public class InfluxdbInteractions {

	private static final Log log = LogFactory.getLog(InfluxdbInteractions.class);
	private String configurationFile = "MqttSubscriberdb.properties";

	private InfluxDB influxDB;
	private String database;

	/**
	 * Connects to the InfluxDB of the configuration file
	 * @throws IOException Configuration file was not found
	 */
	public InfluxdbInteractions() throws IOException {
		new ConfigFile(configurationFile);
		database = ConfigFile.getStringParam("influxdb.database");
		influxDB = InfluxDBFactory.connect(ConfigFile.getStringParam("influxdb.url"));
		influxDB.setDatabase(database);
	}

	/**
	 * Writes one point: measurement deviceID_measurementID, tags topic and measurementIndex, field value, time in ms
	 */
	public void influxDBInsert(String deviceID, String measurementID, long timestamp, String topic, int measurementIndex, Double value) {
		influxDB.write(Point.measurement(deviceID + "_" + measurementID)
				.time(timestamp, TimeUnit.MILLISECONDS)
				.tag("topic", topic)
				.tag("measurementIndex", String.valueOf(measurementIndex))
				.addField("value", value)
				.build());
	}

	/**
	 * Deletes the points of measurement deviceID_measurementID later than from (and earlier than to, if not null), in ms
	 */
	public void influxDBDelete(String deviceID, String measurementID, long from, Long to) {
		String query = "DELETE FROM \"" + deviceID + "_" + measurementID + "\" WHERE time > " + from + "ms";
		if (to != null) {
			query += " AND time < " + to + "ms";
		}
		QueryResult result = influxDB.query(new Query(query, database));
		if (result.hasError()) {
			log.error("influxDBDelete " + query + ": " + result.getError());
		}
	}
}
