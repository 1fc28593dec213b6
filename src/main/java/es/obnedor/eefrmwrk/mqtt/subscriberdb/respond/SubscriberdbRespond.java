/*
 * Receives MQTT messages, splits each payload into CDM measurements and inserts every measurement
 * into InfluxDB through InfluxdbInteractions, tagged with the arriving topic. Boolean values are
 * stored as 1.0 or 0.0, and other values are cast to Double. The two generateLineProtocolMessage
 * overloads build InfluxDB line-protocol strings from the same fields, but messageArrived does not
 * call them.
 */
package es.obnedor.eefrmwrk.mqtt.subscriberdb.respond;

import eefrmwrk.mqtt.influxdb.publisher.InfluxdbPublisher;

import es.obnedor.eefrmwrk.cdm.model.CdmMeasurement;
import es.obnedor.eefrmwrk.cdm.model.CdmUtils;

import influxdb.interactions.InfluxdbInteractions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class SubscriberdbRespond implements IMqttMessageListener {

	private static final Log log = LogFactory.getLog(SubscriberdbRespond.class);
	private InfluxdbInteractions influxdbInteractions = null;
	private InfluxdbPublisher influxdbPublisher = null;
	
	public SubscriberdbRespond() {
		// Any exception during creation is logged rather than rethrown, so the constructor itself
		// never fails.
		try {
			//COMO CONECTAR Y DCONECTAR DE FORMA EFICIENTE?????????
			influxdbInteractions = new InfluxdbInteractions();
			influxdbPublisher = new InfluxdbPublisher();
		} catch (Exception e) {
			log.error("An error has ocurred when creating the constructor",e);
		}
	}
	
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		String mensaje  = message.toString();
		log.info("(topic:"+topic+") - Message received: "+mensaje);
		
		//es necesario dividir el message en cada una de las medidas y así consultar las que se tiene
		CdmMeasurement[] measurements = CdmUtils.parseCdmMessage(mensaje);
		log.debug("Found "+measurements.length+" measurements");
		
		Double cdmVal = null;
		for (CdmMeasurement cdmMeasurement : measurements) {
			log.debug("-"+cdmMeasurement.getMeasurementID());
			if (cdmMeasurement.getValue() instanceof Boolean) {
				if ((Boolean)cdmMeasurement.getValue()) {
					cdmVal = 1.0;
				}
				else {
					cdmVal = 0.0;
				}
			}
			else {
				// A non-Boolean value must be a Double: any other type throws ClassCastException
				// here, which propagates out of messageArrived.
				cdmVal = (Double)cdmMeasurement.getValue();
			}
			// Each measurement is inserted on its own, in payload order.
			influxdbInteractions.influxDBInsert(cdmMeasurement.getDeviceID(), cdmMeasurement.getMeasurementID(), cdmMeasurement.getTimestamp(), 
					topic,cdmMeasurement.getMeasurementIndex(),cdmVal);
		}
	}
	
	public String generateLineProtocolMessage(String deviceId, String measurementId, long timestamp, String topic, int measurementIndex, double value) {
		String lineProtocolMessage  = "";
		lineProtocolMessage += deviceId+"_"+measurementId + ",";
		lineProtocolMessage += "topic=" + topic + ",measurementIndex=" + measurementIndex + " ";
		lineProtocolMessage += "value=" + value + " ";
		// Appending six zeros multiplies the timestamp by one million, as from milliseconds to
		// nanoseconds; for example "d1", "t", 1000, "a", 2, 3.5 gives
		// "d1_t,topic=a,measurementIndex=2 value=3.5 1000000000".
		lineProtocolMessage += timestamp + "000000";
		return lineProtocolMessage;
	}
	
	/**
	 * Matches the double overload except that the value is written as true or false.
	 */
	public String generateLineProtocolMessage(String deviceId, String measurementId, long timestamp, String topic, int measurementIndex, boolean value) {
		String lineProtocolMessage  = "";
		lineProtocolMessage += deviceId+"_"+measurementId + ",";
		lineProtocolMessage += "topic=" + topic + ",measurementIndex=" + measurementIndex + " ";
		lineProtocolMessage += "value=" + value + " ";
		lineProtocolMessage += timestamp + "000000";
		return lineProtocolMessage;
	}
}
