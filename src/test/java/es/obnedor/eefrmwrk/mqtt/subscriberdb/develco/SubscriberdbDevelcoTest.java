/*
 * Tests SubscriberdbDevelco, which stores Develco readings in PostgreSQL as values of variables
 * registered in var_metadata. Each test replaces the junit variables first, calls messageArrived
 * directly and then reads the stored junit rows in the order they were inserted.
 */
package es.obnedor.eefrmwrk.mqtt.subscriberdb.develco;

import static es.obnedor.eefrmwrk.TestServers.junitValues;
import static es.obnedor.eefrmwrk.TestServers.registerJunitVariables;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.Test;

class SubscriberdbDevelcoTest {

	@Test
	void readingsOfRegisteredVariablesAreStored() throws Exception {
		SubscriberdbDevelco develco = new SubscriberdbDevelco();
		// The expected rows show that a reading with key power on this topic is stored under
		// junit_plug1_power, and onoff under junit_plug1_onoff.
		registerJunitVariables("junit_plug1_power", "double", "junit_plug1_onoff", "boolean");
		String topic = "junit/gw1/zigbee/dev/plug1";
		develco.messageArrived(topic, new MqttMessage("{\"key\":\"power\",\"value\":12.5}".getBytes()));
		develco.messageArrived(topic, new MqttMessage("{\"key\":\"onoff\",\"type\":\"boolean\",\"value\":true}".getBytes()));
		develco.messageArrived(topic, new MqttMessage("{\"key\":\"onoff\",\"type\":\"boolean\",\"value\":false}".getBytes()));
		// energy is not registered here, so this reading must store nothing, leaving three rows;
		// the two booleans must be stored as 1 and 0.
		develco.messageArrived(topic, new MqttMessage("{\"key\":\"energy\",\"value\":3.0}".getBytes()));

		List<Object[]> rows = junitValues();
		assertEquals(3, rows.size());
		assertArrayEquals(new Object[] { "junit_plug1_power", "12.5" }, new Object[] { rows.get(0)[0], rows.get(0)[1] });
		assertArrayEquals(new Object[] { "junit_plug1_onoff", "1" }, new Object[] { rows.get(1)[0], rows.get(1)[1] });
		assertArrayEquals(new Object[] { "junit_plug1_onoff", "0" }, new Object[] { rows.get(2)[0], rows.get(2)[1] });
	}

	@Test
	void readingThatDoesNotFitItsTypeLeavesTheNextStored() throws Exception {
		SubscriberdbDevelco develco = new SubscriberdbDevelco();
		registerJunitVariables("junit_plug1_energy", "long", "junit_plug1_power", "double");
		// energy is registered as long, so 3.5 does not fit; the failure must not stop the power
		// reading that follows from being stored.
		develco.messageArrived("junit/gw1/zigbee/dev/plug1", new MqttMessage("{\"key\":\"energy\",\"value\":3.5}".getBytes()));
		develco.messageArrived("junit/gw1/zigbee/dev/plug1", new MqttMessage("{\"key\":\"power\",\"value\":12.5}".getBytes()));

		List<Object[]> rows = junitValues();
		assertEquals(1, rows.size());
		assertEquals("junit_plug1_power", rows.get(0)[0]);
	}
}
