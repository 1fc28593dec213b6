package es.obnedor.eefrmwrk.database.sql.manage;

import es.obnedor.eefrmwrk.database.sql.model.VarMetadata;

import org.hibernate.Session;

public class VarMetadataManager {

	/**
	 * @return the registered variable of that name, or null
	 */
	public static VarMetadata findByName(String name, Session session) {
		return session.createQuery("from VarMetadata where name = :name", VarMetadata.class)
				.setParameter("name", name)
				.uniqueResult();
	}
}
