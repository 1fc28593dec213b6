package es.obnedor.eefrmwrk.prediction.weather.cdm.mqtt;

import es.obnedor.eefrmwrk.cdm.model.CdmMeasurement;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Turns a weather XML document fetched over HTTP into CdmMeasurement objects. Results go to a
 * static list that each getData call replaces, so concurrent calls share and overwrite it.
 */
public class XMLParser {
    private static ArrayList<CdmMeasurement> myMeasurements; 
	private static String TEMP_TAG = "temp";
	private static String TEMPMIN_TAG = "tempmin";
	private static String TEMPMAX_TAG = "tempmax";
	private static String WIND_TAG = "wind";
	private static String HUMI_TAG = "humidity";
	private static String RAIN_TAG = "rain";
	private static String VALUE_TAG = "value";
	private static String DESC_TAG = "symbol";
	private static String XML_TAG_DAY = "day";
	private static String XML_TAG_HOUR = "hour";


	private static String CDM_MEASUREMENTID_TEMP =  "temperature";
	private static String CDM_MEASUREMENTID_HUMI = "humidity";
	private static String CDM_MEASUREMENTID_WIND = "wind";
	private static String CDM_MEASUREMENTID_RAIN = "rain";
	private static String CDM_MEASUREMENTID_DAYTYPE = "daytype";


	/**
	 * Parses the day value attribute followed directly by the hour value, e.g. a yyyyMMdd day then
	 * "14:00", in the default time zone. Text after the minutes is ignored, so "00:00:00" also
	 * parses. SimpleDateFormat is not thread-safe, and this instance is shared.
	 */
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH:mm");

	private static Log log = LogFactory.getLog(XMLParser.class);


	/**
	 * Reads at most numDays day elements of the document at WEATHER_URL. With specific it adds
	 * hourly measurements, otherwise one set per day; site becomes the device ID. Parser and IO
	 * failures are logged and leave the list empty or partly filled.
	 */
	public static ArrayList<CdmMeasurement>getData(String WEATHER_URL, boolean specific, String site, int numDays){
		log.debug("getData START");

		myMeasurements = new ArrayList<CdmMeasurement>();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		if(dbf != null)
			log.debug("getData dbf is not null");
		else
			log.error("getData dbf is NULL");

		try {

			URL obj = new URL(WEATHER_URL);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			// optional default is GET
			con.setRequestMethod("GET");
			//add request header
			con.setRequestProperty("User-Agent", "Mozilla/5.0");

			// do not resolve external entities from the remote document
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// using the DOM API
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(con.getInputStream());

			if(dom != null){
				log.debug("getData dom instance is  not null");
				parseDocument(dom, specific, site, numDays);
			}
			else
				log.error("getData dom instance is  NULL");
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
			log.error(pce);
		} catch (SAXException se) {
			se.printStackTrace();
			log.error(se);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			log.error(ioe);
		}

		log.debug("getData myMeasurements size "+myMeasurements.size());
		log.debug("getData END ");
		return myMeasurements;
	}   

	/**
	 * Parse the response document and get the elements - Weather day data
	 * @param dom
	 * @throws IOException 
	 */
	private static void parseDocument(Document dom, boolean specific, String site, int numDays) throws IOException{
		int NUMBER_OF_DAYS_NODES = 0;
		log.debug("parseDocument START");
		Element docEle = dom.getDocumentElement();

		// get a nodelist of  elements
		NodeList nl_days = docEle.getElementsByTagName(XML_TAG_DAY);

		if(nl_days != null) {
			NUMBER_OF_DAYS_NODES = nl_days.getLength();
			log.debug("parseDocument dom NUMBER_OF_DAYS_NODES "+ NUMBER_OF_DAYS_NODES);

			if(NUMBER_OF_DAYS_NODES > 0){
				// Reads the first min(numDays, day count) days; numDays of 0 or less reads none.
				for(int i = 0 ; i < numDays && i < NUMBER_OF_DAYS_NODES ; i++){
					log.debug("parseDocument day "+i);
					if(specific)
						getWeatherMeasurements(nl_days, i, site);
					else
						getGeneralData(nl_days, i, site);
				}
			}
		}else{
			log.error("parseDocument dom nl_days is NULL ");
		}
		log.debug("parseDocument END");    	
	}

