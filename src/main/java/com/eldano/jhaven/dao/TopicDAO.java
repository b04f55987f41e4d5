/*
 * DAO for assessments; every operation comes unchanged from GenericDAO.
 */
package com.eldano.jhaven.dao;

import com.eldano.jhaven.dao.dt.Topic;

/**
 * Assessments (Topic).
 */
public class TopicDAO extends GenericDAO<Topic> {

	public TopicDAO() {
		super(Topic.class);
	}
}
