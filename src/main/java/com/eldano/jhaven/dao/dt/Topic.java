package com.eldano.jhaven.dao.dt;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.GenericGenerator;

/**
 * An assessment (abstraction) of a patient. name is the long reason-for-assessment text, starting
 * with its number (e.g. "01 - Start of care - further visits planned"); status is e.g.
 * IN_PROGRESS, COMPLETE, EXPORT_READY, EXPORTED or OUTDATED.
 */
@Entity
@Table(name = "ASSESSMENT")
public class Topic extends TopicColumns {

	private static final long serialVersionUID = 1L;

	/** Short texts of the reasons for assessment (OASIS M0100), by reason number. */
	private static final String[] SHORT_DESCS = { null, "Start of Care", null, "Resumption of Care",
			"Recertification", "Other Follow-up", "Transfer Not Discharged", "Transfer Discharged",
			"Death at Home", "Discharge" };

	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid2")
	private String id;

	@Temporal(TemporalType.TIMESTAMP)
	private Date createDate;

	private String updateUser;

	@Temporal(TemporalType.TIMESTAMP)
	private Date updateDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	/**
	 * The short reason-for-assessment text with its two-digit number, e.g. "01 - Start of Care"
	 * for "1 - Start of care - further visits planned". A text without a known leading number is
	 * returned as it is.
	 */
	public static String getShortDescWithNumberFromLongDesc(String longDesc) {
		Matcher m = Pattern.compile("^\\s*(\\d+)").matcher(StringUtils.defaultString(longDesc));
		if (m.find()) {
			int reason = Integer.parseInt(m.group(1));
			if (reason < SHORT_DESCS.length && SHORT_DESCS[reason] != null) {
				return String.format("%02d - %s", reason, SHORT_DESCS[reason]);
			}
		}
		return longDesc;
	}

	@Override
	public boolean equals(Object o) {
		return EntityIds.equal(this, id, o, o instanceof Topic ? ((Topic) o).id : null);
	}

	@Override
	public int hashCode() {
		return EntityIds.hash(this, id);
	}
}