	/**
	 * Get the weather measurements. 
	 * 		- Temperature, humidity, wind, rain
	 * @param nl_days
	 * @param index
	 * @param site 
	 */
	private static void getWeatherMeasurements(NodeList nl_days, int index, String site){
		// For each hour, adds temperature, humidity, rain, wind and daytype with index 1, in that
		// order. A missing or non-numeric value stops that hour at that point, and earlier values
		// of the same hour stay in the list.
		int NUMBER_OF_HOURS_NODES = 0;
		
		String  hour_value = "00:00:00";
		String  temp_value = "Sin temperatura";
		String  humi_value = "Sin humedad";
		String  rain_value = "Sin lluvia";
		String  wind_value = "Sin viento";
		String  desc_value = "Sin descripci\u00f3n";
		String  date_value = "Fecha no valida";

		log.debug("getTemperatureMeasurements START");

		Element day_element = (Element) nl_days.item(index);
		date_value = getValue(day_element);

		// get a nodelist of  elements
		NodeList nl_hours = day_element.getElementsByTagName(XML_TAG_HOUR);

		if(nl_hours != null) {
			NUMBER_OF_HOURS_NODES = nl_hours.getLength();
			log.debug("getTemperatureMeasurements NUMBER_OF_HOURS_NODES "+ NUMBER_OF_HOURS_NODES);

			if(NUMBER_OF_HOURS_NODES > 0){
				for(int i = 0 ; i < NUMBER_OF_HOURS_NODES ; i++){
					hour_value = getHourValue(nl_hours, i);
					temp_value = getTempValue(nl_hours, i);
					humi_value = getHumidityValue(nl_hours, i);
					rain_value = getRainValue(nl_hours, i);
					wind_value = getWindValue(nl_hours, i);
					desc_value = getDescValue(nl_hours, i);
					
					try {
						long timestamp = sdf.parse(date_value+hour_value).getTime();
						CdmMeasurement cdmM = new CdmMeasurement(timestamp, 1, CDM_MEASUREMENTID_TEMP, site, Double.parseDouble(temp_value));
						myMeasurements.add(cdmM);
						cdmM = new CdmMeasurement(timestamp, 1, CDM_MEASUREMENTID_HUMI, site, Double.parseDouble(humi_value));
						myMeasurements.add(cdmM);
						cdmM = new CdmMeasurement(timestamp, 1, CDM_MEASUREMENTID_RAIN, site, Double.parseDouble(rain_value));
						myMeasurements.add(cdmM);
						cdmM = new CdmMeasurement(timestamp, 1, CDM_MEASUREMENTID_WIND, site, Double.parseDouble(wind_value));
						myMeasurements.add(cdmM);
						// The symbol value must be numeric to be kept as daytype.
						cdmM = new CdmMeasurement(timestamp, 1, CDM_MEASUREMENTID_DAYTYPE, site, Double.parseDouble(desc_value));
						myMeasurements.add(cdmM);
					} catch (ParseException | NumberFormatException e) {
						log.error("COULD NOT PARSE DATE OR VALUE: "+e.getMessage());
					}
				}
			}
		}else{
			log.error("getTemperatureMeasurements nl_hours is NULL ");
		}
		log.debug("getTemperatureMeasurements END");
	}

	/**
	 * Get the general data. 
	 * 		- Details at top of the day
	 * @param nl_days
	 * @param index
	 * @param site 
	 */
	private static void getGeneralData(NodeList nl_days, int index, String site){
		
		log.debug("getTemperatureMeasurements START");

		Element day_element = (Element) nl_days.item(index);
		String  date_value = getValue(day_element);
		
		String  humi_value = getHumidityValue(nl_days, index);
		String  rain_value = getRainValue(nl_days, index);
		String  wind_value = getWindValue(nl_days, index);
		String  desc_value = getDescValue(nl_days, index);
		String  temp_min_value = getTempMinValue(nl_days, index);
		String  temp_max_value = getTempMaxValue(nl_days, index);
		String  hour_value = "00:00";
		
		try {
			long timestamp = sdf.parse(date_value+hour_value).getTime();
			// Values are added in order, so one that fails to parse leaves the earlier ones of
			// that day in the list.
			CdmMeasurement cdmM = new CdmMeasurement(timestamp, 1, CDM_MEASUREMENTID_TEMP, site, Double.parseDouble(temp_min_value));
			myMeasurements.add(cdmM);
			cdmM = new CdmMeasurement(timestamp, 2, CDM_MEASUREMENTID_TEMP, site, Double.parseDouble(temp_max_value));
			myMeasurements.add(cdmM);
			cdmM = new CdmMeasurement(timestamp, 1, CDM_MEASUREMENTID_HUMI, site, Double.parseDouble(humi_value));
			myMeasurements.add(cdmM);
			cdmM = new CdmMeasurement(timestamp, 1, CDM_MEASUREMENTID_RAIN, site, Double.parseDouble(rain_value));
			myMeasurements.add(cdmM);
			cdmM = new CdmMeasurement(timestamp, 1, CDM_MEASUREMENTID_WIND, site, Double.parseDouble(wind_value));
			myMeasurements.add(cdmM);
			cdmM = new CdmMeasurement(timestamp, 1, CDM_MEASUREMENTID_DAYTYPE, site, Double.parseDouble(desc_value));
			myMeasurements.add(cdmM);
		} catch (ParseException | NumberFormatException e) {
			log.error("COULD NOT PARSE DATE OR VALUE: "+e.getMessage());
		}
		log.debug("getTemperatureMeasurements END");
	}

