/*
 * Keeps one Hibernate session per thread, opened on that thread's first currentSession call from a
 * factory built once, lazily and under a lock, from hibernate.cfg.xml on the classpath. Nothing
 * here closes or clears a session.
 */
package es.obnedor.eefrmwrk.database.sql.manage;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Gives each thread its own Hibernate session, opened from one session factory built from hibernate.cfg.xml
 */
public class HibernateUtil {

	private static SessionFactory sessionFactory;
	private static final ThreadLocal<Session> session = new ThreadLocal<>();

	public static Session currentSession() throws HibernateException {
		Session s = session.get();
		if (s == null) {
			s = getSessionFactory().openSession();
			session.set(s);
		}
		return s;
	}

	private static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			sessionFactory = new Configuration().configure().buildSessionFactory();
		}
		return sessionFactory;
	}
}
