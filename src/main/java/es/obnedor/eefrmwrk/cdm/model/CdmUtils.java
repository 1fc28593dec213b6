/*
 * Converts measurements to and from JSON text with Gson. createJsonMessage builds one JSON object
 * for a single measurement or a JSON array for a list, keyed by the CdmMeasurement key constants.
 * parseCdmMessage reads text back and returns an array even when the text holds a single object.
 */
package es.obnedor.eefrmwrk.cdm.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public class CdmUtils {
	
	/**
	 * Shared by every parse call; its reflective mapping needs the JSON keys to equal the
	 * CdmMeasurement field names.
	 */
	static Gson gson = new Gson();
	
	public static String createJsonMessage (CdmMeasurement cdm) {
		JsonObject jo = new JsonObject();
		jo.addProperty(CdmMeasurement.cdm_attr_timestamp, cdm.getTimestamp());
        // A Boolean becomes JSON true or false; any other value must be a Double or null for the
        // cast, and a null is written as JSON null.
        if (cdm.getValue() instanceof Boolean) {
            jo.addProperty(CdmMeasurement.cdm_attr_value, (Boolean) cdm.getValue());
        } else {
            jo.addProperty(CdmMeasurement.cdm_attr_value, (Double) cdm.getValue());
        }
		jo.addProperty(CdmMeasurement.cdm_attr_measurementIndex, cdm.getMeasurementIndex());
		jo.addProperty(CdmMeasurement.cdm_attr_deviceID, cdm.getDeviceID());
		jo.addProperty(CdmMeasurement.cdm_attr_measurementID, cdm.getMeasurementID());
		return jo.toString();
	}
	
	public static String createJsonMessage (List<CdmMeasurement> cdmL) {
		JsonArray jArr = new JsonArray();
		// An empty list yields "[]"; each element is built the same way as in the single-object
		// form, with keys in a different order.
		for (CdmMeasurement cdm : cdmL) {
			JsonObject tempObj = new JsonObject();
			tempObj.addProperty(CdmMeasurement.cdm_attr_timestamp, cdm.getTimestamp());
			tempObj.addProperty(CdmMeasurement.cdm_attr_measurementIndex, cdm.getMeasurementIndex());
			tempObj.addProperty(CdmMeasurement.cdm_attr_measurementID, cdm.getMeasurementID());
			tempObj.addProperty(CdmMeasurement.cdm_attr_deviceID, cdm.getDeviceID());
            if (cdm.getValue() instanceof Boolean) {
                tempObj.addProperty(CdmMeasurement.cdm_attr_value, (Boolean) cdm.getValue());
            } else {
                tempObj.addProperty(CdmMeasurement.cdm_attr_value, (Double) cdm.getValue());
            }
			jArr.add(tempObj);
		}
		return jArr.toString();
	}
	
	public static CdmMeasurement[] parseCdmMessage (String mensaje) {
		CdmMeasurement singlePayload = null;
		CdmMeasurement[] listPayload = null;
		// A message with brackets is treated as an array of measurements, otherwise as a single one
		if (mensaje.contains("[") && mensaje.contains("]")) {
			listPayload = gson.fromJson(mensaje, CdmMeasurement[].class);
		}else {
			singlePayload = gson.fromJson(mensaje, CdmMeasurement.class);
		}
		// Only the single-object branch leaves this null, so wrap its result. For example,
		// {"timestamp":5,"value":2.5} gives a one-element array whose value is the Double 2.5.
		if (listPayload == null) {
			listPayload = new CdmMeasurement[1];
			listPayload[0] = singlePayload;
		}
		return listPayload;
	}

}
