package es.obnedor.eefrmwrk.mqtt.publisher;

import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Publishes text messages on an MQTT broker
 */
public class GenericMqttPublisher {

	private static Log log = LogFactory.getLog(GenericMqttPublisher.class);
	private static final int QOS = 1;

	private MqttClient client;

	/**
	 * @param brokerUrl URL of the broker, e.g. tcp://localhost:1883
	 * @param clientId MQTT client id
	 * @throws MqttException the URL is not valid
	 */
	public GenericMqttPublisher(String brokerUrl, String clientId) throws MqttException {
		client = new MqttClient(brokerUrl, clientId, new MemoryPersistence());
	}

	public void connect() throws MqttException {
		client.connect();
		log.info("Connected to broker " + client.getServerURI() + " as " + client.getClientId());
	}

	public void publish(String topic, String message) throws MqttException {
		client.publish(topic, message.getBytes(StandardCharsets.UTF_8), QOS, false);
		log.debug("Published on [" + topic + "]: " + message);
	}

	public void disconnect() throws MqttException {
		client.disconnect();
	}
}
