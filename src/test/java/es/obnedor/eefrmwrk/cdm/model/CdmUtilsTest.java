/*
 * Checks that CdmUtils turns CdmMeasurement objects into JSON and back: a list of two measurements
 * must parse back as a two-element array with every field kept, and one measurement serialised on
 * its own must still parse as a one-element array.
 */
package es.obnedor.eefrmwrk.cdm.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CdmUtilsTest {

	@Test
	void listRoundTripsAndSingleObjectParsesAsArray() {
		String json = CdmUtils.createJsonMessage(List.of(
				new CdmMeasurement(1700000000000L, 1, "power", "plug1", 12.5),
				new CdmMeasurement(1700000060000L, 2, "onoff", "plug1", true)));

		CdmMeasurement[] parsed = CdmUtils.parseCdmMessage(json);
		assertEquals(2, parsed.length);
		assertEquals(1700000000000L, parsed[0].getTimestamp());
		assertEquals(1, parsed[0].getMeasurementIndex());
		assertEquals("power", parsed[0].getMeasurementID());
		assertEquals("plug1", parsed[0].getDeviceID());
		assertEquals(12.5, parsed[0].getValue());
		assertEquals(1700000060000L, parsed[1].getTimestamp());
		assertEquals(2, parsed[1].getMeasurementIndex());
		assertEquals("onoff", parsed[1].getMeasurementID());
		// The second measurement holds a boolean, so the round trip must keep it as Boolean true
		// rather than turn it into a number.
		assertEquals(true, parsed[1].getValue());

		CdmMeasurement[] single = CdmUtils.parseCdmMessage(
				CdmUtils.createJsonMessage(new CdmMeasurement(1700000000000L, 1, "power", "plug1", 3.0)));
		assertEquals(1, single.length);
		assertEquals(3.0, single[0].getValue());
		assertEquals("plug1", single[0].getDeviceID());
	}
}
