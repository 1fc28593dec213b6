package es.obnedor.eefrmwrk.energy.market.parser;

import es.obnedor.eefrmwrk.cdm.model.CdmMeasurement;
import es.obnedor.eefrmwrk.cdm.model.CdmUtils;
import es.obnedor.eefrmwrk.mqtt.publisher.GenericMqttPublisher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MarketParserTimerTask extends TimerTask {

	private MarketParser marketParser;
	private static Log log = LogFactory.getLog(MarketParserTimerTask.class);
	private GenericMqttPublisher publisher;
	private String cdmTopic;

	/**
	 * Class constructor
	 * @param marketParser MarketParser object
	 * @param mqtt MQTT publisher
	 * @param cdmTopic topic where the information must be forwarded
	 */
	public MarketParserTimerTask(MarketParser marketParser, GenericMqttPublisher mqtt,
			String cdmTopic) {
		this.marketParser = marketParser;
		this.cdmTopic = cdmTopic;
		this.publisher = mqtt;
	}

	/**
	 * Periodic method for reading current market data and forwarding the information
	 */
	@Override
	public void run() {
		
		log.debug("run START at " + Calendar.getInstance().getTimeInMillis());
		
		// Get the current date
		String date = marketParser.getCurrentDate();
		
		// Parse market data
		ArrayList<CdmMeasurement> list = null;
		// Every exception is caught here and below so that run() never throws. An uncaught
		// exception would kill the Timer thread and cancel all later runs.
		try {
			list = marketParser.parseMarketData(date);
		} catch (Exception e) {
			log.error("Could not parse data: " + e.getMessage());
		}

		// Send list via CDM
		if (list == null || list.isEmpty()) {
			// nothing to send
		} else {
			try {
				// The connection is opened per run and only when there is data. The whole list
				// goes out as one message.
				publisher.connect();
				publisher.publish(cdmTopic, CdmUtils.createJsonMessage(list));
				publisher.disconnect();
			} catch (Exception e) {
				log.error("Could not send parsed data: " + e.getMessage());
			}
		}
		
	}

}
