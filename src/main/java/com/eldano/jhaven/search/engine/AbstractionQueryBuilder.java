package com.eldano.jhaven.search.engine;

import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.IQuery;
import org.ifmc.qms.hibernate.dao.Order;

import com.eldano.jhaven.dao.dt.Patient;
import com.eldano.jhaven.dao.dt.Topic;

/**
 * Builds the assessment (TopicLT) queries.
 */
public class AbstractionQueryBuilder {

	/**
	 * The patient's assessments, newest effective date first, leaving out the assessment
	 * "exclude" (null: none left out).
	 */
	public IQuery existingAbs(Patient patient, Topic exclude) {
		CriteriaQuery q = new CriteriaQuery();
		q.add(Restrictions.eq("patient.id", patient.getId()));
		if (exclude != null) {
			q.add(Restrictions.ne("id", exclude.getId()));
		}
		q.add(Order.desc("effectiveDate"));
		return q;
	}
}
