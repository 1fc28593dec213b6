package es.obnedor.eefrmwrk.mqtt.predicted.cdm;

import es.obnedor.eefrmwrk.cdm.model.CdmMeasurement;
import es.obnedor.eefrmwrk.cdm.model.CdmUtils;

import influxdb.interactions.InfluxdbInteractions;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * This class reacts to predicted values received over MQTT and inserts them in influxdb deleting the predictions previously written
 */
public class PredictedDataSubscriber implements IMqttMessageListener {

	/** Logger */
	private static final Log log = LogFactory.getLog(PredictedDataSubscriber.class);

	/**Influxdb interactor*/
	InfluxdbInteractions influx;


	/**
	 * This method is executed every time a message arrives on a subscribed topic
	 * 
	 * @param topic
	 * 			Topic of the message received from the broker
	 * @param message
	 * 			Mqtt message containing the predictions
	 */
	@Override
	public void messageArrived(final String topic, final MqttMessage message) throws Exception {
		try {
			log.debug("INCOMING {"+topic+"}:"+message.toString());
			CdmMeasurement[] measures=CdmUtils.parseCdmMessage(message.toString());
			log.debug(measures.length+" measurements");
			Collection<CdmMeasurement> minMap=getMinDates(measures);
			delete_Insert(minMap, measures, topic);
			log.info("Message for topic["+topic+"] handled");
		} catch (Exception e) {
			// Parsing and influxdb failures all end here and are only logged; an exception leaving
			// messageArrived would make the Paho client drop the connection.
			log.error("Could not parse message: "+e.getMessage());
		}
	}


	/**
	 * This method obtains the minimum dates (first forecast set in the Cdm instances) for every measurement received
	 * @param measures
	 * 			Contains the prediction Cdm instances for all the received measurements
	 * @return
	 * 			A collection with, for every measurement, the {@link CdmMeasurement} having the earliest timestamp
	 */
	Collection<CdmMeasurement> getMinDates(final CdmMeasurement[] measures){
		// Keyed by measurement ID alone; an empty array yields an empty collection and nothing is
		// deleted.
		HashMap<String,CdmMeasurement> minMap=new HashMap<>();
		for(CdmMeasurement cdm:measures){
			//Add cdm instance if it is not in the map
			if(!minMap.containsKey(cdm.getMeasurementID())){
				minMap.put(cdm.getMeasurementID(), cdm);
			}
			//If the date in the current instance is older than the one in the map. Override it
			if(minMap.get(cdm.getMeasurementID()).getTimestamp()>cdm.getTimestamp()){
				minMap.put(cdm.getMeasurementID(), cdm);
			}
		}
		return minMap.values();
	}


	/**
	 * This method inserts the predictions in influxdb after having deleted the predictions previously written
	 * @param minDateMap
	 * 			Collection of the Cdm instances with the first date with prediction for every measurement. Previous data
	 * 			is deleted starting just before these dates
	 * @param measures
	 * 			Cdm instances for every measurement
	 * @param topic
	 * 			Topic of the message
	 * @throws Exception
	 * 			Generic exception thrown when having problems with influxdb
	 */
	void delete_Insert(Collection<CdmMeasurement> minDateMap, CdmMeasurement[] measures, String topic) throws Exception {

		//Initialisation of client
		if(influx==null){
			// Created on the first message and reused afterwards.
			influx=new InfluxdbInteractions();}

		//RemovePreviousData
		for(CdmMeasurement cdm:minDateMap){
			// Deleting from one millisecond before the earliest new timestamp makes that first
			// prediction point part of the removed range, so old values there are replaced rather
			// than duplicated.
			influx.influxDBDelete(cdm.getDeviceID(), cdm.getMeasurementID(), cdm.getTimestamp()-1L, null);
		}
		//Insert new data into influxdb database
		for(CdmMeasurement cdm:measures){
			Double cdmValue;
			// Booleans are stored as 1.0 or 0.0.
			if(cdm.getValue() instanceof Boolean){
				cdmValue=0D;
				if((Boolean) cdm.getValue()){cdmValue=1D;}
			}else {
				// Values other than Boolean must be Double, or this cast throws after the deletes
				// have already run.
				cdmValue=(Double) cdm.getValue();
			}
			influx.influxDBInsert(cdm.getDeviceID(),cdm.getMeasurementID(), cdm.getTimestamp(),topic, cdm.getMeasurementIndex(), cdmValue);
		}
	}
}
