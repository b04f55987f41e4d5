/*
 * JPA entity mapped to PREFERENCE. It owns the list of SelectedMeasure rows for one agency, topic
 * and version, and saves and deletes them along with itself. It is compared by id through
 * EntityIds.
 */
package com.eldano.jhaven.dao.dt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.GenericGenerator;

/**
 * An agency's preference: the measures chosen for one topic (assessment type) in one time-period
 * version.
 */
@Entity
@Table(name = "PREFERENCE")
public class Preference implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid2")
	private String id;

	/**
	 * A plain string holding the agency's id, not a relation; ProviderDAO.delete removes these
	 * rows itself.
	 */
	private String providerId;

	private String topicName;

	private String version;

	/**
	 * Cascade ALL saves and deletes the measures with the preference, and orphanRemoval deletes a
	 * measure's row once it is taken out of this list. The preferenceId column lives in the
	 * measures' table.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT) // a join would repeat the preference once per measure in a query's result
	@JoinColumn(name = "preferenceId")
	private List<SelectedMeasure> selectedMeasures = new ArrayList<SelectedMeasure>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Returns the live list; change it in place, since there is no setter, and a removal from it
	 * deletes that row on the next flush.
	 */
	public List<SelectedMeasure> getSelectedMeasures() {
		return selectedMeasures;
	}

	@Override
	public boolean equals(Object o) {
		return EntityIds.equal(this, id, o, o instanceof Preference ? ((Preference) o).id : null);
	}

	@Override
	public int hashCode() {
		return EntityIds.hash(this, id);
	}
}
