package es.obnedor.eefrmwrk.energy.market.parser;

import es.obnedor.eefrmwrk.cdm.model.CdmMeasurement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MarketParser {

	private static Log log = LogFactory.getLog(MarketParser.class);
	/**
	 * Shared by both methods. SimpleDateFormat is not thread-safe, so calls from several threads
	 * must not overlap.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	CSVParser csvP;

	/**
	 * Class constructor
	 * @throws Exception
	 */
	public MarketParser() throws Exception {
		 
		csvP = new CSVParser();
		
	}

	/**
	 * Constructs the URL of the corresponding .1 file and reads it
	 * 
	 * @param date must follow the date notation
	 * @return a list of CdmMeasurements (one per line) with the new data read
	 * from .1 file
	 * @throws ParseException 
	 */
	public ArrayList<CdmMeasurement> parseMarketData(String date) throws Exception {
		
		// Verify date format
		try {
			// This only checks the format, and the original string is passed on. Default lenient
			// parsing rolls out-of-range months or days over instead of failing, and text after
			// the pattern is ignored.
			dateFormat.parse(date);
		} catch (ParseException e) {
			log.error("Invalid date format. Expected format [yyyyMMdd]");
			throw e;
		}
		
		return csvP.getData(date);
	}
	
	/**
	 * Gets the current LT date in string SimpleDateFormat("yyyyMMdd")
	 * @return date
	 */
	public String getCurrentDate(){
		return dateFormat.format(new Date(System.currentTimeMillis()));
	}

}
