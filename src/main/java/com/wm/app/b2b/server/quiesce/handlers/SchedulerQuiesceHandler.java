package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.profile.Asset;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetStatus;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps, while the server is quiesced, one asset for each scheduled task: its logical status is
 * whether the task is meant to run (not suspended), its physical status whether it may run now.
 * Changes made to tasks during quiesce mode are recorded here, and resume brings back the tasks
 * that are meant to run. Child tasks are linked to their parent task.
 */
public class SchedulerQuiesceHandler implements QuiesceAssetHandler {

    /** The task state of a suspended task. */
    private static final int SUSPENDED = 2;

    private final Map<String, Asset> _assets = new HashMap<String, Asset>();
    private final Map<String, String> _parentOfChild = new HashMap<String, String>();

    @Override
    public AssetType interestedAssetType() {
        return AssetType.SCHEDULED_TASK;
    }

    @Override
    public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS isStatus) {
        QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(interestedAssetType());
        try {
            ScheduledTask[] tasks = ScheduleManager.getTasks(false, false);
            if (tasks != null) {
                for (ScheduledTask task : tasks) {
                    createAssetQuiesceMode(task.getUUID(), task.getState());
                    if (task.getUUIDRef() != null) {
                        addParentChildScheduledTask(task.getUUID(), task.getUUIDRef());
                    }
                }
            }
        } catch (Exception e) {
            report.setStatusFailure(e.getMessage());
        }
        return report;
    }

    @Override
    public QuiesceAssetHandlerReport resumeAssets() {
        QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(interestedAssetType());
        List<Asset> toResume = new ArrayList<Asset>();
        synchronized (this) {
            for (Asset a : _assets.values()) {
                if (a.isLogicallyEnabled() && !a.isPhysicallyEnabled()) {
                    toResume.add(a);
                }
            }
            _assets.clear();
            _parentOfChild.clear();
        }
        for (Asset a : toResume) {
            try {
                ScheduledTask task = ScheduleManager.getTask(a.getAssetName());
                if (task != null) {
                    ScheduleManager.resumeTaskQuiesceMode(task);
                }
            } catch (Exception e) {
                report.addFailedAsset(new Asset(a.getAssetName(), AssetType.SCHEDULED_TASK));
            }
        }
        return report;
    }

    /** Records a task of the given state; while quiesced it may not run. */
    public synchronized void createAssetQuiesceMode(String uuid, int state) {
        Asset a = new Asset(uuid, AssetType.SCHEDULED_TASK);
        a.setLogicalStatus(state == SUSPENDED ? AssetStatus.LOGICALLY_DISABLED : AssetStatus.LOGICALLY_ENABLED);
        a.setPhysicalStatus(AssetStatus.PHYSICALLY_DISABLED);
        _assets.put(uuid, a);
    }

    public synchronized void addParentChildScheduledTask(String childUuid, String parentUuid) {
        _parentOfChild.put(childUuid, parentUuid);
    }

    /** Forgets the child tasks of parentUuid. */
    public synchronized void removeAllChildTask(String parentUuid) {
        List<String> children = childrenOf(parentUuid);
        for (String child : children) {
            _parentOfChild.remove(child);
            _assets.remove(child);
        }
    }

    /** Forgets a task that was deleted or has no more runs, with its children. */
    public synchronized void removeAsset(String uuid, String uuidRef) {
        removeAllChildTask(uuid);
        _assets.remove(uuid);
        _parentOfChild.remove(uuid);
    }

    /** The task and its children were suspended: they are not to run on resume. */
    public synchronized void suspendTaskQuiesceMode(String uuid) {
        setStatus(uuid, AssetStatus.LOGICALLY_DISABLED, null);
        for (String child : childrenOf(uuid)) {
            setStatus(child, AssetStatus.LOGICALLY_DISABLED, null);
        }
    }

    /** The task was resumed while quiesced: it will run once the server is active. */
    public synchronized void resumeTaskQMLogical(String uuid) {
        setStatus(uuid, AssetStatus.LOGICALLY_ENABLED, null);
    }

    /** The task was resumed in the database as well: it needs nothing more on resume. */
    public synchronized void resumeTaskQMLogicalPhysical(String uuid) {
        setStatus(uuid, AssetStatus.LOGICALLY_ENABLED, AssetStatus.PHYSICALLY_ENABLED);
    }

    public synchronized boolean isLogigallyDisabled(String uuid) {
        Asset a = _assets.get(uuid);
        return a != null && !a.isLogicallyEnabled();
    }

    /** The tasks that may run while the server is quiesced: those resumed in the database. */
    public synchronized Set<String> getAllEnabledTask() {
        Set<String> enabled = new TreeSet<String>();
        for (Asset a : _assets.values()) {
            if (a.isPhysicallyEnabled()) {
                enabled.add(a.getAssetName());
            }
        }
        return enabled;
    }

    /**
     * The condition, followed by " AND ", that limits the scheduler's task query to the tasks that
     * may run while quiesced, e.g. "UUID IN ('a','b') AND ". The task ids are the scheduler's own,
     * quoted as SQL string literals.
     */
    public synchronized String getUpdateTaskQueryQuiesceMode() {
        StringBuilder sb = new StringBuilder("UUID IN (");
        boolean first = true;
        for (String uuid : getAllEnabledTask()) {
            sb.append(first ? "'" : ",'").append(uuid.replace("'", "''")).append('\'');
            first = false;
        }
        if (first) {
            sb.append("NULL");
        }
        return sb.append(") AND ").toString();
    }

    /** The suspended state when the task was suspended during quiesce mode, else null. */
    public synchronized Integer getScheduleTaskStatus(ScheduledTask task) {
        Asset a = (task == null) ? null : _assets.get(task.getUUID());
        return (a != null && !a.isLogicallyEnabled()) ? Integer.valueOf(SUSPENDED) : null;
    }

    private void setStatus(String uuid, AssetStatus logical, AssetStatus physical) {
        Asset a = _assets.get(uuid);
        if (a == null) {
            a = new Asset(uuid, AssetType.SCHEDULED_TASK);
            a.setPhysicalStatus(AssetStatus.PHYSICALLY_DISABLED);
            _assets.put(uuid, a);
        }
        a.setLogicalStatus(logical);
        if (physical != null) {
            a.setPhysicalStatus(physical);
        }
    }

    private List<String> childrenOf(String parentUuid) {
        List<String> children = new ArrayList<String>();
        for (Map.Entry<String, String> e : _parentOfChild.entrySet()) {
            if (e.getValue().equals(parentUuid)) {
                children.add(e.getKey());
            }
        }
        return children;
    }
}
