/*
 * Tests that PredictedDataSubscriber writes CDM predictions into InfluxDB under
 * deviceID_measurementID, and that a payload that is not CDM adds no measurement. Every series
 * named junit_ is dropped before each test so points do not carry over.
 */
package es.obnedor.eefrmwrk.mqtt.predicted.cdm;

import static es.obnedor.eefrmwrk.TestServers.influx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PredictedDataSubscriberTest {

	static final String TOPIC = "eefrmwrk/predicted";
	static final long HOUR = 3600000L;
	static final long T0 = 1765400400000L;

	@BeforeEach
	void dropJunitSeries() throws Exception {
		influx("DROP SERIES FROM /^junit_/");
	}

	static String cdm(long timestamp, String measurementID, double value) {
		return "{\"timestamp\":" + timestamp + ",\"measurementIndex\":1,\"measurementID\":\"" + measurementID
				+ "\",\"deviceID\":\"junit\",\"value\":" + value + "}";
	}

	@Test
	void newPredictionsReplaceTheStoredOnesFromTheirEarliestTime() throws Exception {
		PredictedDataSubscriber subscriber = new PredictedDataSubscriber();
		subscriber.messageArrived(TOPIC, new MqttMessage(("[" + cdm(T0, "temp", 1) + "," + cdm(T0 + HOUR, "temp", 2) + ","
				+ cdm(T0 + 2 * HOUR, "temp", 3) + "," + cdm(T0 + 3 * HOUR, "temp", 4) + "," + cdm(T0, "hum", 50) + ","
				+ cdm(T0 + HOUR, "hum", 60) + "]").getBytes()));
		// This second batch for temp starts at T0 + HOUR, so the stored temp points from that time
		// on are replaced: T0 keeps 1, the next two hours become 20 and 30, and T0 + 3 hours
		// (value 4) is gone; hum is untouched.
		subscriber.messageArrived(TOPIC, new MqttMessage(("[" + cdm(T0 + 2 * HOUR, "temp", 30) + "," + cdm(T0 + HOUR, "temp", 20) + "]")
				.getBytes()));

		assertEquals(List.of(List.of((double) T0, 1.0), List.of((double) (T0 + HOUR), 20.0), List.of((double) (T0 + 2 * HOUR), 30.0)),
				influx("SELECT value FROM junit_temp"));
		assertEquals(List.of(List.of((double) T0, 50.0), List.of((double) (T0 + HOUR), 60.0)), influx("SELECT value FROM junit_hum"));
	}

	@Test
	void messageThatIsNotCdmStoresNothing() throws Exception {
		int measurements = influx("SHOW MEASUREMENTS").size();
		new PredictedDataSubscriber().messageArrived(TOPIC, new MqttMessage("temp=1".getBytes()));
		assertEquals(measurements, influx("SHOW MEASUREMENTS").size());
	}
}
