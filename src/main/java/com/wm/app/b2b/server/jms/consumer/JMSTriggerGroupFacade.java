/*
 * Lists, copies and deletes JMS triggers that belong to trigger groups, where a trigger's group ID
 * is whatever follows its name's group tag and an underscore. The two listing methods and
 * getTriggersInGroup get the sorted trigger names from JMSTriggerFacade and let breakIntoGroups
 * sort them into group headers. createTriggers and createTriggersForAlias check their arguments
 * and pass to the shared create loop, which copies one trigger per base name through
 * createTrigger. deleteTriggersForGroupId matches group IDs by parsing names and removes each
 * match by invoking a server service. All members are static, and the trigger configuration they
 * check is read once when the class loads.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provide access to all the methods that can be used to create and delete JMS trigger groups.
 */
public class JMSTriggerGroupFacade
{
  /**
   * Read once when the class loads; the create and delete entry points return null instead of an
   * array while it is null.
   */
  private static JMSTriggerConfiguration _triggerConfig = JMSSubsystem.getInstance().getJMSTriggerConfiguration();

  /**
   * Get a Map of all existing JMS Trigger Groups.
   *
   * Full name of Trigger Group as key. Triggers within the Trigger Group as String list value.
   */
  public static Map<String, ArrayList<String>> getTriggerGroups() throws JMSSubsystemException
  {
    // A LinkedHashMap keeps the groups in the order breakIntoGroups returns them, which follows
    // the sorted trigger names.
    Map<String, ArrayList<String>> groupMap = new LinkedHashMap<String, ArrayList<String>>();

    String[] triggerNames = JMSTriggerFacade.getSortedJMSTriggerNames();
    List<TriggerHeaderData> headerList = JMSTriggerFacade.breakIntoGroups(triggerNames);

    for(TriggerHeaderData header : headerList)
    {
      // Only group headers are reported; other headers are skipped.
      if(header.isGroupHeader())
      {
        ArrayList<String> triggerList = new ArrayList<String>();
        Map<String, TriggerMetadata> group = header.getGroup();

        if(group != null)
        {
          for(TriggerMetadata metadata : group.values())
          {
            String triggerName = metadata.getName();

            // Entries without a name are left out, so a group may map to a shorter or empty list.
            if(triggerName != null)
              triggerList.add(triggerName);
          }
        }

        groupMap.put(header.getName(), triggerList);
      }
    }

    return groupMap;
  }

  /**
   * Get an IData array of all existing JMS Trigger Groups and their details.
   *
   * <br/>triggerGroupName<br/>triggerInfo, each with
   * triggerName, triggerGroupId, aliasName, jmsTriggerType, destinations, processingMode, maxThreads
   */
  public static IData[] getTriggerGroupsAsData() throws JMSSubsystemException
  {
    ArrayList<IData> dataArray = new ArrayList<IData>();

    String[] triggerNames = JMSTriggerFacade.getSortedJMSTriggerNames();
    List<TriggerHeaderData> headerList = JMSTriggerFacade.breakIntoGroups(triggerNames);

    for(TriggerHeaderData header : headerList)
    {
      if(header.isGroupHeader())
      {
        Map<String, TriggerMetadata> group = header.getGroup();

        // A group header with no group map adds no entry, unlike getTriggerGroups, which still
        // lists it with an empty list.
        if(group != null)
        {
          IData triggerData = IDataFactory.create();
          ArrayList<IData> triggerInfoArray = new ArrayList<IData>();

          for(TriggerMetadata metadata : group.values())
          {
            String triggerName = metadata.getName();

            if(triggerName != null)
            {
              IData     triggerInfo = IDataFactory.create();
              IDataCursor ic            = triggerInfo.getCursor();
              IDataUtil.put(ic, "triggerName", triggerName);

              // The extra character skipped after the tag is the underscore that createTrigger
              // puts between the tag and the group ID, so a name built as "orders" + GROUP_TAG +
              // "_east" yields "east". A name with no tag, or nothing after the underscore, is
              // reported as "<null>".
              int tagIndex = triggerName.indexOf(JMSTriggerFacade.GROUP_TAG);
              if(tagIndex > -1 && triggerName.length() > tagIndex + JMSTriggerFacade.GROUP_TAG.length() + 1)
                IDataUtil.put(ic, "triggerGroupId", triggerName.substring(tagIndex + JMSTriggerFacade.GROUP_TAG.length() + 1));
              else
                IDataUtil.put(ic, "triggerGroupId", "<null>");

              IDataUtil.put(ic, "aliasName", metadata.getAliasName());
              IDataUtil.put(ic, "jmsTriggerType", metadata.getJmsTriggerType());
              IDataUtil.put(ic, "destinations", metadata.getDestinations());
              IDataUtil.put(ic, "processingMode", metadata.getProcessingMode());
              IDataUtil.put(ic, "maxThreads", metadata.getMaxThreads());

              triggerInfoArray.add(triggerInfo);
            }
          }

          IDataCursor ic            = triggerData.getCursor();
          IDataUtil.put(ic, "triggerGroupName", header.getName());
          IDataUtil.put(ic, "triggerInfo", triggerInfoArray.toArray(new IData[triggerInfoArray.size()]));
          dataArray.add(triggerData);
        }
      }
    }

    return dataArray.toArray(new IData[dataArray.size()]);
  }

