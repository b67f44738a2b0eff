package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.scheduler.ScheduleUtil;
import com.wm.app.b2b.server.scheduler.ScheduledTask;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Services of the server's system package WmRoot (interface wm.server.schedule) that the deployer
 * calls: the user tasks of the scheduler. A task comes in the form that the scheduler's task
 * listing gives (ScheduleUtil.task2values), with its interval in seconds.
 */
public final class schedule {

    /** Input oid. Output validOid ("false" when there is no such task) and the task's values. */
    public static void getUserTask(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            ScheduledTask task = ScheduleManager.getTask(IDataUtil.getString(c, "oid"));
            IDataUtil.merge(ScheduleUtil.task2values(task), pipeline);
            IDataUtil.put(c, "validOid", "true");
        } catch (SQLException e) {
            if (e.getErrorCode() != ScheduleManager.SCHED_DB_INVALID_TASK_ID) {
                throw new ServiceException(e);
            }
            IDataUtil.put(c, "validOid", "false");
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /**
     * Inputs type (once, repeat or complex), service, description, target, runAsUser, lateness
     * (minutes), latenessAction, doNotOverlap, startDate and endDate (ms), interval (s), the masks
     * of a complex task, inputs, and customTaskID: the id the new task keeps.
     */
    public static void addUserTask(IData pipeline) throws ServiceException {
        save(pipeline, null);
    }

    /** The inputs of addUserTask, with oid: the task changed. */
    public static void updateUserTask(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String oid = IDataUtil.getString(c, "oid");
        c.destroy();
        save(pipeline, oid);
    }

    private static void save(IData pipeline, String oid) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            String type = IDataUtil.getString(c, "type");
            String desc = IDataUtil.getString(c, "description");
            String svc = IDataUtil.getString(c, "service");
            String target = IDataUtil.getString(c, "target");
            String user = IDataUtil.getString(c, "runAsUser");
            long lateness = ScheduleUtil.l2lateness(number(c, "lateness", 0));
            int lateAction = (int) number(c, "latenessAction", 0);
            boolean rfe = "true".equals(IDataUtil.getString(c, "doNotOverlap"));
            long start = number(c, "startDate", -1);
            long end = number(c, "endDate", -1);
            long interval = number(c, "interval", 0) * 1000L;
            IData inputs = IDataUtil.getIData(c, "inputs");
            boolean pinnable = "true".equals(IDataUtil.getString(c, "$pinnable"));
            String[] pinned = IDataUtil.getStringArray(c, "$pinnedNodes");
            boolean internal = "true".equals(IDataUtil.getString(c, "$internalTask"));
            String id = IDataUtil.getString(c, "customTaskID");
            int state = ScheduledTask.STATE_READY;
            if ("once".equals(type)) {
                if (oid != null) {
                    ScheduleManager.updateOneTimeTask(oid, desc, svc, target, user, lateness, lateAction, start, inputs, pinnable, pinned, internal);
                } else {
                    ScheduleManager.addOneTimeTask(desc, svc, target, user, lateness, lateAction, start, inputs, pinnable, pinned, internal, id, state);
                }
            } else if ("complex".equals(type)) {
                long min = number(c, "minuteMask", 0);
                int hour = (int) number(c, "hourMask", 0);
                int dom = (int) number(c, "dayOfMonthMask", 0);
                int dow = (int) number(c, "dayOfWeekMask", 0);
                int month = (int) number(c, "monthMask", 0);
                if (oid != null) {
                    ScheduleManager.updateComplexTask(oid, desc, svc, target, user, lateness, lateAction, min, hour, dom, dow, month,
                            rfe, start, end, inputs, pinnable, pinned, internal);
                } else {
                    ScheduleManager.addComplexTask(desc, svc, target, user, lateness, lateAction, min, hour, dom, dow, month,
                            rfe, start, end, inputs, pinnable, pinned, internal, id, state);
                }
            } else if (oid != null) {
                ScheduleManager.updateRepeatingTask(oid, desc, svc, target, user, lateness, lateAction, interval, rfe, start, end,
                        inputs, pinnable, pinned, internal);
            } else {
                ScheduleManager.addRepeatingTask(desc, svc, target, user, lateness, lateAction, interval, rfe, start, end,
                        inputs, pinnable, pinned, id, internal, state);
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /** Input oid. Output taskSuspended: whether the task was suspended. */
    public static void suspendUserTask(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            IDataUtil.put(c, "taskSuspended", Boolean.toString(ScheduleManager.suspendTask(IDataUtil.getString(c, "oid"))));
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /** Input oid: the suspended task runs again. */
    public static void wakeupUserTask(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            ScheduleManager.resumeTask(IDataUtil.getString(c, "oid"));
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /** A number given as text or as a number object; the default when absent or empty. */
    private static long number(IDataCursor c, String key, long dflt) {
        Object o = IDataUtil.get(c, key);
        String s = o == null ? null : o.toString().trim();
        return s == null || s.isEmpty() ? dflt : Long.parseLong(s);
    }

    /**
     * Outputs tasks (the one-time and repeating user tasks) and extTasks (the complex ones), each
     * task in the form of the scheduler's task listing.
     */
    public static void getUserTaskList(IData pipeline) throws ServiceException {
        List<IData> tasks = new ArrayList<IData>();
        List<IData> extTasks = new ArrayList<IData>();
        try {
            for (ScheduledTask task : ScheduleManager.getTasks(false, false)) {
                (task.getType() == ScheduledTask.TYPE_COMPLEX ? extTasks : tasks).add(ScheduleUtil.task2values(task));
            }
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "tasks", tasks.toArray(new IData[0]));
        IDataUtil.put(c, "extTasks", extTasks.toArray(new IData[0]));
        c.destroy();
    }
}
