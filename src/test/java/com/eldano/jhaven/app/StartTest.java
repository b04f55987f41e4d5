package com.eldano.jhaven.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;
import org.junit.Test;

import com.eldano.jhaven.dao.ProviderDAO;
import com.eldano.jhaven.dao.dt.User;
import com.eldano.jhaven.test.TestSupport;

public class StartTest {

	/** An empty database gets schema and seed data, and the sign-in puts the administrator in the session. */
	@Test
	public void firstStartSignsInTheSeededAdministrator() throws Exception {
		TestSupport.signIn();
		User user = (User) SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId())
				.getAttribute("USER");
		assertNotNull(user);
		assertEquals("admin", user.getId());
		assertEquals("System Administrator", user.getSecurityRole().getDescription());
		CriteriaQuery seeded = new CriteriaQuery(); // other test classes add agencies to the shared database
		seeded.add(Restrictions.eq("facilityId", "1001"));
		assertEquals(1, new ProviderDAO().find(seeded).size());
	}
}
