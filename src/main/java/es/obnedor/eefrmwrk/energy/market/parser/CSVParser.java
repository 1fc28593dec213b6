package es.obnedor.eefrmwrk.energy.market.parser;

import es.obnedor.eefrmwrk.cdm.model.CdmMeasurement;
import es.obnedor.eefrmwrk.config.ConfigFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CSVParser {

	/* PRIVATE ATTRIBUTES FROM CONFIGURATION FILE (with default values) */
	private String configurationFile = "market.config.properties";
	private boolean initialized = false;
	private String baseUrl;
	private String separator;
	private String CSVStartLine;
	private String CSVFinishLine;
	private int measurementIndex = 1;
	private String measurementID;
	private String deviceID;

	private ArrayList<CdmMeasurement> myMeasurements;
	
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");

	private Log log = LogFactory.getLog(CSVParser.class);

	/**
	 * Constructor of class CSVParser. Loads the configuration parameters
	 * @throws Exception 
	 */
	public CSVParser() throws Exception {
		 iniGetConfigurationParameters();
	}

	/**
	 * Gets initialization parameters from the properties file
	 * @throws IOException Configuration file was not found
	 */
	public void iniGetConfigurationParameters() throws IOException{
		
		ConfigFile myConfigurationFile = null;
		try {
			
			/* Property: [market.url.base] */
			myConfigurationFile = new ConfigFile(configurationFile);
			baseUrl = myConfigurationFile
					.getStringParam("market.url.base");
			if (baseUrl == null || baseUrl.isEmpty()) {
				baseUrl = "http://www.omie.es/datosPub/marginalpdbc/marginalpdbc_";
				log.debug("[market.url.base] not found in configuration file: Loading default: " + baseUrl);
			}

			/* Property: [market.csv.separator] */
			separator = myConfigurationFile
					.getStringParam("market.csv.separator");
			if (separator == null || separator.isEmpty()) {
				separator = ";";
				log.debug("[market.csv.separator] not found in configuration file: Loading default: " + separator);
			}

			/* Property: [market.csv.start.line] */
			CSVStartLine = myConfigurationFile
					.getStringParam("market.csv.start.line");
			if (CSVStartLine == null || CSVStartLine.isEmpty()) {
				CSVStartLine = "MARGINALPDBC;";
				log.debug("[market.csv.start.line] not found in configuration file: Loading default: " + CSVStartLine);
			}

			/* Property: [market.csv.finish.line] */
			CSVFinishLine = myConfigurationFile
					.getStringParam("market.csv.finish.line");
			if (CSVFinishLine == null || CSVFinishLine.isEmpty()) {
				CSVFinishLine = "*";
				log.debug("[market.csv.finish.line] not found in configuration file: Loading default: " + CSVFinishLine);
			}
			
			/* Property: [market.cdm.measurementID] */
			measurementID = myConfigurationFile
					.getStringParam("market.cdm.measurementID");
			if (measurementID == null || measurementID.isEmpty()) {
				measurementID = "power";
				log.debug("[market.cdm.measurementID] not found in configuration file: Loading default: " + measurementID);
			}
			
			/* Property: [market.cdm.deviceID] */
			deviceID = myConfigurationFile
					.getStringParam("market.cdm.deviceID");
			if (deviceID == null || deviceID.isEmpty()) {
				deviceID = "MARKET_APP";
				log.debug("[market.cdm.deviceID] not found in configuration file: Loading default: " + deviceID);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			log.error("iniGetConfigurationParameters : Configuration file " + configurationFile + " not found.", e);
			throw e;
		}
		
	}
	
	/**
	 * Reads via HTTP a .1 file and returns a list of CdmMeasurements (one per line)
	 * 
	 * @param date date of the market in String format yyyyMMdd
	 * @return ArrayList of CdmMeasurements
	 */
	public ArrayList<CdmMeasurement> getData(String date) {
			
		log.debug("getData START");
		
		try {
			
			// Generates the URL address of the .1 file
			String dateURL = baseUrl + date + ".1";
			myMeasurements = new ArrayList<CdmMeasurement>();      

            // Reads the content of the file
            URL obj = new URL(dateURL);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            // optional default is GET
            con.setRequestMethod("GET");

            //add request header
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            
            // Read the InputStream
            BufferedReader bf = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line = null;
            do{
            	line = bf.readLine();
            	if (line == null){
            		break;
            	}
            	if (line.equals(CSVStartLine)){
            		continue;
            	}
            	if (line.equals(CSVFinishLine)){
            		break;
            	}
            	CdmMeasurement cdm = parseLine(line);
                myMeasurements.add(cdm);
            	
            }while(line != null);

            bf.close();
        
        } catch (IOException ioe) {
        	ioe.printStackTrace();
            log.error(ioe);
        }

		log.debug("getData myMeasurements size " + myMeasurements.size());
		log.debug("getData END ");
		return myMeasurements;
		
	}
	
	
	/**
	 * Maps a line of separated values to a CdmMeasurement
	 * Format:
	 *    [0] year   (aaaa)
	 *    [1] month  (mm)
	 *    [2] day    (dd)
	 *    [3] hour   (hh)
	 *    [4] value
	 * Output:
	 *    timestamp = year month day hh-1 mm-0
	 *    measuringIndex  = 1
	 *    measurementID = configured measurementID
	 *    value         = [float]
	 * 
	 * @param line Content of the line
	 * @return a new CdmMeasurement with parsed data, or null if the line cannot be parsed
	 */
	CdmMeasurement parseLine(String line) {
		
		log.debug("parseLine:" + line);
		
		try{
		
			// Split the line
			String[] lineArgs = line.split(separator);
			
			// Get values
			String yearS = lineArgs[0];
			String monthS = lineArgs[1];
			String dayS = lineArgs[2];
			String hourS = lineArgs[3];
			String powerS = lineArgs[4];
			
			// hour must be calculated
			Integer hourI = Integer.parseInt(hourS) - 1;
			String hourFormat = hourI.toString();
			if (hourI < 10){
				hourFormat = "0" + hourI;
			}

			// Timestamp
			String dateFormat = yearS + monthS + dayS + hourFormat + "00";
			Date date = sdf.parse(dateFormat);

			// Value
			Double powerD = Double.parseDouble(powerS);
	
			// Create the CDM measurement:
			return new CdmMeasurement(date.getTime(), measurementIndex, measurementID, deviceID, powerD);
		
		}catch(Exception e){
			
			// exception trying to read the line, e.g. when the line
			// has less than the required values
			log.error("Could not parse line [" + line + "]:" + e.getMessage());
			return null;
		}
	}

}
