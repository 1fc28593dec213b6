package eefrmwrk.mqtt.influxdb.publisher;

/**
 * Publisher of InfluxDB data: SubscriberdbRespond only creates it, nothing calls it yet.
 */
public class InfluxdbPublisher {
}
