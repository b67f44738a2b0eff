package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.text.UUID;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.joda.time.DateTime;

/**
 * A generic scheduled task.  All tasks require only that they are able
 * to calculate the next time that their associated service is to be run.
 *
 */
public class ScheduledTask {

    /**
     * Special target values that name every server or any single server rather than one group.
     */
    public static final String TARGET_ALL = "$all";
    public static final String TARGET_ANY = "$any";

    public static final int LATENESS_ORIGINAL = 0;
    public static final int LATENESS_NOW = 1;
    public static final int LATENESS_SUSPEND = 2;

    public static final int STATE_READY = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_SUSPENDED = 2;
    public static final int STATE_DELETED = 3;

    public static final int TYPE_ONETIME = 0;
    public static final int TYPE_SIMPLE = 1;
    public static final int TYPE_COMPLEX = 2;

    /**
     * The delimiter for the pinned nodes string representation.
     */
    public static final String PINNED_NODES_DELIM = ";"; 

    /**
     * The UUID of the task.  This is guaranteed to be unique.
     */
    private String gUUID;

    /**
     * The description of the task. This is human readable and not guaranteed
     * to be unique.
     */
    private String gDescription;

    /**
     * The service that will be run for this task.
     */
    private String gService;

    /**
     * The Server Group this can run on
     */
    private String gTarget;

    /**
     * The user name for this task.
     */
    private String gUser;

    /**
     * Generates a string to represent a task, using the long format.
     * @return the string for a task
     */
    public String toString()
    {
        // call the newer version
        return toStringLongFormat();
    }

