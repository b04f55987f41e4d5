package com.eldano.jhaven.dao;

import com.eldano.jhaven.dao.dt.TopicLT;

/**
 * The assessments list rows (TopicLT, read only).
 */
public class TopicLTDAO extends GenericDAO<TopicLT> {

	public TopicLTDAO() {
		super(TopicLT.class);
	}
}