	/**
	 * Obtains the Description Value
	 * @param nl_hours
	 * @param index
	 * @return desc_value
	 */
	private static String getDescValue(NodeList nl_hours, int index){
		return getTextValue (nl_hours, index, DESC_TAG, VALUE_TAG);
	}

	/**
	 * From the given hour node retrieve the temperature value. 
	 * @param nl_hours the node that contains the data about hour.
	 * @return temp_value
	 */
	private static String getTempValue(NodeList nl_hours, int index){
		return getTextValue (nl_hours, index, TEMP_TAG, VALUE_TAG);
	}
	
	/**
	 * From the given day node retrieve the minimum temperature value. 
	 * @param nl_hours the node that contains the data about hour.
	 * @return temp_value
	 */
	private static String getTempMinValue(NodeList nl_hours, int index){
		return getTextValue (nl_hours, index, TEMPMIN_TAG, VALUE_TAG);
	}
	
	/**
	 * From the given day node retrieve the maximum temperature value. 
	 * @param nl_hours the node that contains the data about hour.
	 * @return temp_value
	 */
	private static String getTempMaxValue(NodeList nl_hours, int index){
		return getTextValue (nl_hours, index, TEMPMAX_TAG, VALUE_TAG);
	}


	/**
	 * From the given hour node retrieve the wind value. 
	 * @param nl_hours the node that contains the data about hour.
	 * @return wind_value 
	 */
	private static String getWindValue(NodeList nl_hours, int index) {
		return getTextValue (nl_hours, index, WIND_TAG, VALUE_TAG);
	}

	/**
	 * From the given hour node retrieve the humidity value. 
	 * @param nl_hours the node that contains the data about hour.
	 * @return humi_value
	 */
	private static String getHumidityValue(NodeList nl_hours, int index) {
		return getTextValue (nl_hours, index, HUMI_TAG, VALUE_TAG);
	}

	/**
	 * From the given hour node retrieve the rain value. 
	 * @param nl_hours the node that contains the data about hour.
	 * @return rain_value
	 */
	private static String getRainValue(NodeList nl_hours, int index) {
		return getTextValue (nl_hours, index, RAIN_TAG, VALUE_TAG);
	}

	/**
	 * Obtain an attribute value of the first child element with the given tag name
	 * inside an item of a nodeList
	 * @param nl_hours
	 * @param index
	 * @param Tag the name of the child element
	 * @param ValueTag the name of the attribute
	 * @return value, empty if there is no such child element
	 * 
	 */
	private static String getTextValue(NodeList nl_hours, int index, String Tag, String ValueTag){
		String value = "";
		int NUMBER_OF_NODES = 0;
		
		Element el = (Element) nl_hours.item(index);

		NodeList nl = el.getElementsByTagName(Tag);

		if(nl != null)
			NUMBER_OF_NODES = nl.getLength();

		if(NUMBER_OF_NODES > 0){
			Element ele = (Element) nl.item(0);
			value = ele.getAttribute(ValueTag);
		}

		return value;
	}

	/**
	 * From the given hour node retrieve the hour value. 
	 * @param nl_hours the node that contains the data about hour.
	 * @return hour_value 
	 */
	private static String getHourValue(NodeList nl_hours, int index) {
		Element hour_element = (Element) nl_hours.item(index);

		return getValue(hour_element);
	}

	/**
	 * Obtain the value attribute of a given element
	 * @param element
	 * @return the value attribute
	 */
	private static String getValue (Element element){
		// Returns "" when the element has no value attribute.
		return element.getAttribute(VALUE_TAG);
	}
}
