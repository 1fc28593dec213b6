/*
 * Tests SubscriberdbRespond: each measurement of a CDM array received on a topic must become one
 * InfluxDB point tagged with the topic and measurementIndex, and generateLineProtocolMessage must
 * build the matching line protocol text.
 */
package es.obnedor.eefrmwrk.mqtt.subscriberdb.respond;

import static es.obnedor.eefrmwrk.TestServers.influx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.Test;

class SubscriberdbRespondTest {

	@Test
	void storesEachMeasurementWithItsTags() throws Exception {
		influx("DROP SERIES FROM /^junit_/");
		new SubscriberdbRespond().messageArrived("eefrmwrk/respond", new MqttMessage(("["
				+ "{\"timestamp\":1765400000000,\"measurementIndex\":1,\"measurementID\":\"power\",\"deviceID\":\"junit\",\"value\":12.5},"
				+ "{\"timestamp\":1765400000000,\"measurementIndex\":2,\"measurementID\":\"onoff\",\"deviceID\":\"junit\",\"value\":true}]")
				.getBytes()));

		assertEquals(List.of(List.of(1765400000000.0, "eefrmwrk/respond", "1", 12.5)),
				influx("SELECT topic, measurementIndex, value FROM junit_power"));
		// The boolean true reads back as 1.0, so it must be stored as a number, and the
		// measurementIndex tag comes back as the string "2".
		assertEquals(List.of(List.of(1765400000000.0, "eefrmwrk/respond", "2", 1.0)),
				influx("SELECT topic, measurementIndex, value FROM junit_onoff"));
	}

	@Test
	void lineProtocolOfOneMeasurement() {
		SubscriberdbRespond respond = new SubscriberdbRespond();
		// The trailing time is the millisecond timestamp followed by six zeros, that is
		// nanoseconds; in this text the boolean stays true.
		assertEquals("junit_power,topic=eefrmwrk/respond,measurementIndex=1 value=12.5 1765400000000000000",
				respond.generateLineProtocolMessage("junit", "power", 1765400000000L, "eefrmwrk/respond", 1, 12.5));
		assertEquals("junit_onoff,topic=eefrmwrk/respond,measurementIndex=2 value=true 1765400000000000000",
				respond.generateLineProtocolMessage("junit", "onoff", 1765400000000L, "eefrmwrk/respond", 2, true));
	}
}
