/*
 * Tests WeatherParser, XMLParser and WeatherParserTimerTask against a local HTTP server that picks
 * a generated XML by the localidad query parameter: the bilbao code gets values based on 10,
 * madrid on 20, and code 0 gets the bilbao XML with two values blanked. Each report has two days
 * of six elements and two hours of five elements, every number derived from the base.
 */
package es.obnedor.eefrmwrk.prediction.weather.cdm.mqtt;

import static es.obnedor.eefrmwrk.TestServers.millis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import es.obnedor.eefrmwrk.TestServers;
import es.obnedor.eefrmwrk.cdm.model.CdmMeasurement;
import es.obnedor.eefrmwrk.cdm.model.CdmUtils;
import es.obnedor.eefrmwrk.config.ConfigFile;
import es.obnedor.eefrmwrk.mqtt.publisher.GenericMqttPublisher;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WeatherParserTest {

	static HttpServer server;

	/** Serves, for each configured site, two days of two hours whose values start at base; for site 0, the rain of the first day and of its first hour empty */
	@BeforeAll
	static void serveWeather() throws Exception {
		new ConfigFile("MqttSubscriberdb.properties");
		new ConfigFile("weather.prediction.config.properties");
		String bilbao = ConfigFile.getStringParam("weather.sites.bilbao");
		String madrid = ConfigFile.getStringParam("weather.sites.madrid");
		// The trailing & stops a code from matching a longer code that begins with it; any other
		// query gets null, which serveAt answers with 404.
		server = TestServers.serveAt("weather.url.base", uri -> uri.getQuery().contains("localidad=" + bilbao + "&") ? xml(10)
				: uri.getQuery().contains("localidad=" + madrid + "&") ? xml(20)
				: uri.getQuery().contains("localidad=0&") ? xml(10).replaceFirst("\"14\"", "\"\"").replaceFirst("\"19\"", "\"\"") : null);
	}

	static String xml(int base) {
		StringBuilder xml = new StringBuilder("<report><location>");
		for (String day : new String[] { "20261210", "20261211" }) {
			xml.append("<day value=\"" + day + "\"><tempmin value=\"" + (base + 1) + "\"/><tempmax value=\"" + (base + 2)
					+ "\"/><humidity value=\"" + (base + 3) + "\"/><rain value=\"" + (base + 4) + "\"/><wind value=\"" + (base + 5)
					+ "\"/><symbol value=\"" + (base + 6) + "\"/>");
			for (String hour : new String[] { "09:00", "15:00" }) {
				xml.append("<hour value=\"" + hour + "\"><temp value=\"" + (base + 7) + "\"/><humidity value=\"" + (base + 8)
						+ "\"/><rain value=\"" + (base + 9) + "\"/><wind value=\"" + (base + 10) + "\"/><symbol value=\"" + (base + 11)
						+ "\"/></hour>");
			}
			xml.append("</day>");
		}
		return xml.append("</location></report>").toString();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void hourlyMeasurements() throws Exception {
		List<CdmMeasurement> list = new WeatherParser().parseWeatherData("bilbao", 2, true);
		// Two days of two hours of five measurements give 20; the first five are the 09:00 hour of
		// the first day, with values base + 7 to base + 11, so 17 to 21.
		assertEquals(20, list.size());
		String[] ids = { "temperature", "humidity", "rain", "wind", "daytype" };
		for (int i = 0; i < 5; i++) {
			assertEquals(millis(2026, 12, 10, 9), list.get(i).getTimestamp());
			assertEquals(ids[i], list.get(i).getMeasurementID());
			assertEquals(17.0 + i, list.get(i).getValue());
			assertEquals("bilbao", list.get(i).getDeviceID());
		}
		assertEquals(millis(2026, 12, 10, 15), list.get(5).getTimestamp());
		assertEquals(millis(2026, 12, 11, 15), list.get(19).getTimestamp());
	}

	@Test
	void daySummaryOfTheDaysAsked() throws Exception {
		List<CdmMeasurement> list = new WeatherParser().parseWeatherData("madrid", 1, false);
		// One day of summary gives six measurements with values 21 to 26 in element order; tempmin
		// and tempmax both map to temperature, with indexes 1 and 2.
		assertEquals(6, list.size());
		assertEquals(millis(2026, 12, 10, 0), list.get(0).getTimestamp());
		assertEquals("temperature", list.get(0).getMeasurementID());
		assertEquals(1, list.get(0).getMeasurementIndex());
		assertEquals(21.0, list.get(0).getValue());
		assertEquals("temperature", list.get(1).getMeasurementID());
		assertEquals(2, list.get(1).getMeasurementIndex());
		assertEquals(22.0, list.get(1).getValue());
		assertEquals(23.0, list.get(2).getValue());
		assertEquals(26.0, list.get(5).getValue());
	}

	@Test
	void valueMissingLosesOnlyTheRestOfItsHourOrDay() {
		String url = ConfigFile.getStringParam("weather.url.base") + "&localidad=0&";
		// Hourly, the blank rain of the first hour loses that rain, wind and daytype, so 20
		// becomes 17; daily, the blank day rain loses rain, wind and symbol of the first day, so
		// 12 becomes 9.
		assertEquals(17, XMLParser.getData(url, true, "bilbao", 2).size());
		assertEquals(9, XMLParser.getData(url, false, "bilbao", 2).size());
	}

	@Test
	void unknownSiteThrows() {
		assertThrows(Exception.class, () -> new WeatherParser().parseWeatherData("paris", 1, true));
	}

	@Test
	void timerTaskPublishesOneArrayPerSite() throws Exception {
		String topic = ConfigFile.getStringParam("weather.mqtt.topic");
		// With one day, receive waits for two messages, one per configured site, each with 10
		// measurements: two hours of five.
		List<String> received = TestServers.receive(topic, 2, new WeatherParserTimerTask(new WeatherParser(),
				new GenericMqttPublisher(ConfigFile.getStringParam("mqtt.broker.url"), "weather-test"), topic, 1));
		assertEquals(2, received.size());
		Set<String> sites = received.stream().map(CdmUtils::parseCdmMessage).peek(array -> assertEquals(10, array.length))
				.flatMap(Stream::of).map(CdmMeasurement::getDeviceID).collect(Collectors.toSet());
		assertEquals(Set.of("bilbao", "madrid"), sites);
	}
}
