package es.obnedor.eefrmwrk.mqtt.subscriberdb.lora;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import es.obnedor.eefrmwrk.commons.BaseException;
import es.obnedor.eefrmwrk.config.ConfigFile;
import es.obnedor.eefrmwrk.database.sql.manage.HibernateUtil;
import es.obnedor.eefrmwrk.database.sql.manage.ValueVarManager;
import es.obnedor.eefrmwrk.database.sql.manage.VarMetadataManager;
import es.obnedor.eefrmwrk.database.sql.model.ValueVar;
import es.obnedor.eefrmwrk.database.sql.model.VarMetadata;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * MQTT callback for messages that carry one varName and a list of measures. Each measure is stored
 * as a value of that variable in its own transaction.
 */
public class SubscriberdbLora implements MqttCallbackExtended {

	private static final Log log = LogFactory.getLog(SubscriberdbLora.class);
	Session session = null;

	ConfigFile configFile;
	String filePath = "MqttSubscriberdb.properties";

	String suscriptor;
	static String host;
	static String port;
	static String brokerUrl;
	static String topic;

	// Parametro para determinar la calidad del servicio de la entrega de los mensajes.
	private int qos = 1;

	MqttConnectOptions connOpt;

	final Gson gson = new Gson();

	/**
	 * Constructor. This opens session in DB for posterior read and updates accordingly
	 */
	public SubscriberdbLora() {
		log.debug("Opening session");
		try {
			// create session
			session = HibernateUtil.currentSession();
		} catch (HibernateException he) {
			log.error("Connection to database failed: ", he);
		} catch (Exception e) {
			log.error("Unknown exception: ", e);
		}
	}

	public void connectionLost(Throwable cause) {
		log.info("Connection lost: ", cause);
	}

	public void connectComplete(boolean reconnect, String serverURI) {
		log.info("Connection with the broker succeed");
	}

	/**
	 * Parses the JSON message and stores each of its measures in the DB.
	 */
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		String mensaje = message.toString();
		log.debug("Message received: " + mensaje);
		VariableJSON formatoJson = null;
		try {
			// An empty message makes Gson return null. The null then fails on the next line and is
			// handled by the generic catch, as is a message without measures.
			formatoJson = gson.fromJson(mensaje, VariableJSON.class);
			final String varName = formatoJson.getVarName();

			if ((varName != null) && (!varName.isEmpty())) {
				List<Measures> measures = formatoJson.getMeasures();
				Measures measure = null;
				Iterator<Measures> iteratorMeasures = measures.iterator();
				log.debug(measures.size() + " measures found in JSON (varName: " + varName + ")");
				// Measures committed before a failure stay stored. A bad type or failed save skips
				// only that measure. A variable missing from the DB, or a value that fails numeric
				// parsing, leaves the loop and drops the remaining measures.
				while(iteratorMeasures.hasNext()) {
					measure = iteratorMeasures.next();
					final String varValue = measure.getValue();
					if ((varValue != null) && (!varValue.isEmpty())) {
						long varTimestamp = measure.getTimeStamp();
						// A timestamp of 0 counts as missing.
						if (varTimestamp == 0) {
							varTimestamp = System.currentTimeMillis();
							log.info("Timestamp not found in JSON message. Setting actual timestamp: " + varTimestamp);
						}

						/*
						* Inicio de transaccion
						* */
						session.beginTransaction();

						//Get information from DB
						final VarMetadata vmd = VarMetadataManager.findByName(varName, session);

						/* If the variable does not exist in the session it is not stored */
						if (vmd == null) {
							/* Terminate transaction */
							session.getTransaction().rollback();
							/* Throw exception because the variable could not be stored */
							throw new BaseException("DBManager_SAVEVR1", "Variable NOT found in DB");
						} else {
							try {
								// The result is discarded; this only rejects unknown types and
								// unparsable values.
								CheckType(vmd.getVmdDigtype(), varValue);
							} catch (BaseException be) {
								/* Roll back transaction */
								session.getTransaction().rollback();
								log.debug(varName + " unknown type", be);
								// The transaction is already rolled back, so the next measure can
								// begin its own.
								continue;
							}

							final ValueVar vr = new ValueVar(vmd.getId(), varValue, varTimestamp);

							vmd.getVmdStoredbd().trim();
							try {
								ValueVarManager.save(vr, session);
								/* If the value is saved the transaction is committed */
								session.getTransaction().commit();
							} catch (BaseException be) {
								/* Roll back transaction */
								session.getTransaction().rollback();
								log.debug(varName + " could not be saved: ", be);
							}
						}
					} else {
						log.debug(varName + " varValue is null or empty");
						continue;
					}
				}
			} else {
				log.debug("varName of variable is null or empty");
			}
		} catch (JsonParseException e) {
			log.error("JSON type unknown", e);
		} catch (Exception e) {
			log.error("Exception unknown", e);
			/* Roll back a transaction that the error left open, so that the next message can begin one */
			if (session != null) {
				session.getTransaction().rollback();
			}
		}

	}

	public void deliveryComplete(IMqttDeliveryToken token) {

	}

	/**
	 * Method to check the type of a variable
	 * @param type declared type of the variable; "string" if null or empty
	 * @param value value to convert
	 * @return the value converted to the declared type
	 * @throws BaseException if the type is unknown
	 */
	private static Object CheckType(String type, String value) throws BaseException {
		Object rVal;
		if ((type == null) || (type.isEmpty())) {
			type = "string";
		} else {
			type = type.trim();
		}
		if (type.equals("boolean")) {
			// Never fails: any text other than "true", in any case, gives false.
			rVal = new Boolean(value);
			log.debug("Converting value to boolean:" + value);
		} else if (type.equals("integer")) {
			// Numeric constructors throw NumberFormatException on text they cannot read; "12.5"
			// fails as integer, for example.
			rVal = new Integer(value);
			log.debug("Converting value to integer:" + value);
		} else if (type.equals("double")) {
			rVal = new Double(value);
			log.debug("Converting value to double:" + value);
		} else if (type.equals("float")) {
			rVal = new Float(value);
			log.debug("Converting value to float:" + value);
		} else if (type.equals("long")) {
			rVal = new Long(value);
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
