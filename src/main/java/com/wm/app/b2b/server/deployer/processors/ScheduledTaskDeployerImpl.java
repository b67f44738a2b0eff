/*
 * Moves scheduled tasks between servers in two directions. Extraction reads every task row through
 * the internal JDBC pool or an offline connection. It skips excluded services and tasks that carry
 * a UUID reference. For each remaining task it builds a component config with substitutable run-as
 * user, target, suspend and activate properties, and writes the task's values into the archive.
 * Deployment reads those values back per component, reshapes the date, interval and mask fields,
 * and applies property overrides. It then adds or updates the task through the wm.server.schedule
 * services and suspends or wakes it according to the resolved properties.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.scheduler.ScheduleDB;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.scheduler.ScheduleUtil;
import com.wm.app.b2b.server.scheduler.ScheduledTask;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.util.Values;
import com.wm.util.xform.DateTimeDT;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ScheduledTaskDeployerImpl extends AbstractDeployerImpl {
  private static final String JDBC_POOL_ALIAS = "ISInternal";
  
  /**
   * The stored targets $any and $all pair with the display labels below; getClusterTargetNode maps
   * stored values to labels on extract, and substituteParameters maps them back on deploy.
   */
  private static final String ANY = "$any";
  
  private static final String ALL = "$all";
  
  private static final String ANY_SERVER = "Any server";
  
  private static final String ALL_SERVERS = "All servers";
  
  /**
   * Points at the JDBC function directory, the same directory canExtractAssets checks.
   */
  protected File getConfigFile(FileHandler fileHandler) {
    return fileHandler.getResources().getJdbcFunctionDir();
  }
  
  public boolean canExtractAssets(FileHandler fileHandler) {
    File jdbcFunctionDir = fileHandler.getResources().getJdbcFunctionDir();
    // listFiles returns null for a path that is not a directory or cannot be read, so both cases
    // are refused; an existing empty directory still passes.
    if (jdbcFunctionDir.exists() && jdbcFunctionDir.listFiles() != null)
      return true; 
    return false;
  }
  
  public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
    ArrayList<ComponentConfig> taskCfgs = new ArrayList<>();
    ScheduledTask[] tasks;
    Connection conn = null;
    // Offline servers get a connection from the file handler's resources, while online servers
    // borrow one from the pool; only the borrowed one is handed back in the finally block below.
    boolean isOffline = PackageManager.isOffline();
    try {
      if (isOffline) {
        conn = getOfflineDatabaseConnection(fileHandler, "ISInternal");
      } else {
        IJDBCConnPool cachedPool = JDBCConnectionManager.getConnPool("ISInternal");
        conn = cachedPool.getConnection();
      } 
    } catch (Exception ex) {
      // Failing to obtain a connection aborts the whole extraction before any task is read.
      throw new DeployerException(ex);
    } 
    try {
      tasks = getScheduledTasks(conn);
    } catch (SQLException ex) {
      throw new DeployerException(ex);
    } finally {
      // The pool is looked up again by alias to return the connection; errors while releasing are
      // swallowed so they cannot replace the result or the SQL exception.
      if (!isOffline && conn != null)
        try {
          IJDBCConnPool cachedPool = JDBCConnectionManager.getConnPool("ISInternal");
          cachedPool.releaseConnection(conn);
        } catch (Exception exception) {} 
    } 
    Properties serverCnf = null;
    try {
      // serverCnf is used here only to read the cluster-aware flag in createComponentForACDL.
      serverCnf = loadServerCnf(fileHandler);
    } catch (IOException ex) {
      throw new DeployerException(ex);
    } 
    int successCount = 0;
    int failCount = 0;
    for (ScheduledTask task : tasks) {
      ComponentConfig cc = null;
      // Excluded services are skipped silently and count toward neither total.
      if (!shouldExclude(task.getService()))
        try {
          cc = createComponentForACDL(task, serverCnf);
          // A null config means the task carries a UUID reference, so it gets no archive file and
          // is left out of both counts.
          if (cc != null) {
            createFilesForZipArchive(task, fileHandler);
            taskCfgs.add(cc);
            successCount++;
          } 
        } catch (Exception ex) {
          handleErrorOnExtract(messages, ex, cc);
          failCount++;
        }  
    } 
    handleSummaryOnExtract(messages, successCount, failCount);
    return taskCfgs;
  }
  
  public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
    // Task values are read from the "tasks" folder, the same name getOutputFolderName gives for
    // extraction.
    List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
    String dirNm = "tasks";
    int successCount = 0, failCount = 0;
    for (ComponentConfig component : components) {
      Values task = null;
      try {
        task = taskFromComponent(component, fileHandler, dirNm);
        // Order matters: stored epoch and mask values are reshaped first, then the user and target
        // overrides replace the extracted values.
        massageTaskValues(task);
        substituteParameters(task, component);
        String suspend = DeployerUtils.resolveCompositeComponentProperty("suspendTasksDuringDeploy", "suspendDuringDeploy", compositeConfig, component);
        // The id payload is built before taskExists runs, because taskExists removes "oid" from
        // task when the id is unknown; the later suspend or wakeup calls still use the original
        // id.
        IData taskIdData = IDataFactory.create(new String[][] { { "oid", task.getString("oid") } });
        boolean suspended = false;
        // Existing tasks are updated, and suspended first only when suspend resolves to true;
        // unknown tasks are added, with their id already moved to customTaskID.
        if (taskExists(task)) {
          if (PropertyConfig.VALUE_TRUE.equals(suspend)) {
            IData result = executeService("wm.server.schedule", "suspendUserTask", taskIdData, component, messages);
            suspended = ValuesEmulator.getBoolean(result, "taskSuspended");
          } 
          executeService("wm.server.schedule", "updateUserTask", task.getIData(), component, messages);
        } else {
          executeService("wm.server.schedule", "addUserTask", task.getIData(), component, messages);
        } 
        String activate = DeployerUtils.resolveCompositeComponentProperty("activateTasksAfterDeploy", "activateAfterDeploy", compositeConfig, component);
        // Example: activate true on a task suspended above wakes it; activate false on a task not
        // suspended here suspends it; "none", or true on a task not suspended here, leaves the
        // state as the add or update set it.
        if (PropertyConfig.VALUE_TRUE.equals(activate) && suspended) {
          executeService("wm.server.schedule", "wakeupUserTask", taskIdData, component, messages);
        } else if (PropertyConfig.VALUE_FALSE.equals(activate) && !suspended) {
          executeService("wm.server.schedule", "suspendUserTask", taskIdData, component, messages);
        } 
        successCount++;
      } catch (Exception e) {
        // Errors are reported per component, so the remaining tasks still deploy.
        handleErrorOnDeploy(messages, e, component);
        failCount++;
      } 
    } 
    handleSummaryOnDeploy(messages, successCount, failCount);
  }
  
  protected void deleteAsset(String assetId, String taskId, List<AcdlReportMessage> messages) throws DeployerException {
    try {
      // Task ids are compared ignoring case; when none matches, the method returns without adding
      // any message.
      String[] ids = ScheduleManager.getTaskIDs(false, false);
      for (String id : ids) {
        if (taskId.equalsIgnoreCase(id)) {
          // The result of cancelTask chooses between the deleted and unable-to-delete messages;
          // either way the scan stops at the first match.
          if (ScheduleManager.cancelTask(taskId)) {
            addDeleteMessage(messages, DeployerUtils.formatMessage("deleteAsset", new Object[] { assetId }), assetId);
            return;
          } 
          addDeleteMessage(messages, DeployerUtils.formatMessage("unableToDeleteAsset", new Object[] { assetId }), assetId);
          return;
        } 
      } 
    } catch (SQLException e) {
      throw new DeployerException(e);
    } 
  }
  
  /**
   * Each override is applied only when the component carries that property. Target labels are
   * matched ignoring case, so "all SERVERS" becomes "$all"; any other value, such as a server
   * name, is passed through unchanged.
   */
  private void substituteParameters(Values task, ComponentConfig component) {
    PropertyConfig property = component.getProperty("runAsUser");
    if (property != null)
      task.setValue("runAsUser", property.getValue()); 
    property = component.getProperty("target");
    if (property != null) {
      String value = property.getValue();
      if ("Any server".equalsIgnoreCase(value)) {
        task.setValue("target", "$any");
      } else if ("All servers".equalsIgnoreCase(value)) {
        task.setValue("target", "$all");
      } else {
        task.setValue("target", value);
      } 
    } 
  }
  
  private boolean taskExists(Values task) throws DeployerException {
    // When the schedule service answers validOid "false", the oid is moved to customTaskID, so the
    // add call receives the id under that key. Any other answer, including a missing validOid,
    // counts as existing.
    IData in = IDataFactory.create(new Object[][] { { "oid", task.getString("oid") } });
    IData out = executeService("wm.server.schedule", "getUserTask", in);
    String validOid = ValuesEmulator.getString(out, "validOid");
    if ("false".equals(validOid)) {
      task.put("customTaskID", task.get("oid"));
      task.remove("oid");
      return false;
    } 
    return true;
  }
  
  /**
   * Same lookup without changing any values; assetExists uses it, and there a service failure
   * reads as absent.
   */
  private boolean taskExists(String taskId) throws DeployerException {
    IData in = IDataFactory.create(new Object[][] { { "oid", taskId } });
    IData out = executeService("wm.server.schedule", "getUserTask", in);
    String validOid = ValuesEmulator.getString(out, "validOid");
    if ("false".equals(validOid))
      return false; 
    return true;
  }
  
  protected boolean assetExists(String assetName) {
    try {
      return taskExists(assetName);
    } catch (DeployerException e) {
      return false;
    } 
  }
  
  /**
   * The exclusion list is rebuilt on each call and matched exactly, so a different letter case is
   * not excluded.
   */
  private boolean shouldExclude(String serviceName) {
    List<String> excludeServices = new ArrayList<>();
    excludeServices.add("wm.tn.archive:extendedArchive");
    excludeServices.add("wm.tn.queuing:deliverBatch");
    excludeServices.add("wm.monitor.admin:imageCleanup");
    if (excludeServices.contains(serviceName))
      return true; 
    return false;
  }
  
  /**
   * The data file name comes from the component name through the file handler, and the file is
   * read from dirNm as Values.
   */
  private Values taskFromComponent(ComponentConfig component, FileHandler fileHandler, String dirNm) throws DeployerException, IOException {
    String fileNm = fileHandler.getDataFileName(component.getName());
    return fileHandler.getFileAsValues(dirNm, fileNm);
  }
  
  /**
   * Types other than once, repeat and complex are passed on unchanged.
   */
  private void massageTaskValues(Values task) {
    String type = task.getString("type");
    if ("once".equals(type)) {
      massageOneTimeTaskValues(task);
    } else if ("repeat".equals(type)) {
      massageRepeatingTaskValues(task);
    } else if ("complex".equals(type)) {
      massageComplexTaskValues(task);
    } 
  }
  
  /**
   * Splits startDate into the date and time keys used for one-time tasks.
   */
  private void massageOneTimeTaskValues(Values task) {
    long start = task.getLong("startDate");
    String[] dt = dateTimeFromLong(start);
    task.put("date", dt[0]);
    task.put("time", dt[1]);
  }
  
  private void massageRepeatingTaskValues(Values task) {
    long start = task.getLong("startDate");
    // -1 marks an unset start or end, so the start-* and end-* keys are only added when a value is
    // present.
    if (start != -1L) {
      String[] dtStart = dateTimeFromLong(start);
      task.put("start-date", dtStart[0]);
      task.put("start-time", dtStart[1]);
    } 
    long end = task.getLong("endDate");
    if (end != -1L) {
      String[] dtEnd = dateTimeFromLong(end);
      task.put("end-date", dtEnd[0]);
      task.put("end-time", dtEnd[1]);
    } 
    long interval = task.getLong("interval");
    // Integer division by 1000, so 90500 becomes 90 and any remainder is dropped.
    task.put("interval", interval / 1000L);
  }
  
  private void massageComplexTaskValues(Values task) {
    long start = task.getLong("startDate");
    if (start != -1L) {
      String[] dtStart = dateTimeFromLong(start);
      task.put("start-date", dtStart[0]);
      task.put("start-time", dtStart[1]);
    } 
    long end = task.getLong("endDate");
    if (end != -1L) {
      String[] dtEnd = dateTimeFromLong(end);
      task.put("end-date", dtEnd[0]);
      task.put("end-time", dtEnd[1]);
    } 
    long interval = task.getLong("interval");
    task.put("interval", interval / 1000L);
    // Each mask becomes a list of its set bit positions as strings; day-of-month covers positions
    // 0 to 30 and day-of-week 0 to 6.
    long minuteMask = task.getLong("minuteMask");
    String[] minutes = arrayFromMask(0, 60, minuteMask);
    task.put("minList", minutes);
    long hourMask = task.getLong("hourMask");
    String[] hours = arrayFromMask(0, 24, hourMask);
    task.put("hourList", hours);
    long monthMask = task.getLong("monthMask");
    String[] months = arrayFromMask(0, 12, monthMask);
    task.put("monthList", months);
    long domMask = task.getLong("dayOfMonthMask");
    String[] doms = arrayFromMask(0, 31, domMask);
    task.put("mo_dayList", doms);
    long dowMask = task.getLong("dayOfWeekMask");
    String[] dows = arrayFromMask(0, 7, dowMask);
    task.put("wk_dayList", dows);
  }
  
  /**
   * Formats the same instant twice: index 0 as yyyy/MM/dd and index 1 as HH:mm:ss.
   */
  private String[] dateTimeFromLong(long when) {
    String[] dt = new String[2];
    dt[0] = DateTimeDT.dateTimeFormat(when, "yyyy/MM/dd");
    dt[1] = DateTimeDT.dateTimeFormat(when, "HH:mm:ss");
    return dt;
  }
  
  /**
   * Bit i+startIndex selects the value startIndex+i. Example: mask 5 (binary 101) with start 0 and
   * length 60 yields {"0","2"}; a mask of 0 yields an empty array.
   */
  private String[] arrayFromMask(int startIndex, int maskLength, long mask) {
    ArrayList<String> list = new ArrayList<>();
    for (int i = 0; i < maskLength; i++) {
      String val = Integer.toString(startIndex + i);
      long mbit = 1L << (int)(long)(i + startIndex);
      if ((mask & mbit) == mbit)
        list.add(val); 
    } 
    String[] array = new String[list.size()];
    list.toArray(array);
    return array;
  }
  
  protected String getOutputFolderName() {
    return "tasks";
  }
  
  public String getAssetImplementationType() {
    return "istask";
  }
  
  private ScheduledTask[] getScheduledTasks(Connection conn) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    if (conn == null)
      throw new IllegalStateException("JDBC Connection is null."); 
    // The SQL strings are initialized before alltasksString is read, and both query parameters are
    // bound to "N".
    ScheduleDB.initializeSQLStrings();
    String sql = ScheduleDB.alltasksString();
    stmt = conn.prepareStatement(sql);
    stmt.setString(1, "N");
    stmt.setString(2, "N");
    // Each returned row becomes one ScheduledTask, in result-set order.
    rs = stmt.executeQuery();
    ArrayList<ScheduledTask> list = new ArrayList<>();
    while (rs.next())
      list.add(ScheduleDB.getTaskFromResultSet(rs)); 
    ScheduledTask[] ret = new ScheduledTask[list.size()];
    return list.toArray(ret);
  }
  
  private ComponentConfig createComponentForACDL(ScheduledTask task, Properties serverCnf) {
    // A missing cluster flag defaults to false; Boolean.valueOf treats anything but "true", in any
    // case, as false.
    String aware = serverCnf.getProperty("watt.server.cluster.aware", "false");
    boolean clusterAware = Boolean.valueOf(aware.trim());
    if (task.getUUIDRef() != null)
      return null; 
    // The component name is derived from the task UUID, while the display name is the service.
    String name = DeployerUtils.formRuntimeComponentName("Task", task.getUUID());
    ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(name, getAssetImplementationType());
    componentCfg.setDisplayName(task.getService());
    String svc = task.getService();
    // References to the service and to the run-as user are added only when they are non-empty.
    if (svc != null && svc.length() > 0)
      componentCfg.addReference(svc, DeployerUtils.formComponentName(svc), svc, "design"); 
    String user = task.getUser();
    if (user != null && user.length() > 0)
      UsersDeployerImpl.addUserReference(componentCfg, user); 
    addSubstitutableParameters(task, componentCfg, user, clusterAware);
    return componentCfg;
  }
  
  private void addSubstitutableParameters(ScheduledTask task, ComponentConfig componentCfg, String user, boolean clusterAware) {
    // The defaults are the extracted run-as user and target, suspend "none", and activate taken
    // from the task state.
    PropertyConfig propertyConfig = new PropertyConfig("runAsUser", user, getDisplayName("runAsUser"));
    componentCfg.addProperty(propertyConfig);
    propertyConfig = new PropertyConfig("target", getClusterTargetNode(task, clusterAware), getDisplayName("target"));
    componentCfg.addProperty(propertyConfig);
    propertyConfig = new PropertyConfig("suspendDuringDeploy", "none", getDisplayName("suspendDuringDeploy"));
    componentCfg.addProperty(propertyConfig);
    propertyConfig = new PropertyConfig("activateAfterDeploy", getTaskState(task), getDisplayName("activateAfterDeploy"));
    componentCfg.addProperty(propertyConfig);
  }
  
  /**
   * State 2 gives false and states 0 or 1 give true; any other state gives "none", so deploy
   * neither wakes nor suspends the task.
   */
  private String getTaskState(ScheduledTask task) {
    if (task.getState() == 2)
      return PropertyConfig.VALUE_FALSE; 
    if (task.getState() == 0 || task.getState() == 1)
      return PropertyConfig.VALUE_TRUE; 
    return "none";
  }
  
  private String getClusterTargetNode(ScheduledTask task, boolean clusterAware) {
    // Without cluster awareness the target property carries null; otherwise $any and $all become
    // their display labels.
    if (!clusterAware)
      return null; 
    String target = task.getTarget();
    if ("$any".equals(target))
      return "Any server"; 
    if ("$all".equals(target))
      return "All servers"; 
    return target;
  }
  
  private void createFilesForZipArchive(ScheduledTask task, FileHandler fileHandler) throws DeployerException, IOException {
    if (task.getUUIDRef() != null)
      return; 
    // The archive entry uses the same runtime name as the component config built for this task.
    Values taskVals = ScheduleUtil.task2values(task);
    String taskNm = DeployerUtils.formRuntimeComponentName("Task", task.getUUID());
    addDataToZipFile(taskVals, taskNm, fileHandler);
  }
}
