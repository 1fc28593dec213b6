/*
 * Hibernate entity for table value_var: one value, stored as text, of the variable whose
 * var_metadata id is vmdId, at a time in ms. The constructor leaves id null; the database's
 * identity column fills it on insert.
 */
package es.obnedor.eefrmwrk.database.sql.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A value of a registered variable at a time in ms
 */
@Entity
@Table(name = "value_var")
public class ValueVar {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "vr_id")
	private Long id;

	@Column(name = "vmd_id", nullable = false)
	private Integer vmdId;

	@Column(name = "vr_value")
	private String value;

	@Column(name = "vr_timestamp", nullable = false)
	private long timestamp;

	protected ValueVar() {
	}

	public ValueVar(Integer vmdId, String value, long timestamp) {
		this.vmdId = vmdId;
		this.value = value;
		this.timestamp = timestamp;
	}
}
