package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.AuditSettings;
import com.wm.lang.ns.AuditableNSNode;

//houses run time information about audit for service
public class AuditRuntimeInfo {
  
  /**
   * Holds the audit state carried by one service invocation; all fields are package-visible and
   * copied by SetFromAuditRuntimeInfo.
   */
  long start_time;        //service start time
  boolean triggeredService = false;    //is service triggered service
  boolean topLevelService = false; //is service top level service
  boolean documentDataAudited = false;   //is document data audited
  int auditOption; //is service auditable at run time
  AuditSettings auditInfo = new AuditSettings();   //holds run time Audit settings
  IData input_pipeline;   //input pipeline
  Throwable auditLoggingError; //error raised while audit logging
  
  public AuditRuntimeInfo()
  {
    auditOption = 0;
    start_time = 0;
    
    input_pipeline = null;
    auditLoggingError = null;
  }

  public long getStartTime()
  {
    return start_time;
  }

  public void setStartTime(long startTime)
  {
    start_time = startTime;
  }

  public boolean isTriggeredService()
  {
    return triggeredService;
  }

  public void setTriggeredService(boolean istriggered)
  {
    triggeredService = istriggered;
  }

  public boolean isTopLevelService()
  {
    return topLevelService;
  }

  public void setTopLevelService(boolean istoplevel)
  {
    topLevelService = istoplevel;
  }

  public boolean isDocumentDataAudited()
  {
    return documentDataAudited;
  }

  public void setDocumentDataAudited(boolean isdocumentaudited)
  {
    documentDataAudited = isdocumentaudited;
  }

  //return auditInfo
  public AuditSettings getRuntimeAuditSettings()
  {
    return auditInfo;
  }
  
  public void setRuntimeAuditSettings(AuditSettings auditset)
  {
    // A null argument keeps the current settings; otherwise values are copied into the existing
    // auditInfo object, which is never replaced.
    if (auditset != null)
    {
      auditInfo.setFromAuditSettings(auditset);
    }
  }

  public int getRuntimeAuditOption()
  {
    return auditOption;
  }

  public void setRuntimeAuditOption(int Option)
  {
    auditOption = Option;
  }
  
  public void SetFromAuditRuntimeInfo(AuditRuntimeInfo aRuntimeInfo)
  {
    if (aRuntimeInfo == null)
      return;
    
    // Copies every field except start_time and auditLoggingError, which stay with this instance;
    // the input pipeline reference is shared, not copied.
    auditInfo.setFromAuditSettings(aRuntimeInfo.getRuntimeAuditSettings());
    auditOption = aRuntimeInfo.auditOption;
    documentDataAudited = aRuntimeInfo.documentDataAudited;
    topLevelService = aRuntimeInfo.topLevelService;
    triggeredService = aRuntimeInfo.triggeredService;
    input_pipeline = aRuntimeInfo.input_pipeline;
    
  }

  /**
   * With a null trigger or service the result keeps option 0 and both top-level and triggered
   * flags false.
   */
  public static AuditRuntimeInfo createAuditRuntimeInfo(AuditableNSNode trigger, AuditableNSNode svc)
  {
    AuditRuntimeInfo art = new AuditRuntimeInfo();
    if(trigger == null || svc == null) {
      return art;
    }
    int auditoption;
    AuditSettings artsettings = art.getRuntimeAuditSettings();        
    // Only option 1 on the trigger overrides the service; any other trigger value defers to the
    // service's own option and settings.
    if( trigger.getAuditOption() == 1)
    {
      //trigger audit option 1 - use the trigger's own audit settings
      auditoption = 1;
      artsettings.setFromAuditSettings(trigger.getAuditSettings());
    }
    else
    {
      //otherwise use the service's audit option and settings
      auditoption = svc.getAuditOption();
      artsettings.setFromAuditSettings(svc.getAuditSettings());
    }
    art.setRuntimeAuditOption(auditoption);
    // A trigger always starts the service at top level, so both flags are set whatever option was
    // chosen.
    art.setTopLevelService(true);     //set top level service
    art.setTriggeredService(true);    //set Triggered Service
    return art;
  }
  
  public void setInputPipeline(IData pipeline)
  {
    input_pipeline = pipeline;
  }

  public IData getInputPipeline()
  {
    return input_pipeline;
  }
  
  public void setAuditLoggingError(Throwable t)
  {
    auditLoggingError = t;
  }

  public Throwable getAuditLoggingError()
  {
    return auditLoggingError;
  }

}
