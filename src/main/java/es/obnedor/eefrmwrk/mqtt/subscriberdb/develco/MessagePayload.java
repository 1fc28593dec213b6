package es.obnedor.eefrmwrk.mqtt.subscriberdb.develco;

/**
 * Develco reading of a number, e.g. {"key":"power","value":12.5}
 */
public class MessagePayload {

	private String key;
	private double value;

	public String getKey() {
		return key;
	}

	public double getValue() {
		return value;
	}
}
