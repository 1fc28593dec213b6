/*
 * Builds a map from each configured site name to its weather-service request URL when the object
 * is constructed. parseWeatherData then hands a site's URL to XMLParser.getData, which fetches the
 * XML and turns it into CdmMeasurement objects. Sites without a location ID are logged and left
 * out, so they are unknown to getSites and parseWeatherData.
 */
package es.obnedor.eefrmwrk.prediction.weather.cdm.mqtt;

import es.obnedor.eefrmwrk.cdm.model.CdmMeasurement;
import es.obnedor.eefrmwrk.config.ConfigFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WeatherParser {
	
	private static Log log = LogFactory.getLog(WeatherParser.class);
	private String configurationFile = "weather.prediction.config.properties";

	HashMap<String, String> urlMap = new HashMap<String, String>(); 


	public WeatherParser() throws IOException{
		//Cargar configuracion
		iniGetConfigurationParameters();
	}

	private void iniGetConfigurationParameters() throws IOException{
		ConfigFile configFile = null;
		try{
			configFile = new ConfigFile(configurationFile);
			String baseUrl = ConfigFile.getStringParam("weather.url.base");
			String affiliateID = ConfigFile.getStringParam("weather.url.affiliateID");

			//Iterar sobre los sitios
			String fullSites = ConfigFile.getStringParam("weather.sites");
			// weather.sites is comma-separated and entries are not trimmed, so "a, b" looks up the
			// key weather.sites. b with its space.
			for(String site : fullSites.split(",")){
				
				String locationID = ConfigFile.getStringParam("weather.sites."+site);
				if(locationID==null || locationID.isEmpty()){
					log.error("Location ID for ["+site+"] is null. Please review configuration file");
				}else{
					// For location ID 123 this appends &localidad=123&affiliate_id=...&v=2&h=1, so
					// baseUrl must already hold a query string.
					String url = baseUrl+"&localidad="+locationID+"&affiliate_id="+affiliateID+"&v=2&h=1";
					log.info("WEATHER_URL["+site+"]: "+url);
					urlMap.put(site, url);
				}
			}
		}catch(IOException e) {
			e.printStackTrace();
			log.error("iniGetConfigurationParameters : Configuration file " + this.configurationFile + " not found.", e);
			// Rethrown so construction fails instead of yielding an object with an empty site map.
			throw e;
		}
	}
	
	public Set<String> getSites(){
		return this.urlMap.keySet();
	}

	public ArrayList<CdmMeasurement> parseWeatherData(String site, int numDays, boolean specific) throws Exception{
		if(!urlMap.containsKey(site)){
			log.error("Predictions for ["+site+"] not available: Unknown site");
			throw new Exception("Predictions for ["+site+"] not available: Unknown site");
		}
		// Network and XML errors are logged inside getData and give a partial or empty list, not
		// an exception.
		return XMLParser.getData(urlMap.get(site), specific, site, numDays);
	}
}
