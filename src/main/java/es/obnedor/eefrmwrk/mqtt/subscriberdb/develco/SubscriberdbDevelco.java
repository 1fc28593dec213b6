/*
 * Receives MQTT messages through the Paho callback and stores each reading as a value row in the
 * database through Hibernate. One session is opened in the constructor and reused by every
 * messageArrived call, and each call begins its own transaction and ends it with a commit or a
 * rollback. The JSON payload is parsed with Gson and a variable name is built from the topic and
 * the measure key. That variable's metadata is then looked up, and the value is checked against
 * the metadata's declared type before it is saved. Connection events are only logged.
 */
package es.obnedor.eefrmwrk.mqtt.subscriberdb.develco;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import es.obnedor.eefrmwrk.commons.BaseException;
import es.obnedor.eefrmwrk.database.sql.manage.HibernateUtil;
import es.obnedor.eefrmwrk.database.sql.manage.ValueVarManager;
import es.obnedor.eefrmwrk.database.sql.manage.VarMetadataManager;
import es.obnedor.eefrmwrk.database.sql.model.ValueVar;
import es.obnedor.eefrmwrk.database.sql.model.VarMetadata;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.hibernate.HibernateException;
import org.hibernate.Session;

public class SubscriberdbDevelco implements MqttCallbackExtended {

	private static final Log log = LogFactory.getLog(SubscriberdbDevelco.class);

	/**
	 * Shared by all messageArrived calls; it stays null if the constructor could not open it.
	 */
	Session session = null;
	
	final Gson gson = new Gson();
	
	public SubscriberdbDevelco() {
		log.debug("Opening session");

		try {
			this.session = HibernateUtil.currentSession();
		} catch (HibernateException he) {
			log.error("Connection to database failed: ", he);
		} catch (Exception e) {
			log.error("Unknown exception: ", e);
		}

	}

	@Override
	public void connectionLost(Throwable cause) {
		log.info("Connection lost: ", cause);

	}

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		log.info("Connection with the broker succeed");
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		String mensaje = null;
		MessagePayload payload = null;
		MessagePayloadBoolean payloadBoolean = null;
		String[] topicArray = null;
		String varName = null;
		String keyMeasure = null;
		String varValueString = null; 
		
		try {
			log.debug("messageArrived {" + topic + "}:" + message.toString());


			mensaje = message.toString();
			// The test looks at the whole message text, so a payload that mentions boolean
			// anywhere, even inside the key, is parsed into the boolean shape and its integer form
			// is stored.
			if(mensaje.contains("boolean")) {
				payloadBoolean = gson.fromJson(mensaje, MessagePayloadBoolean.class);
				keyMeasure = payloadBoolean.getKey();
				varValueString = String.valueOf(payloadBoolean.getIntValue());
			}
			else {
				payload = gson.fromJson(mensaje, MessagePayload.class);
				keyMeasure = payload.getKey();
				varValueString = String.valueOf(payload.getValue());
			}	
			// For example, topic a/b/c/d/e with key temp gives the variable name a_e_temp.
			topicArray = topic.split("/");
			if(topicArray!= null && topicArray.length>0) {
				// Variable name is built from the first and fifth topic levels plus the measure key
				varName = topicArray[0] + "_" + topicArray[4] + "_" + keyMeasure;
			}

			if (varName != null && !varName.isEmpty()) {
				// The stored time is when the message arrived on this host, not a time taken from
				// the payload.
				long varTimestamp = System.currentTimeMillis();

				session.beginTransaction();
				VarMetadata vmd = VarMetadataManager.findByName(varName, session);
				if (vmd == null) {
					session.getTransaction().rollback();
					throw new BaseException("DBManager_SAVEVR1", "Variable NOT found in DB " + varName);
				} else {
					try {
						// Used only as a check: the converted value is discarded and the original
						// string is what gets saved. A number that fails to parse throws
						// NumberFormatException, which this inner handler does not catch, so it
						// reaches the outer handler.
						CheckType(vmd.getVmdDigtype(), varValueString);
						ValueVar vr = new ValueVar(vmd.getId(), varValueString, varTimestamp);

						vmd.getVmdStoredbd().trim();

						try {
							ValueVarManager.save(vr, session);
							session.getTransaction().commit();
						} catch (BaseException be) {
							session.getTransaction().rollback();
							log.debug(varName + " could not be saved: ", be);
						}
					} catch (BaseException be) {
						session.getTransaction().rollback();
						log.debug(varName + " unknown type", be);
					}

				}
			} else {
				log.debug("varName of variable is null or empty");
			}
		} catch (JsonParseException e) {
			log.error("JSON type unknown", e);
		}

		catch (Exception e) {
			log.error("Exception unknown", e);
			// Roll back a transaction that the error left open, so that the next message can begin one
			if (session != null) {
				session.getTransaction().rollback();
			}
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {

	}

	/**
	 * A null or blank type defaults to string, and the trimmed name must match exactly and
	 * case-sensitively; any other name throws BaseException. Boolean.valueOf never fails: it gives
	 * true only for the text true in any letter case and false for anything else.
	 */
	private static Object CheckType(String type, String value) throws BaseException {
		Object rVal = null;

		if (type != null && !type.isEmpty()) {
			type = type.trim();
		} else {
			type = "string";
		}

		if (type.equals("boolean")) {
			rVal = Boolean.valueOf(value);
			log.debug("Converting value to boolean:" + value);
		} else if (type.equals("integer")) {
			rVal = Integer.valueOf(value);
			log.debug("Converting value to integer:" + value);
		} else if (type.equals("double")) {
			rVal = Double.valueOf(value);
			log.debug("Converting value to double:" + value);
		} else if (type.equals("float")) {
			rVal = Float.valueOf(value);
			log.debug("Converting value to float:" + value);
		} else if (type.equals("long")) {
			rVal = Long.valueOf(value);
			log.debug("Converting value to long:" + value);
		} else if (type.equals("string")) {
			rVal = value;
			log.debug("Converting value to string:" + value);
		} else {
			log.error("Unknown type:" + type);
			throw new BaseException("DBManager_TOVMDTYPE1", "Unknown type:" + type);
		}
		return rVal;

	}

}
