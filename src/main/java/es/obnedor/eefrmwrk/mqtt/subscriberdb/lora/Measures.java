package es.obnedor.eefrmwrk.mqtt.subscriberdb.lora;

/**
 * One measure of a LoRa message: its value and its time in ms (0 when missing)
 */
public class Measures {

	private String value;
	private long timeStamp;

	public String getValue() {
		return value;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
}
