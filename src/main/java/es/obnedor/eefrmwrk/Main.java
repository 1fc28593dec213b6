/*
 * Loads three properties files into one shared settings table, then schedules the market and
 * weather timer tasks, each with its own publisher, topic and period. It then connects four MQTT
 * clients to the same broker and subscribes each to its configured topic at QoS 1. The predicted
 * and respond handlers are passed to subscribe, while the develco and lora objects are first built
 * on threads of their own and then set as client callbacks. The settings and brokerUrl must be
 * loaded before any connect call.
 */
package es.obnedor.eefrmwrk;

import es.obnedor.eefrmwrk.config.ConfigFile;
import es.obnedor.eefrmwrk.energy.market.parser.MarketParser;
import es.obnedor.eefrmwrk.energy.market.parser.MarketParserTimerTask;
import es.obnedor.eefrmwrk.mqtt.predicted.cdm.PredictedDataSubscriber;
import es.obnedor.eefrmwrk.mqtt.publisher.GenericMqttPublisher;
import es.obnedor.eefrmwrk.mqtt.subscriberdb.develco.SubscriberdbDevelco;
import es.obnedor.eefrmwrk.mqtt.subscriberdb.lora.SubscriberdbLora;
import es.obnedor.eefrmwrk.mqtt.subscriberdb.respond.SubscriberdbRespond;
import es.obnedor.eefrmwrk.prediction.weather.cdm.mqtt.WeatherParser;
import es.obnedor.eefrmwrk.prediction.weather.cdm.mqtt.WeatherParserTimerTask;

import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Starts every service: the market and weather timer tasks and the MQTT subscribers
 */
public class Main {

	private static Log log = LogFactory.getLog(Main.class);
	/**
	 * QoS 1 delivers at least once, so a subscriber can receive the same message twice.
	 */
	private static final int QOS = 1;

	private static String brokerUrl;

	public static void main(String[] args) throws Exception {
		// Each file adds its keys to the same table, so a key repeated in a later file replaces
		// the earlier value.
		new ConfigFile("MqttSubscriberdb.properties");
		new ConfigFile("market.config.properties");
		new ConfigFile("weather.prediction.config.properties");
		brokerUrl = ConfigFile.getStringParam("mqtt.broker.url");

		// Both tasks share this one background thread, so a long market run delays the weather
		// run; the timer thread is not a daemon and keeps the program alive after main returns.
		Timer timer = new Timer("eefrmwrk-timer");
		// A delay of 0 runs the first parse at once; a missing period key gives null, which
		// Long.parseLong rejects with NumberFormatException.
		timer.schedule(new MarketParserTimerTask(new MarketParser(),
				new GenericMqttPublisher(brokerUrl, ConfigFile.getStringParam("market.mqtt.clientid")),
				ConfigFile.getStringParam("market.mqtt.topic")),
				0, Long.parseLong(ConfigFile.getStringParam("market.period.ms")));
		timer.schedule(new WeatherParserTimerTask(new WeatherParser(),
				new GenericMqttPublisher(brokerUrl, ConfigFile.getStringParam("weather.mqtt.clientid")),
				ConfigFile.getStringParam("weather.mqtt.topic"),
				Integer.parseInt(ConfigFile.getStringParam("weather.days"))),
				0, Long.parseLong(ConfigFile.getStringParam("weather.period.ms")));

		connect("predicted", null).subscribe(ConfigFile.getStringParam("predicted.mqtt.topic"), QOS, new PredictedDataSubscriber());
		connect("respond", null).subscribe(ConfigFile.getStringParam("respond.mqtt.topic"), QOS, new SubscriberdbRespond());
		// the SQL subscribers keep the Hibernate session of the thread that creates them: a thread each
		connect("develco", createOnOwnThread(SubscriberdbDevelco::new)).subscribe(ConfigFile.getStringParam("develco.mqtt.topic"), QOS);
		connect("lora", createOnOwnThread(SubscriberdbLora::new)).subscribe(ConfigFile.getStringParam("lora.mqtt.topic"), QOS);
		log.info("All services started");
	}

	/**
	 * Runs the constructor on a new thread and blocks main until it ends; get rethrows a
	 * constructor failure wrapped in ExecutionException, so that service is never connected.
	 */
	private static <T> T createOnOwnThread(Callable<T> constructor) throws Exception {
		FutureTask<T> task = new FutureTask<>(constructor);
		new Thread(task).start();
		return task.get();
	}

	/**
	 * Connects an MQTT client with the client id of the service
	 * @param service prefix of the service's settings
	 * @param callback callback of the client, or null
	 */
	private static MqttClient connect(String service, MqttCallback callback) throws MqttException {
		// The client id key is built from the service prefix, e.g. "lora" reads
		// lora.mqtt.clientid; MemoryPersistence keeps unacknowledged QoS 1 messages only in
		// memory.
		MqttClient client = new MqttClient(brokerUrl, ConfigFile.getStringParam(service + ".mqtt.clientid"), new MemoryPersistence());
		// Null is passed for predicted and respond, whose handlers are given to subscribe instead.
		if (callback != null) {
			client.setCallback(callback);
		}
		client.connect();
		log.info("Service " + service + " connected to broker " + brokerUrl + ", subscribing to " + ConfigFile.getStringParam(service + ".mqtt.topic"));
		return client;
	}
}
