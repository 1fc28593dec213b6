package es.obnedor.eefrmwrk.database.sql.manage;

import es.obnedor.eefrmwrk.commons.BaseException;
import es.obnedor.eefrmwrk.database.sql.model.ValueVar;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public class ValueVarManager {

	/**
	 * Stores a value of a variable in the transaction of the session
	 * @throws BaseException the value could not be stored
	 */
	public static void save(ValueVar valueVar, Session session) throws BaseException {
		try {
			// the IDENTITY id makes Hibernate insert at once, so a failure is thrown here
			session.save(valueVar);
		} catch (HibernateException he) {
			throw new BaseException("DBManager_SAVEVR2", "Value could not be saved: " + he.getMessage());
		}
	}
}
