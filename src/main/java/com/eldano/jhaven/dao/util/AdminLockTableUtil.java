package com.eldano.jhaven.dao.util;

import java.util.Date;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.util.LogUtils;

import com.eldano.jhaven.dao.LockTableDAO;
import com.eldano.jhaven.dao.dt.LockTable;
import com.eldano.jhaven.dao.dt.User;

/**
 * The row lock of one record of an editor's table ("patient", "branch", "provider", "user") for
 * the signed-in user. Locks exist only in client mode; outside it nothing is locked.
 */
public class AdminLockTableUtil {

	private final String id;

	private final String table;

	private final boolean client;

	/** id: the record (null when only doRecordUnlock is used). */
	public AdminLockTableUtil(String id, String table, boolean client) {
		this.id = id;
		this.table = table;
		this.client = client;
	}

	/** Whether anybody holds the lock of the record. */
	public boolean isLocked() {
		return client && !LockTableUtil.getRowLocks(id, table, false).isEmpty();
	}

	public boolean isLockedByCurrentUser() {
		return client && !LockTableUtil.getRowLocks(id, table, true).isEmpty();
	}

	/** Releases every lock that the user holds on the table, whatever the record. */
	public void doRecordUnlock(Shell shell, User user) {
		if (!client) {
			return;
		}
		List<LockTable> locks = LockTableUtil.getRowLocks(null, table, false);
		locks.removeIf(lock -> !lock.getUserId().equalsIgnoreCase(user.getId()));
		try {
			new LockTableDAO().delete(locks.toArray(new LockTable[0]));
		} catch (PersistenceException e) {
			LogUtils.log("Cannot release the " + table + " locks of " + user.getId(), "com.eldano.jhaven.dao", e);
		}
	}

	/** Locks the record for the signed-in user unless somebody holds its lock already. */
	public void doRecordLockIfNotLocked() {
		if (!client || isLocked()) {
			return;
		}
		LockTable lock = new LockTable();
		lock.setId(id);
		lock.setTableName(table);
		lock.setUserId(LockTableUtil.getCurrentUserId());
		lock.setLockDate(new Date());
		try {
			new LockTableDAO().save(lock);
		} catch (PersistenceException e) {
			// another program took the lock first
			LogUtils.log("Cannot lock " + table + " " + id, "com.eldano.jhaven.dao", e);
		}
	}
}
