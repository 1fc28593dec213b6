package es.obnedor.eefrmwrk.prediction.weather.cdm.mqtt.api;

import es.obnedor.eefrmwrk.commons.WSException;

/**
 * Header for the methods available for the Weather Prediction CDM MQTT WS to ensure the
 * compatibility between the implementation and the clients.
 * 
 */
public interface IPredictionWeatherCdmMqttWS {
	/**
	 * Sends weather data.
	 */
	public boolean sendWeatherData(String topic, int region, String mensaje, Integer qos) throws WSException;

	/**
	 * Parses weather data.
	 */
	public String parseWeatherData(String model, int region, Integer infoQuality) throws WSException;

}
