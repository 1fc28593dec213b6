/*
 * Holds a parsed LoRa message: one variable's name and the list of its timed measures.
 */
package es.obnedor.eefrmwrk.mqtt.subscriberdb.lora;

import java.util.List;

/**
 * LoRa message: {"varName":"...","measures":[{"value":"...","timeStamp":...}]}
 */
public class VariableJSON {

	private String varName;
	private List<Measures> measures;

	public String getVarName() {
		return varName;
	}

	public List<Measures> getMeasures() {
		return measures;
	}
}
