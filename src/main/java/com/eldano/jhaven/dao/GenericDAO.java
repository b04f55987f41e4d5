package com.eldano.jhaven.dao;

import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Projections;
import org.hibernate.internal.CriteriaImpl;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.IQuery;

/**
 * The DAO operations on one entity class. Each runs in the transaction of the thread's current
 * session; when none is active it begins one and commits it (or rolls it back on a failure).
 * Hibernate's errors are reported as SearchException (queries) or PersistenceException (changes).
 */
public abstract class GenericDAO<T> {

	private final Class<T> entityClass;

	protected GenericDAO(Class<T> entityClass) {
		this.entityClass = entityClass;
	}

	public SessionFactory getSessionFactory() throws HibernateException {
		return Activator.getDefault().getSessionFactory();
	}

	/** Runs the work in the current transaction, or in a new one that it commits. */
	protected <R> R inTransaction(Function<Session, R> work) throws HibernateException {
		Session session = getSessionFactory().getCurrentSession();
		boolean own = !session.getTransaction().isActive();
		if (own) {
			session.beginTransaction();
		}
		try {
			R result = work.apply(session);
			if (own) {
				session.getTransaction().commit();
			}
			return result;
		} catch (RuntimeException e) {
			if (own && session.getTransaction().isActive()) {
				session.getTransaction().rollback();
			}
			throw e;
		}
	}

	protected <R> R query(Function<Session, R> work) throws SearchException {
		try {
			return inTransaction(work);
		} catch (HibernateException | javax.persistence.PersistenceException e) {
			throw new SearchException("Query on " + entityClass.getSimpleName() + " failed", e);
		}
	}

	protected void change(Function<Session, Object> work) throws PersistenceException {
		try {
			inTransaction(work);
		} catch (HibernateException | javax.persistence.PersistenceException e) {
			throw new PersistenceException("Change of " + entityClass.getSimpleName() + " failed", e);
		}
	}

	/** The row with this id, or null. */
	public T find(String id) throws SearchException {
		return query(s -> s.get(entityClass, id));
	}

	/** All rows. */
	@SuppressWarnings("unchecked")
	public List<T> find() throws SearchException {
		return query(s -> (List<T>) s.createCriteria(entityClass).list());
	}

	@SuppressWarnings("unchecked")
	public List<T> find(IQuery query) throws SearchException {
		return query(s -> (List<T>) query.createCriteria(s, entityClass).list());
	}

	/** The number of rows the query finds; its sort orders are left out (a count has none). */
	public int count(IQuery query) throws SearchException {
		return query(s -> {
			CriteriaImpl c = (CriteriaImpl) query.createCriteria(s, entityClass);
			for (Iterator<?> orders = c.iterateOrderings(); orders.hasNext();) {
				orders.next();
				orders.remove();
			}
			return ((Number) c.setProjection(Projections.rowCount()).uniqueResult()).intValue();
		});
	}

	/** Inserts a new row (its id is set on the object) or updates an existing one. */
	public void save(T object) throws PersistenceException {
		change(s -> {
			s.saveOrUpdate(object);
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	public void delete(T... objects) throws PersistenceException {
		change(s -> {
			for (T o : objects) {
				s.delete(o);
			}
			return null;
		});
	}
}