    /**
     * Generates a string to represent a task. This version is the version
     * that was originally created and left unchanged for a reference.
     * @return the string for a task
     */
    public String toStringLegacy()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Task: \n");
        sb.append("---\tuuid\t="+gUUID+'\n');
        sb.append("---\tdescription\t="+gDescription+'\n');
        sb.append("---\tservice\t="+gService+'\n');
        sb.append("---\ttarget\t="+gTarget+'\n');
        sb.append("---\tuser\t="+gUser+'\n');
        // format type
        String ty = "unknown";
        switch (getType())
        {
            case TYPE_COMPLEX:
                ty ="COMPLEX";
                break;
            case TYPE_ONETIME:
                ty ="ONETIME";
                break;
            case TYPE_SIMPLE:
                ty ="SIMPLE";
                break;
            default:
                break;
        }
        sb.append("---\ttype\t="+ty+'\n');
        // format state
        String st = "unknown";
        switch (gState)
        {
            case STATE_DELETED:
                st ="DELETED";
                break;
            case STATE_READY:
                st ="READY";
                break;
            case STATE_RUNNING:
                st ="RUNNING";
                break;
            case STATE_SUSPENDED:
                st ="SUSPENDED";
                break;
            default:
                break;
        }
        sb.append("---\tstate\t="+st+'\n');
        sb.append("---\ton\t="+gRunningOn+'\n');
        sb.append("---\tuuidref\t="+gUUIDref+'\n');
        sb.append("---\tgNextRun\t="+((gTime == null) ? null : new Timestamp(gTime.gNextRun))+'\n');
        sb.append("---\tgetRunFromEnd\t="+getRunFromEnd()+'\n');
        sb.append("---\tlaststacktrace\t="+gLastStackTrace+'\n');
        return sb.toString();
    }

    /**
     * Generates a string to represent a task. This version shows every
     * field on its own labelled line.
     * @return the string for a task
     */
    public String toStringLongFormat()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("Task").append('\n');
        addField(sb, "uuid",            gUUID,           true);
        addField(sb, "description",     gDescription,    true);
        addField(sb, "service",         gService,        true);
        addField(sb, "target",          gTarget,         true);
        addField(sb, "user",            gUser,           true);
        // format type
        String ty = "unknown";
        switch (getType())
        {
            case TYPE_COMPLEX:
                ty ="COMPLEX";
                break;
            case TYPE_ONETIME:
                ty ="ONETIME";
                break;
            case TYPE_SIMPLE:
                ty ="SIMPLE";
                break;
            default:
                break;
        }
        addField(sb, "type",            ty,             true);
        // format state
        String st = "unknown";
        switch (gState)
        {
            case STATE_DELETED:
                st ="DELETED";
                break;
            case STATE_READY:
                st ="READY";
                break;
            case STATE_RUNNING:
                st ="RUNNING";
                break;
            case STATE_SUSPENDED:
                st ="SUSPENDED";
                break;
            default:
                break;
        }
        addField(sb, "state",           st,             true);
        addField(sb, "runningOn",       gRunningOn,     true);
        addField(sb, "uuidRef",         gUUIDref,       true);
        addField(sb, "nextRun",         (gTime == null) ? null : new DateTime(gTime.gNextRun),        true);
        addField(sb, "runFromEnd",      getRunFromEnd(),       true);

        // the last field gets no trailing EOLN
        addField(sb, "lastStackTrace",  gLastStackTrace, false);

        return sb.toString();
    }

    /**
     * Utility method for adding a target value to a string buffer.
     * @param sb the string buffer
     * @param name the name of the field
     * @param value the field value
     * @param appendEoln flag if an EOLN is appended to the field value
     */
    private void addField(StringBuilder sb, String name, Object value, boolean appendEoln)
    {
        // Names are left-aligned in a 14-char column so the values line up.
        String str = String.format("  %-14s: %s", name, String.valueOf(value));
        sb.append(str);
        if (appendEoln) sb.append('\n');
    }

    /**
     * A description of the lateness (in milliseconds) of this task.
     * Tasks that are run this number of milliseconds after they should
     * have are considered late.
     */
    private long gLateness;

    /**
     * The action to take when this task is late.
     */
    private int gLatenessAction;

    /**
     * The time when this task is to be run.
     */
    private BaseTime gTime;

    /**
     * The current state of the task.
     */
    private int gState;

    /**
     * The server that this task is running on.
     */
    private String gRunningOn;

    /**
     * The UUID used for a reference.
     */
    private String gUUIDref;

    private String gLastError = null;
    private String gLastStackTrace = null;

    private IData  gInputs = null;

    /**
     * Null means no pinned nodes; setPinnedNodes(String) never stores an empty array.
     */
    private String[] gPinnedNodes = null;

    private boolean gPinnable = false;

    private boolean gInternalTask = false;

    private long gLastUpdated;

    public void setLastUpdated(long gLastUpdated) {
        this.gLastUpdated = gLastUpdated;
    }

    /**
     * Create a new Task with the given description, service, target, user
     * and lateness settings.
     *
     * @param svc the name of the service to run
     */
    public ScheduledTask(String desc, String svc, String target, String user, long lateness, int latenessAction)
    {
        // The UUID, time and state are not set here; callers must set them afterwards.
        update(desc, svc, target, user, lateness, latenessAction);
    }

    public void update(String desc, String svc, String target, String user, long lateness, int latenessAction)
    {
        gService        = svc;
        gDescription    = desc;
        gTarget         = target;
        gUser           = user;
        gLateness       = lateness;
        gLatenessAction = latenessAction;
    }

    /**
     * Set the time that this should run.
     *
     * @param time the base time that should be used
     */
    public void setTime(BaseTime time)
    {
        gTime = time;
    }

    /**
     * Set the server name that this task is running on.
     *
     * @param on the name of the server that this task is running on
     */
    public void setRunningOn(String on)
    {
        gRunningOn = on;
    }

    /**
     * Set the UUID of another task that is referenced by this task.
     *
     * @param ref the UUID of the reference task
     */
    public void setUUIDRef(String ref)
    {
        if (ref != null)
        {
            // The reference is stored trimmed; a null reference leaves the previous value in
            // place.
            gUUIDref = ref.trim();
        }
    }

    /**
     * Set the state of the task.
     *
     * @param state the state of the task
     */
    public void setState(int state)
    {
        gState = state;
    }

    /**
     * Set the UUID directly.
     *
     * @param uuid the UUID to set
     * @return the UUID that was set
     */
    public String setUUID(String uuid)
    {
        if (uuid == null)
        {
            gUUID = UUID.generateFormatted();
        }
        else
        {
            gUUID = uuid;
        }
        return gUUID;
    }

    /**
     * Sets whether the task is pinnable. Only applies when the target is
     * TARGET_ANY.
     *
     * @param pinnable
     *         If true, then the task is pinnable, and by being pinnable, it
     *           can be executed on any node irrespective of the target.
     *         If false, then it is not pinnable, and can only be executed on
     *           the target mentioned.
     */
    public void setPinnable(boolean pinnable)
    {
        // The flag is ignored unless the target is TARGET_ANY, so the target must be set before
        // this call.
        if (ScheduledTask.TARGET_ANY.equals(gTarget))
        {
            gPinnable = pinnable;
        }
    }

    /**
     * Returns whether the task is pinnable.
     */
    public boolean isPinnable()
    {
        return gPinnable;
    }

    /**
     * Sets the list of nodes on which a pinnable task is allowed to execute.
     *
     * The pinned nodes can only be set when the target is TARGET_ANY.
     *
     * @param pinnedNodesStr The pinned nodes as a semi-colon delimited string.
     */
    public void setPinnedNodes(String pinnedNodesStr)
    {
        // Any other target leaves the current pinned nodes unchanged. A null string here throws
        // from StringTokenizer.
        if (ScheduledTask.TARGET_ANY.equals(gTarget))
        {
            // A set drops duplicate and blank node names, so the stored order is not the input
            // order.
            Set<String> pinnedNodes = new HashSet<String>();
            StringTokenizer pinnedNodesTokenizer = new StringTokenizer(pinnedNodesStr, ScheduledTask.PINNED_NODES_DELIM);
            while (pinnedNodesTokenizer.hasMoreTokens())
            {
                String pinnedNode = pinnedNodesTokenizer.nextToken();
                String pinnedNodeTrimmed = pinnedNode.trim();
                if (pinnedNodeTrimmed.length() > 0)
                {
                    pinnedNodes.add(pinnedNodeTrimmed);
                }
            }
            // An input with no usable names stores null rather than an empty array.
            String[] pinnedNodesArr = pinnedNodes.size() > 0 ? pinnedNodes.toArray(new String[pinnedNodes.size()]) : null;
            gPinnedNodes = pinnedNodesArr;
        }
    }

    /**
     * @see ScheduledTask#setPinnedNodes(String)
     *
     * @param pinnedNodes The pinned nodes as an array
     */
    public void setPinnedNodes(String[] pinnedNodes)
    {
        if (ScheduledTask.TARGET_ANY.equals(gTarget))
        {
            // The array is stored as given, without trimming or removing duplicates.
            gPinnedNodes = pinnedNodes;
        }
    }

    /**
     * Adds nodes to the pinned nodes when the target is TARGET_ANY.
     *
     * @param additionalPinnedNodes The pinned nodes to add as an array
     */
    public void addPinnedNodes(String[] additionalPinnedNodes)
    {
        if (ScheduledTask.TARGET_ANY.equals(gTarget))
        {
            if (gPinnedNodes == null)
            {
                // The given array is stored directly, so later changes to it change the task's
                // pinned nodes.
                gPinnedNodes = additionalPinnedNodes;
            }
            else
            {
                // Existing and added nodes are merged through a set, so duplicates go away and the
                // order is lost.
                Set<String> pinnedNodes = new HashSet<String>();

                for(String originalPinnedNode: gPinnedNodes)
                {
                    pinnedNodes.add(originalPinnedNode);
                }
                for(String pinnedNode: additionalPinnedNodes)
                {
                    pinnedNodes.add(pinnedNode);
                }

                if (pinnedNodes.size() > 0)
                {
                    String[] newPinnedNodes = pinnedNodes.toArray(new String[pinnedNodes.size()]);
                    gPinnedNodes = newPinnedNodes;
                }

            }
        }
    }

    /**
     * Checks the node if present in the list of pinned nodes.
     *
     * Returns true if the node is found in the list of pinned nodes.
     */
    public boolean isNodePresentInPinnedNodes(String node)
    {
        // A target other than TARGET_ANY places no limit, so every node counts as present.
        boolean result=true;

        if(ScheduledTask.TARGET_ANY.equals(gTarget))
        {
            result=false;

            // With TARGET_ANY and no pinned nodes set, no node is present.
            if (gPinnedNodes != null)
            {
                for(String pinnedNode: gPinnedNodes)
                {
                    if (node!= null  &&  node.equals(pinnedNode))
                    {
                        result=true;
                        break;
                    }
                }
            }
        }
        return result;
    }


    /**
     * Get the next UUID.
     *
     * @return the next UUID
     */
    public static String getNextUUID()
    {
        return UUID.generateFormatted();
    }

    /**
     * Set the UUID to the next UUID returned.
     *
     * @return the next UUID
     */
    public String setUUID()
    {
        return setUUID(null);
    }

    public void setNextRun(long nextRun)
    {
        if (gTime != null)
        {
            // Without a time object the call is silently ignored.
            gTime.gNextRun = nextRun;
        }
    }

    /**
     * Get the UUID for this task.
     *
     * @return the UUID for this task
     */
    public String getUUID()
    {
        return gUUID;
    }

    /**
     * Get the description of this task
     *
     * @return the description of this task
     */
    public String getDescription()
    {
        return gDescription;
    }

    /**
     * Get the service associated with this task
     *
     * @return the service associated with this task
     */
    public String getService()
    {
        return gService;
    }

    /**
     * Get the target this is scheduled to run on
     *
     * @return the target
     */
    public String getTarget()
    {
        return gTarget;
    }

    /**
     * Get the user that this task is to run as
     *
     * @return the user that this task is to run as
     */
    public String getUser()
    {
        return gUser;
    }

    /**
     * Get the state associated with this task
     *
     * @return the state
     */
    public int getState()
    {
        return gState;
    }

    /**
     * Get that server that this task is running on.
     *
     * @return the  server that this task is running on
     */
    public String getRunningOn()
    {
        return gRunningOn;
    }

    /**
     * Get the UUID that is referenced by this task
     *
     * @return the UUID that is referenced by this task
     */
    public String getUUIDRef()
    {
        if (gUUIDref != null)
        {
            return gUUIDref.trim();
        }
        return null;
    }

    /**
     * Get the lateness of this task.
     *
     * @return the lateness of this task
     */
    public long getLateness()
    {
        return gLateness;
    }

    /**
     * Get the lateness action of this task.
     *
     * @return the lateness action of this task
     */
    public int getLatenessAction()
    {
        return gLatenessAction;
    }

    /**
     * Get the type of this task
     *
     * @return the type of this task
     */
    public int getType()
    {
        if (gTime == null)
        {
            // A task with no time object reports itself as one-time.
            return TYPE_ONETIME;
        }
        return gTime.getType();
    }

    /**
     * Get the scheduling time associated with this task.
     *
     * @return the scheduling time associated with this task
     */
    public BaseTime getTime()
    {
        return gTime;
    }

    /**
     * Get the pinned nodes associated with a pinnable task.
     */
    public String[] getPinnedNodes()
    {
        return gPinnedNodes;
    }

    /**
     * Get the pinned nodes associated with a pinnable task as a single semicolon
     * delimited string.
     */
    public String getPinnedNodesAsString()
    {
        return createPinnedNodesString(gPinnedNodes);
    }

    /**
     * Get the next time that this task should run.  This will return 0 if
     * there is no time set for this task.
     *
     * @throws ServiceException subclasses can throw an exception
     * @return the next time that this task should run
     */
    public long updateNextRun() throws ServiceException
    {
        if (gTime == null)
        {
            return 0;
        }

        // if we are not running from the end and the next run is still
        // in the future, keep it
        if ((!getRunFromEnd()) && (gTime.getNextRun() > System.currentTimeMillis()))
        {
            return gTime.getNextRun();
        }

        // calculate the next run time until it lies in the future.
        do
        {
            // Stepping repeats so that missed runs after downtime are skipped rather than run one
            // after another.
            gTime.calcNextTime();
        }
        while ((gTime.getNextRun() > 0) && (gTime.getNextRun() <= System.currentTimeMillis()));

        return gTime.getNextRun();
    }

    /**
     * Get the next run time in a long
     *
     * @return the next run time in a long
     */
    public long getNextRun()
    {
        if (gTime == null)
        {
            return 0;
        }
        return gTime.getNextRun();
    }

    /**
     * Get whether this task is to be run directly from the end time.
     *
     * @return whether this task is to be run directly from the end time
     */
    public boolean getRunFromEnd()
    {
        if (gTime == null)
        {
            return false;
        }

        // Only simple and complex times carry the flag; one-time tasks always report false.
        switch (getType())
        {
            case TYPE_SIMPLE:
                return ((Simple)gTime).runFromEnd;
            case TYPE_COMPLEX:
                return ((Mask)gTime).runFromEnd;
        }
        return false;
    }

    /**
     * Get when this task was configured to become active
     *
     * @return when this task is scheduled to become active
     */
    public long getStart()
    {
        if (gTime == null)
        {
            return 0;
        }
        return gTime.getStart();
    }

    /**
     * Get when this task was configured to expire
     *
     * @return when this task expires
     */
    public long getEnd()
    {
        if (gTime == null)
        {
            return 0;
        }
        return gTime.getEnd();
    }

    /**
     * Is this task expired
     *
     * @return whether this task is expired.
     */
    public boolean isExpired()
    {
        if (gTime == null)
        {
            return false;
        }
        return gTime.isExpired();
    }

    public boolean isReady()
    {
        if (gTime == null)
        {
            return false;
        }
        return gTime.isReady();
    }

    /**
     * would be interval when simple and zero if not
     * @return interval
     */
    public long getInterval()
    {
        if (getType() == TYPE_SIMPLE)
        {
            return ((Simple)gTime).interval;
        }
        return 0;
    }

    /**
     * Get the months in this task are to run on.
     *
     * @return the months that this task is to run on
     */
    public int getMonthMask()
    {
        // The type is checked before the cast, so non-complex times never reach the Mask cast.
        if (getType() != TYPE_COMPLEX)
        {
            return 0;
        }

        if (gTime == null)
        {
            return 0;
        }
        return ((Mask)gTime).monthMask;
    }

    /**
     * Get the week days that this task is to run on.
     *
     * @return the week days that this task is to run on
     */
    public int getWeekDayMask()
    {
        if (getType() != TYPE_COMPLEX)
        {
            return 0;
        }

        if (gTime == null)
        {
            return 0;
        }
        return ((Mask)gTime).dayOfWeekMask;
    }

    /**
     * Get the month days that this task is to run on.
     *
     * @return the month days that this task is to run on
     */
    public int getDayMask()
    {
        if (getType() != TYPE_COMPLEX)
        {
            return 0;
        }

        if (gTime == null)
        {
            return 0;
        }
        return ((Mask)gTime).dayOfMonthMask;
    }

    /**
     * Get the hours that this task is to run on.
     *
     * @return the hours that this task is to run on
     */
    public int getHourMask()
    {
        if (getType() != TYPE_COMPLEX)
        {
            return 0;
        }

        if (gTime == null)
        {
            return 0;
        }
        return ((Mask)gTime).hourMask;
    }

    /**
     * Get the minutes that this task is to run on.
     *
     * @return the minutes that this task is to run on
     */
    public long getMinuteMask()
    {
        if (getType() != TYPE_COMPLEX)
        {
            return 0;
        }

        if (gTime == null)
        {
            return 0;
        }
        return ((Mask)gTime).minuteMask;
    }

    /**
     * Set the last error fields.
     * @param lastError lastError
     * @param lastStackTrace lastStackTrace
     */
    public void setError(String lastError, String lastStackTrace)
    {
        gLastError = lastError;
        gLastStackTrace = lastStackTrace;
    }

    /**
     * Return the last error.
     * @return last error that was set
     */
    public String getLastError()
    {
        return gLastError;
    }

    /**
     * Return the last stack trace for the last error.
     * @return last stack trace that was set
     */
    public String getLastStackTrace()
    {
        return gLastStackTrace;
    }

    /**
      * Set the inputs to be passed to the service
      * @param inputs input to the service supplied by a user
      */
    public void setInputs(IData  inputs)
    {
        gInputs = inputs;
    }

    /**
     * Return the inputs associated with the task
     * @return the inputs associated with the task
     */
    public IData getInputs()
    {
        return gInputs;
    }

    /**
     * Creates the canonical pinned nodes string representation for the given array of nodes.
     *
     * @param nodes the array of nodes
     */
    public static String createPinnedNodesString(String[] nodes)
    {
        String result = null;

        StringBuffer resultBuffer = null;
        if (nodes != null)
        {
            // The buffer starts with the delimiter, so ["a","b"] gives ";a;b;" and an empty array
            // gives ";". A null array gives null.
            resultBuffer = new StringBuffer(ScheduledTask.PINNED_NODES_DELIM);

            for(String pinnedNode: nodes)
            {
              resultBuffer.append(pinnedNode).append(ScheduledTask.PINNED_NODES_DELIM);
            }
        }

        if (resultBuffer != null)
        {
            result = resultBuffer.toString();
        }

        return result;
    }

    /**
     * @return If true, it is an internal task; otherwise isInternalTask is false.
     */
    public boolean isInternalTask()
    {
        return gInternalTask;
    }
    
    /**
     * @param internalTask
     *    If 'true', then marks this task as an internal task; otherwise, this task
     *    is marked as user-defined task.
     */
    public void setInternalTask(boolean internalTask)
    {
        gInternalTask = internalTask;
    }

    public long getLastUpdated()
    {
        return gLastUpdated;
    }
}
