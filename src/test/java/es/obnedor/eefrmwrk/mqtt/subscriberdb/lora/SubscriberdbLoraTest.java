package es.obnedor.eefrmwrk.mqtt.subscriberdb.lora;

import static es.obnedor.eefrmwrk.TestServers.junitValues;
import static es.obnedor.eefrmwrk.TestServers.registerJunitVariables;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.Test;

class SubscriberdbLoraTest {

	@Test
	void eachMeasureWithAValueIsStored() throws Exception {
		SubscriberdbLora lora = new SubscriberdbLora();
		registerJunitVariables("junit_lora_temp", "double");
		// The last measure has no timeStamp and gets the current time, so the call is bracketed by
		// before and after.
		long before = System.currentTimeMillis();
		// The measure with an empty value is skipped, which leaves three rows.
		lora.messageArrived("eefrmwrk/lora", new MqttMessage(("{\"varName\":\"junit_lora_temp\",\"measures\":["
				+ "{\"value\":\"21.5\",\"timeStamp\":1765400000000},{\"value\":\"21.75\",\"timeStamp\":1765400060000},"
				+ "{\"value\":\"\",\"timeStamp\":1765400120000},{\"value\":\"22.0\"}]}").getBytes()));
		long after = System.currentTimeMillis();

		List<Object[]> rows = junitValues();
		assertEquals(3, rows.size());
		assertArrayEquals(new Object[] { "junit_lora_temp", "21.5", 1765400000000L }, rows.get(0));
		assertArrayEquals(new Object[] { "junit_lora_temp", "21.75", 1765400060000L }, rows.get(1));
		assertEquals("22.0", rows.get(2)[1]);
		long now = (Long) rows.get(2)[2];
		assertTrue(before <= now && now <= after);
	}

	@Test
	void variableOfUnknownTypeStoresNothing() throws Exception {
		SubscriberdbLora lora = new SubscriberdbLora();
		// decimal is not a type the subscriber stores.
		registerJunitVariables("junit_lora_odd", "decimal");
		lora.messageArrived("eefrmwrk/lora", new MqttMessage(
				"{\"varName\":\"junit_lora_odd\",\"measures\":[{\"value\":\"1.5\",\"timeStamp\":1765400000000}]}".getBytes()));
		assertEquals(0, junitValues().size());
	}

	@Test
	void valueThatDoesNotFitItsTypeLeavesTheNextMessageStored() throws Exception {
		SubscriberdbLora lora = new SubscriberdbLora();
		registerJunitVariables("junit_lora_count", "integer");
		// 1.5 does not fit an integer. The next message must still be stored, and it becomes the
		// only row.
		lora.messageArrived("eefrmwrk/lora", new MqttMessage(
				"{\"varName\":\"junit_lora_count\",\"measures\":[{\"value\":\"1.5\",\"timeStamp\":1765400000000}]}".getBytes()));
		lora.messageArrived("eefrmwrk/lora", new MqttMessage(
				"{\"varName\":\"junit_lora_count\",\"measures\":[{\"value\":\"2\",\"timeStamp\":1765400060000}]}".getBytes()));
		assertArrayEquals(new Object[] { "junit_lora_count", "2", 1765400060000L }, junitValues().get(0));
	}
}
