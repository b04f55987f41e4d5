/*
 * Builds, once and lazily, the Hibernate SessionFactory that every DAO gets through
 * getDefault().getSessionFactory(), and fills an empty database with seed data. The first call to
 * getSessionFactory points Hibernate at the H2 file and registers the entity classes. It lets
 * Hibernate create or alter tables to match those classes, then runs seed in a session of its own
 * before storing the factory. Later calls return that same factory. The getter is synchronized, so
 * threads racing on the first call build only one factory.
 */
package com.eldano.jhaven.dao;

import java.io.File;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.security.manager.SecurityManager;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PropertiesUtil;

import com.eldano.jhaven.dao.dt.AssessmentHistory;
import com.eldano.jhaven.dao.dt.AuditTable;
import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.dt.LockTable;
import com.eldano.jhaven.dao.dt.Patient;
import com.eldano.jhaven.dao.dt.Preference;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.dao.dt.SecurityRole;
import com.eldano.jhaven.dao.dt.SelectedMeasure;
import com.eldano.jhaven.dao.dt.Topic;
import com.eldano.jhaven.dao.dt.TopicLT;
import com.eldano.jhaven.dao.dt.User;
import com.eldano.jhaven.dao.dt.UserHistory;
import com.eldano.jhaven.dao.dt.UserLT;

/**
 * Holds the program's Hibernate SessionFactory on the embedded H2 database in the directory that
 * the setting jhaven.db.dir names. AUTO_SERVER lets a second program use the same database. The
 * schema is created or updated on start; an empty database gets the seed data: the security
 * roles, one agency with one branch and the System Administrator "admin".
 */
public class Activator {

	/** Security roles as id and description; "7" is the System Administrator. */
	private static final String[][] SECURITY_ROLES = { { "7", "System Administrator" }, { "8", "Agency Administrator" },
			{ "9", "Data Entry" }, { "10", "View Only" }, { "11", "CDAC Abstractor" }, { "12", "Application" } };

	/**
	 * Created when the class loads; as the only instance, it makes all DAOs share one
	 * SessionFactory.
	 */
	private static final Activator DEFAULT = new Activator();

	/** Hibernate logs warnings only, without the notice on each use of the Criteria API. */
	private static final Logger HIBERNATE_LOG = Logger.getLogger("org.hibernate");

	/**
	 * Both loggers are held in static fields because java.util.logging keeps loggers only weakly;
	 * a logger nothing refers to could be collected, and its level would be lost.
	 */
	private static final Logger DEPRECATION_LOG = Logger.getLogger("org.hibernate.orm.deprecation");

	static {
		// Runs at class load, before any SessionFactory is built, so Hibernate's start-up messages
		// are already filtered.
		HIBERNATE_LOG.setLevel(Level.WARNING);
		DEPRECATION_LOG.setLevel(Level.OFF);
	}

	/**
	 * Null until the first successful getSessionFactory call; it is read and written only inside
	 * that synchronized method.
	 */
	private SessionFactory sessionFactory;

	public static Activator getDefault() {
		return DEFAULT;
	}