  /**
   * Returns the name of the created trigger.
   */
  public static String createTrigger(String sourceTriggerName, String targetAliasName, String targetTriggerGroupId, String targetPackageName) throws JMSSubsystemException
  {
    if(sourceTriggerName == null || sourceTriggerName.length() < 1)
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "sourceTriggerName");

    if(targetAliasName == null || targetAliasName.length() < 1)
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "targetAliasName");

    if(targetTriggerGroupId == null || targetTriggerGroupId.length() < 1)
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "targetTriggerGroupId");

    if(targetPackageName == null || targetPackageName.length() < 1)
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "targetPackageName");

    // The new facade is built from the source trigger, and its copy gets the target alias and the
    // new name.
    JMSTriggerFacade trig = new JMSTriggerFacade(sourceTriggerName);

    // Any existing group suffix is cut off first, so copying "orders" + GROUP_TAG + "_east" to
    // group "west" gives "orders" + GROUP_TAG + "_west" rather than stacking two suffixes.
    int tagIndex = sourceTriggerName.indexOf(JMSTriggerFacade.GROUP_TAG);
    String triggerName;

    if(tagIndex > -1)
      triggerName = sourceTriggerName.substring(0, tagIndex);
    else
      triggerName = sourceTriggerName;

    trig.setAliasName(targetAliasName);
    String newTriggerName = triggerName + JMSTriggerFacade.GROUP_TAG + "_" + targetTriggerGroupId;
    trig.createTrigger(newTriggerName, targetPackageName);

    return newTriggerName;
  }

  /**
   * Returns 1 triggerName for each representative JMS trigger found.
   */
  public static IData[] createTriggers(String targetAliasName, String targetTriggerGroupId, String targetPackageName) throws JMSSubsystemException
  {
    // Checks the configuration before the arguments, so bad arguments cause no exception while it
    // is null.
    if(_triggerConfig == null)
      return null;

    if(targetAliasName == null || targetAliasName.length() < 1)
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "targetAliasName");

    if(targetTriggerGroupId == null || targetTriggerGroupId.length() < 1)
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "targetTriggerGroupId");

    if(targetPackageName == null || targetPackageName.length() < 1)
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "targetPackageName");

    return create(null, targetAliasName, targetTriggerGroupId, targetPackageName);
  }

  /**
   * Returns 1 triggerName for each representative JMS trigger found.
   */
  public static IData[] createTriggersForAlias(String sourceAliasName, String targetAliasName, String targetTriggerGroupId, String targetPackageName) throws JMSSubsystemException
  {
    if(_triggerConfig == null)
      return null;

    if(sourceAliasName == null || sourceAliasName.length() < 1)
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "sourceAliasName");

    if(targetAliasName == null || targetAliasName.length() < 1)
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "targetAliasName");

    if(targetTriggerGroupId == null || targetTriggerGroupId.length() < 1)
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "targetTriggerGroupId");

    if(targetPackageName == null || targetPackageName.length() < 1)
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "targetPackageName");

    return create(sourceAliasName, targetAliasName, targetTriggerGroupId, targetPackageName);
  }

  /**
   * Returns 1 triggerName for each representative JMS trigger found.
   */
  private static IData[] create(String sourceAliasName, String targetAliasName, String targetTriggerGroupId, String targetPackageName) throws JMSSubsystemException
  {
    ArrayList<IData> dataArray = new ArrayList<IData>();

    String[] triggerNames;

    // A null source alias means every trigger is a candidate; otherwise only the triggers of that
    // alias are.
    if(sourceAliasName == null)
      triggerNames = JMSTriggerFacade.getSortedJMSTriggerNames();
    else
      triggerNames = JMSTriggerFacade.getSortedJMSTriggerNamesForAlias(sourceAliasName);

    // Base names already handled; because the names are sorted, the first trigger met for each
    // base name is the one copied.
    ArrayList<String> createdTriggers = new ArrayList<String>();

    if(triggerNames != null && triggerNames.length > 0)
    {
      for(String triggerName : triggerNames)
      {
        IData     data = IDataFactory.create();
        IDataCursor ic  = data.getCursor();
        String key;

        String newTriggerName = null;

        try
        {
          // The key is the name before the group tag, so "orders" and "orders" + GROUP_TAG +
          // "_east" share the key "orders".
          if(triggerName.contains(JMSTriggerFacade.GROUP_TAG))
            key = triggerName.substring(0, triggerName.indexOf(JMSTriggerFacade.GROUP_TAG));
          else
            key = triggerName;

          // If not already created from another in the same group
          if(!createdTriggers.contains(key))
          {
            // The key is recorded before the copy is tried, so if it fails, later triggers with
            // the same base name are still skipped and only the failure is reported for that base
            // name.
            createdTriggers.add(key);

            // createTrigger builds the target name from this trigger's base name, so every trigger
            // sharing a base name would produce the same target name.
            newTriggerName = createTrigger(triggerName, targetAliasName, targetTriggerGroupId, targetPackageName);

            IDataUtil.put(ic, "sourceTriggerName", triggerName);
            IDataUtil.put(ic, "targetTriggerName", newTriggerName);
            dataArray.add(data);
          }
        }
        catch(JMSSubsystemException e)
        {
          IDataUtil.put(ic, "sourceTriggerName", triggerName);
          dataArray.add(data);
          IDataUtil.put(ic, "error", e.toString());
        }
      }
    }

    // Skipped duplicates add no entry, so the result may be shorter than the list of names read.
    return dataArray.toArray(new IData[dataArray.size()]);
  }

  /**
   * Delete all JMS triggers found in the given Trigger Group,
   * and return their names. The trigger group ID is the part of the
   * name after the group tag of any fully qualified JMS Trigger.
   *
   * @param triggerGroupId The group ID.
   *
   * @return 1 IData per JMS Trigger found to be deleted
   *          <ul>
   *          <li><b>triggerName</b> (String)
   *          <li><b>error</b> (String)     Only present if there was a problem deleting this particular Trigger.
   *          </li>
   *          </ul>
   *
   * @throws JMSSubsystemException
   */
  public static IData[] deleteTriggersForGroupId(String triggerGroupId) throws JMSSubsystemException
  {
    if(_triggerConfig == null)
      return null;

    if(triggerGroupId == null || triggerGroupId.length() < 1)
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "triggerGroupId");

    ArrayList<IData> dataArray = new ArrayList<IData>();

    String[] triggerNames = JMSTriggerFacade.getSortedJMSTriggerNames();

    if(triggerNames != null && triggerNames.length > 0
        && (JMSTriggerFacade.GROUP_TAG != null || JMSTriggerFacade.GROUP_TAG.length() > 0) )
    {
      for(String triggerName : triggerNames)
      {
        if(triggerName.contains(JMSTriggerFacade.GROUP_TAG))
        {
          int gtIndex = triggerName.indexOf(JMSTriggerFacade.GROUP_TAG);
          // At least one character must follow the tag plus its underscore before an ID is read,
          // so a name ending right after the underscore never matches.
          if(triggerName.length() > gtIndex + JMSTriggerFacade.GROUP_TAG.length() + 1)
          {
            String id = triggerName.substring(gtIndex + JMSTriggerFacade.GROUP_TAG.length() + 1);

            // The match is exact and case-sensitive; for "orders" + GROUP_TAG + "_east", the ID
            // "east" matches but "East" does not.
            if(id != null && id.length() > 0 && id.equals(triggerGroupId))
            {
              IData     data = IDataFactory.create();
              IDataCursor ic  = data.getCursor();

              // A failed delete is recorded in that trigger's entry and the loop moves on, so one
              // failure does not stop the others from being deleted.
              try
              {
                deleteTrigger(triggerName);
              }
              catch(Exception e)
              {
                IDataUtil.put(ic, "error", e.toString());
              }

              // The name is set whether or not the delete worked; error is present only when it
              // failed.
              IDataUtil.put(ic, "triggerName", triggerName);

              dataArray.add(data);
            }
          }
        }
      }
    }

    return dataArray.toArray(new IData[dataArray.size()]);
  }

  /**
   * Delete the given Trigger.
   *
   * @param triggerName The full name of the Trigger to be deleted as found by getTriggerGroups.
   *
   * @throws JMSSubsystemException
   */
  private static void deleteTrigger(String triggerName) throws JMSSubsystemException
  {
    IData inputs = IDataFactory.create();
    IDataCursor ic = inputs.getCursor();
    IDataUtil.put(ic, "triggerName", triggerName);

    InvokeManager invokeManager;
    NSName svc;
    invokeManager = InvokeManager.getDefault();
    // The delete runs through the server's own deleteJMSTrigger service, given the trigger name as
    // its only input.
    svc = NSName.create("wm.server.jms:deleteJMSTrigger");
    try {
      invokeManager.invoke(svc, inputs);
    } catch (Exception ex) {
      // Any failure from the invocation reaches the caller wrapped as a JMSSubsystemException.
      throw new JMSSubsystemException(ex);
    }

  }

  /**
   * Returns a list of the full names of all JMS triggers found in the
   * given Trigger Group.
   *
   * @param groupId The group ID to find triggers for.
   *
   * @return The String array of trigger names
   *
   * @throws JMSSubsystemException
   */
  public static String[] getTriggersInGroup(String groupId) throws JMSSubsystemException
  {
    // A null ID yields an empty array, not null.
    if(groupId == null)
      return new String[0];

    ArrayList<String>triggerList  = new ArrayList<String>();
    String[]        triggerNames  = JMSTriggerFacade.getSortedJMSTriggerNames();
    List<TriggerHeaderData> headerList  = JMSTriggerFacade.breakIntoGroups(triggerNames);

    for(TriggerHeaderData header : headerList)
    {
      // Here the ID is compared with the header name, the name getTriggerGroups uses as its map
      // keys, and not parsed out of each trigger name as deleteTriggersForGroupId does.
      if(header.isGroupHeader() && header.getName().equals(groupId))
      {
        // Takes the keys of the group map, whereas the listing methods read each entry's metadata
        // name.
        for(String triggerName : header.getGroup().keySet())
          triggerList.add(triggerName);
      }
    }

    return triggerList.toArray(new String[triggerList.size()]);
  }
}
