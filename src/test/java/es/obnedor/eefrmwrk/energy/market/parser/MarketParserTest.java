/*
 * Tests MarketParser against a local HTTP server that answers any request path ending in
 * marginalpdbc_yyyyMMdd.1 with a two-line price file for that date. One test checks the
 * measurements parsed from a file, one checks that an unparsable date throws, and one checks that
 * MarketParserTimerTask publishes today's prices as a single CDM array.
 */
package es.obnedor.eefrmwrk.energy.market.parser;

import static es.obnedor.eefrmwrk.TestServers.millis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import es.obnedor.eefrmwrk.TestServers;
import es.obnedor.eefrmwrk.cdm.model.CdmMeasurement;
import es.obnedor.eefrmwrk.cdm.model.CdmUtils;
import es.obnedor.eefrmwrk.config.ConfigFile;
import es.obnedor.eefrmwrk.mqtt.publisher.GenericMqttPublisher;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MarketParserTest {

	static HttpServer server;

	/** Serves, for any date, the OMIE file of that date with hours 1 and 24 */
	@BeforeAll
	static void serveMarketFiles() throws Exception {
		new ConfigFile("MqttSubscriberdb.properties");
		new ConfigFile("market.config.properties");
		// The three groups take year, month and day from the requested name, so the rows carry the
		// date asked for; marginalpdbc_20261210.1 yields rows starting 2026;12;10;.
		Pattern file = Pattern.compile(".*marginalpdbc_(\\d{4})(\\d{2})(\\d{2})\\.1");
		server = TestServers.serveAt("market.url.base", uri -> {
			Matcher m = file.matcher(uri.getPath());
			if (!m.matches()) {
				// Returning null makes serveAt answer 404 with no body.
				return null;
			}
			String day = m.group(1) + ";" + m.group(2) + ";" + m.group(3) + ";";
			return "MARGINALPDBC;\n" + day + "1;98.5;98.5;\n" + day + "24;85.25;85.25;\n*\n";
		});
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void parsesOneMeasurementPerLine() throws Exception {
		List<CdmMeasurement> list = new MarketParser().parseMarketData("20261210");
		assertEquals(2, list.size());
		// File hour 1 is expected at local midnight and hour 24 at 23:00, so each hour must be
		// shifted back by one; millis uses the system time zone, like the parser must.
		assertEquals(millis(2026, 12, 10, 0), list.get(0).getTimestamp());
		assertEquals(98.5, list.get(0).getValue());
		assertEquals(millis(2026, 12, 10, 23), list.get(1).getTimestamp());
		assertEquals(85.25, list.get(1).getValue());
		assertEquals(1, list.get(1).getMeasurementIndex());
		assertEquals("price", list.get(1).getMeasurementID());
		assertEquals("MARKET_APP", list.get(1).getDeviceID());
	}

	@Test
	void badDateThrows() {
		assertThrows(ParseException.class, () -> new MarketParser().parseMarketData("today"));
	}

	@Test
	void timerTaskPublishesTodaysMarketAsOneArray() throws Exception {
		String topic = ConfigFile.getStringParam("market.mqtt.topic");
		// receive subscribes before running the task, so its one message is caught; the task asks
		// for today's date, which the server answers like any other date.
		List<String> received = TestServers.receive(topic, 1, new MarketParserTimerTask(new MarketParser(),
				new GenericMqttPublisher(ConfigFile.getStringParam("mqtt.broker.url"), "market-test"), topic));
		assertEquals(1, received.size());
		CdmMeasurement[] published = CdmUtils.parseCdmMessage(received.get(0));
		LocalDate today = LocalDate.now();
		assertEquals(2, published.length);
		assertEquals(millis(today.getYear(), today.getMonthValue(), today.getDayOfMonth(), 0), published[0].getTimestamp());
		assertEquals(98.5, published[0].getValue());
	}
}