	public synchronized SessionFactory getSessionFactory() throws HibernateException {
		if (sessionFactory == null) {
			try {
				// With no setting and a user.home of /home/u, the files go to /home/u/.jhaven/db
				// with base name jhaven; mkdirs does nothing when the directory already exists.
				String dir = PropertiesUtil.getProperty("jhaven.db.dir", System.getProperty("user.home") + "/.jhaven/db");
				new File(dir).mkdirs();
				Configuration cfg = new Configuration();
				cfg.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
				cfg.setProperty("hibernate.connection.url", "jdbc:h2:file:" + new File(dir, "jhaven").getAbsolutePath()
						+ ";AUTO_SERVER=TRUE");
				cfg.setProperty("hibernate.connection.username", "sa");
				cfg.setProperty("hibernate.connection.password", "");
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
				// update adds missing tables and columns to match the entities but drops nothing,
				// so existing data survives a start after an entity changes.
				cfg.setProperty("hibernate.hbm2ddl.auto", "update");
				// Binds one current session to each thread; GenericDAO.inTransaction relies on
				// getCurrentSession returning that thread's session.
				cfg.setProperty("hibernate.current_session_context_class", "thread");
				// Each entity the DAOs use must be listed here; a class left out is not mapped,
				// and queries naming it fail.
				for (Class<?> c : new Class<?>[] { SecurityRole.class, Provider.class, Branch.class, User.class,
						UserLT.class, UserHistory.class, Patient.class, Topic.class, TopicLT.class,
						AssessmentHistory.class, AuditTable.class, LockTable.class, Preference.class,
						SelectedMeasure.class }) {
					cfg.addAnnotatedClass(c);
				}
				SessionFactory sf = cfg.buildSessionFactory();
				// Seeding runs before the field is set, so a failure in building or seeding leaves
				// sessionFactory null and the next call starts over.
				seed(sf);
				sessionFactory = sf;
			} catch (javax.persistence.PersistenceException e) {
				// Wrapped in the project's HibernateException, the checked type that
				// getSessionFactory declares.
				throw new HibernateException("Cannot open the database", e);
			}
		}
		return sessionFactory;
	}

	/** Fills an empty database (one without security roles) with the seed data. */
	private void seed(SessionFactory sf) {
		// Uses a session from openSession, closed by try-with-resources, separate from the
		// per-thread current session.
		try (Session s = sf.openSession()) {
			s.beginTransaction();
			// The count is cast to Number because Hibernate picks its numeric type. Only a
			// database with no roles counts as empty, so one that has roles but lacks the other
			// seed rows is left as it is.
			if (((Number) s.createQuery("select count(*) from SecurityRole").uniqueResult()).intValue() == 0) {
				LogUtils.log("Empty database: creating the seed data", "com.eldano.jhaven.dao");
				SecurityRole admin = null;
				for (String[] r : SECURITY_ROLES) {
					SecurityRole role = new SecurityRole();
					role.setId(r[0]);
					role.setDescription(r[1]);
					s.save(role);
					// Keeps the System Administrator role for the seeded user below.
					if ("7".equals(r[0])) {
						admin = role;
					}
				}
				Provider agency = new Provider();
				agency.setFacilityId("1001");
				agency.setFacilityName("Home Health Agency");
				agency.setFacilityAddress1("100 Main Street");
				agency.setFacilityCity("Des Moines");
				agency.setFacilityStateCode("IA");
				agency.setFacilityZipCode("50309");
				agency.setFacilityCmsCertificationNumber("167001");
				// Rows are saved in reference order: the agency, then the branch that points at
				// it, then the user that points at both.
				s.save(agency);
				Branch branch = new Branch();
				branch.setBranchId("IAQ0000001");
				branch.setStateCode("IA");
				branch.setName("Main Branch");
				branch.setProvider(agency);
				branch.setCreateUser("SYSTEM");
				branch.setCreateDate(new java.util.Date());
				s.save(branch);
				// The activation date is today at midnight: a start at 14:35 gives today
				// 00:00:00.000.
				Calendar today = Calendar.getInstance();
				today.set(Calendar.HOUR_OF_DAY, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.SECOND, 0);
				today.set(Calendar.MILLISECOND, 0);
				User user = new User();
				user.setId("admin");
				// The password is stored only in the form that SecurityManager.encrypt returns.
				user.setPassword(SecurityManager.newInstance().encrypt("admin"));
				user.setFirstName("System");
				user.setLastName("Administrator");
				user.setSecurityRole(admin);
				user.setProvider(agency);
				user.setBranch(branch);
				user.setActivationDate(today.getTime());
				user.setShowHomeScreen("1");
				s.save(user);
			}
			// Commits whether or not seeding ran; when roles already existed, the transaction
			// holds only the count query.
			s.getTransaction().commit();
		}
	}
}
