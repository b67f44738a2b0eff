package pub;

import com.talrero.sc.distributedlocking.LockType;
import com.wm.app.b2b.server.DataStore;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Java services of the system package WmPublic (interface pub.storage): a package's services keep
 * documents ("value") under a "key" of a storage "context" in the data store, with its locks
 * (lockType SHARED or EXCLUSIVE, waiting up to "wait" milliseconds). A lock is held by the session
 * and thread that took it, until unlock or releaseLocks.
 */
public final class storage {

	/** Keeps the value under the key. */
	public static final void insert(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			DataStore.insert(IDataUtil.getString(c, "context"), IDataUtil.getString(c, "key"), IDataUtil.getIData(c, "value"));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** Reads the value of the key with a lock of lockType, which stays held while the key is there; no value when it is not. */
	public static final void select(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			IData value = DataStore.select(IDataUtil.getString(c, "context"), IDataUtil.getString(c, "key"), lockType(c),
					IDataUtil.getInt(c, "wait", 0));
			if (value != null) {
				IDataUtil.put(c, "value", value);
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** Replaces the value of the key. */
	public static final void update(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			DataStore.update(IDataUtil.getString(c, "context"), IDataUtil.getString(c, "key"), IDataUtil.getIData(c, "value"),
					IDataUtil.getInt(c, "wait", 0));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** Removes the key and its value. */
	public static final void delete(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			DataStore.delete(IDataUtil.getString(c, "context"), IDataUtil.getString(c, "key"), IDataUtil.getInt(c, "wait", 0));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** The keys of the context. */
	public static final void getKeys(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			IDataUtil.put(c, "keys", DataStore.getKeys(IDataUtil.getString(c, "context")));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** Locks the key (without a key, the context) with lockType: its lockId. */
	public static final void lock(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			IDataUtil.put(c, "lockId", DataStore.lock(lockType(c), IDataUtil.getString(c, "context"), IDataUtil.getString(c, "key"),
					IDataUtil.getInt(c, "wait", 0)));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** Releases this holder's lock of the key (without a key, of the context). */
	public static final void unlock(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			DataStore.unlock(IDataUtil.getString(c, "context"), IDataUtil.getString(c, "key"));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** Removes the context with all its keys: the count of values removed. */
	public static final void deleteContext(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			IDataUtil.put(c, "count", String.valueOf(DataStore.deleteContext(IDataUtil.getString(c, "context"), IDataUtil.getInt(c, "wait", 0))));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** The locks ("locks": id, target, holder, type, count, time) of the target, else of the holder, else all. */
	public static final void listLocks(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			String target = IDataUtil.getString(c, "target");
			IData[] locks = target != null ? DataStore.listLocksForTarget(target) : DataStore.listLocksByHolder(IDataUtil.getString(c, "holder"));
			if (locks != null) {
				IDataUtil.put(c, "locks", locks);
			}
		} finally {
			c.destroy();
		}
	}

	/** Releases the lock of "id" ("released"), else all the locks of the holder ("count"). */
	public static final void releaseLocks(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		String id = IDataUtil.getString(c, "id");
		if (id != null) {
			IDataUtil.put(c, "released", String.valueOf(DataStore.releaseLockById(id)));
		} else {
			IDataUtil.put(c, "count", String.valueOf(DataStore.releaseLocksByHolder(IDataUtil.getString(c, "holder"))));
		}
		c.destroy();
	}

	private static LockType lockType(IDataCursor c) {
		String type = IDataUtil.getString(c, "lockType");
		return type == null ? LockType.SHARED : LockType.valueOf(type);
	}
}
