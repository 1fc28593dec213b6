/*
 * Holds one measurement reading (timestamp, index, measurement and device identifiers, and a value
 * of any type) as a mutable bean. The public key strings equal the field names, so JSON that
 * CdmUtils writes with those keys maps back onto these fields when Gson parses it.
 */
package es.obnedor.eefrmwrk.cdm.model;

public class CdmMeasurement {

	public static String cdm_attr_timestamp ="timestamp";
	public static String cdm_attr_value ="value";
	public static String cdm_attr_measurementIndex ="measurementIndex";
	public static String cdm_attr_deviceID ="deviceID";
	public static String cdm_attr_measurementID ="measurementID";


	private long timestamp;
	private int measurementIndex;
	private String measurementID;
	private String deviceID;
	/**
	 * Declared as Object so a reading can carry a Boolean or a number; CdmUtils writes a Boolean
	 * as a JSON boolean and casts anything else to Double.
	 */
	private Object value;

	public CdmMeasurement(long timestamp, int measurementIndex, String measurementID, String deviceID, Object value) {
		super();
		this.timestamp = timestamp;		
		this.measurementIndex = measurementIndex;
		this.measurementID = measurementID;
		this.deviceID = deviceID;
		this.value = value;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getMeasurementIndex() {
		return measurementIndex;
	}

	public void setMeasurementIndex(int measurementIndex) {
		this.measurementIndex = measurementIndex;
	}

	public String getMeasurementID() {
		return measurementID;
	}

	public void setMeasurementID(String measurementID) {
		this.measurementID = measurementID;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Takes a double, so the stored value is autoboxed to Double, which matches the cast CdmUtils
	 * applies to non-Boolean values.
	 */
	public void setValue(double value) {
		this.value = value;
	}

	
	
	
}
