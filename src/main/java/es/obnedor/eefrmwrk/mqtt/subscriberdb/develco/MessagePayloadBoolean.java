package es.obnedor.eefrmwrk.mqtt.subscriberdb.develco;

/**
 * Develco reading of a boolean, e.g. {"key":"onoff","type":"boolean","value":true}
 */
public class MessagePayloadBoolean {

	private String key;
	private boolean value;

	public String getKey() {
		return key;
	}

	/**
	 * @return 1 if the value is true, 0 otherwise
	 */
	public int getIntValue() {
		return value ? 1 : 0;
	}
}
