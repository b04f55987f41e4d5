package com.eldano.jhaven.dao.util;

import java.util.List;

import org.hibernate.Criteria;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.search.util.SearchCriteria;

import com.eldano.jhaven.dao.dt.TopicLT;

/**
 * Searches assessments (TopicLT rows).
 */
public class AssessmentSearchUtil extends SearchUtil {

	public AssessmentSearchUtil(SearchCriteria[] criteria, SearchArea searchArea) {
		super(criteria, searchArea);
	}

	/** Runs a Criteria on TopicLT, built by the caller in its session and transaction. */
	@SuppressWarnings("unchecked")
	public List<TopicLT> getTopicLTSearchResultsWithCriteria(Criteria criteria) throws SearchException {
		try {
			return criteria.list();
		} catch (javax.persistence.PersistenceException e) {
			throw new SearchException("Assessment search failed", e);
		}
	}
}
