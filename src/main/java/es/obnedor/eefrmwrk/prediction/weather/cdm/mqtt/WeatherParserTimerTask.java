/*
 * Runs on each timer tick. It connects the MQTT publisher and gets per-hour predictions for each
 * configured site from the shared WeatherParser. Each site's non-empty list goes out as one JSON
 * message on cdmTopic, and then the publisher disconnects.
 */
package es.obnedor.eefrmwrk.prediction.weather.cdm.mqtt;

import es.obnedor.eefrmwrk.cdm.model.CdmMeasurement;
import es.obnedor.eefrmwrk.cdm.model.CdmUtils;
import es.obnedor.eefrmwrk.mqtt.publisher.GenericMqttPublisher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WeatherParserTimerTask extends TimerTask {

	private static Log log = LogFactory.getLog(WeatherParserTimerTask.class);
	private WeatherParser weatherParser;
	private GenericMqttPublisher publisher;
	private String cdmTopic;
	private Integer numDays;
	
	public WeatherParserTimerTask(WeatherParser weatherParser, GenericMqttPublisher publisher, String cdmTopic, int numDays) {
		this.weatherParser = weatherParser;
		this.publisher = publisher;
		this.numDays = numDays;
		this.cdmTopic = cdmTopic;
	}

	@Override
	public void run() {
		log.debug("run START at "+Calendar.getInstance().getTimeInMillis());
		try {
			// If connecting fails, the whole tick is skipped and the outer catch logs it.
			publisher.connect();

			for(String site : weatherParser.getSites()){
				//Parsing info
				ArrayList<CdmMeasurement> list = null;
				// Caught per site, so an unknown site does not stop the remaining ones.
				try {
					list = weatherParser.parseWeatherData(site, this.numDays, true);
				} catch (Exception e) {
					log.error("Could not parse data: "+e.getMessage());
				}

				//Publish info
				if(list!=null && !list.isEmpty()){
					try{
						// One message carries all of a site's measurements.
						publisher.publish(cdmTopic, CdmUtils.createJsonMessage(list));						
					}catch (Exception e) {
						log.error("Could not send parsed data: "+e.getMessage());
					}
				}
			}

			// Not reached when an exception escapes to the outer catch.
			publisher.disconnect();


		} catch (Exception e1) {
			log.error("RUN_EXCEPTION: " +e1.getMessage());
		}
	}
}
