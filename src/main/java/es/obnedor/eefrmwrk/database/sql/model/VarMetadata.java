/*
 * Hibernate entity for table var_metadata: a variable with a unique name, a database-generated id
 * and two text settings, all read through getters only. ValueVar rows point to a variable through
 * its id, copied into vmdId.
 */
package es.obnedor.eefrmwrk.database.sql.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A registered variable: its name, declared type and where it is stored
 */
@Entity
@Table(name = "var_metadata")
public class VarMetadata {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "vmd_id")
	private Integer id;

	@Column(name = "vmd_name", nullable = false, unique = true)
	private String name;

	@Column(name = "vmd_digtype")
	private String vmdDigtype;

	@Column(name = "vmd_storedbd", nullable = false)
	private String vmdStoredbd;

	public Integer getId() {
		return id;
	}

	public String getVmdDigtype() {
		return vmdDigtype;
	}

	public String getVmdStoredbd() {
		return vmdStoredbd;
	}
}
