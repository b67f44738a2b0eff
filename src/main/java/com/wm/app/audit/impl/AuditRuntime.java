package com.wm.app.audit.impl;

import com.talrero.sc.auditing.WmAuditField;
import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.talrero.sc.auditing.api.logger.IWmAuditLogger;
import com.talrero.sc.auditing.api.logger.IWmAuditLoggerAdmin;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.util.TenantUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.BasisRuntimeException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.text.Strings;

import java.io.UnsupportedEncodingException;
import java.sql.Types;
import java.util.Iterator;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AuditRuntime implements IAuditRuntime
{
  private Stack<String> _contexts = new Stack<String>();
  private Stack<String> _auditedContexts = new Stack<String>();
  private static IWmAuditingAdministrator _admin;  
  private static ConcurrentHashMap<String, Boolean> _recTypesToFile = new ConcurrentHashMap<String, Boolean>(27); 

  private static final String ERR_NULL_REC = "BAA.0000.0040";
  private static final String ERR_MISSING_KEY = "BAA.0000.0053";
  private static final String ERR_NO_LOGGER = "BAA.0000.0054";
  private static final String ERR_BATCH_FAIL1 = "BAA.0000.0055";
  private static final String ERR_BATCH_FAIL2 = "BAA.0000.0056";
  private static final String ERR_AUDIT_FAIL1 = "BAA.0000.0057";
  private static final String ERR_AUDIT_FAIL2 = "BAA.0000.0058";
  private static final String ERR_BAD_FLDTYPE = "BAA.0000.0059";
  private static final String ERR_BAD_FLD = "BAA.0000.0060";
  private static final String ERR_DUP_CTX = "BAA.0000.0061";
  private static final String ERR_BAD_RECTYPE = "BAA.0000.0062";
  private static final String ERR_NO_REC = "BAA.0000.0063";
  private static final String ERR_NO_FLDS = "BAA.0000.0064";
  
  private static final int MSG_FLD_TRUNCATED = 42;
  
  // dbEncoding is used for measuring and truncating string fields.
  private static String dbEncoding = Config.getProperty("UTF-8", "watt.server.audit.dbEncoding");

  /** 
   *  Create a new AuditRuntime and build its context stack from the
   *  specified context id stack.
   */
  public AuditRuntime(String[] ctxstk)
  {
    this();
    if ( ctxstk != null ) 
    {
      // A null array leaves both stacks empty. A root context is then generated on the first
      // publish.
      setContextStack( ctxstk );
    }
  }

  /** 
   *  Create a new AuditRuntime with the specified context id on its context stack.
   */
  public AuditRuntime(String ctxid)
  {
    this();
    String [] contextIds = new String[1];
    contextIds[0] = ctxid;
    validateContextID( contextIds );
    // The id may have been converted to dashed form by validation, so the array element is pushed
    // rather than the original argument.
    _contexts.push(contextIds[0]);
  }

  /**
   *  Create a new auditing runtime object.
   */
  public AuditRuntime()
  {
    // _admin is static, so every new instance replaces the administrator shared by all instances.
    _admin = WmAuditingComponent.getAdministrator();
  }

  // --------------------------------------------------------------------------
  // ---- public methods for publishing an audit record ----

  /**
   *  Creates and logs an array of audit records by converting the key-value pairs
   *  in the input records to audit fields in the output records. The input records 
   *  must have a field named "AuditRecordType" that specifies the type of the output
   *  records. The output record fields are based on the definition of the type.
   *  Typically, the audit record has the same field names as the input records, but 
   *  this is not required. The output records are written to a logger as batch. 
   *  <P>
   *  Fields are not validated.
   *   
   * @param event an array of IData objects. Each object is an event that contains
   *        the values of an audit record in its key-value pairs.
   *        
   * @throws AuditException    the array of audit events cannot be parsed or logged.
   *                               AuditException.getWrappedException() returns the
   *                               underlying exception.
   **/
  public void publishAudit(IData[] event) throws AuditException
  {
    publishAudit(event, false);
  }

  /**
   *  Creates and logs an array of audit records by converting the key-value pairs
   *  in the input records to audit fields in the output records. The input records 
   *  must have a field named "AuditRecordType" that specifies the type of the output
   *  records. The output record fields are based on the definition of the type.
   *  Typically, the audit record has the same field names as the input records, but 
   *  this is not required. The output records are written to a logger as batch. 
   *  <P>
   *  If <B>validate</B> is true, invokes the <code>validate()</code> method
   *  of each audit field in the output record. An <code>AuditException</code> is thrown 
   *  if any of the fields are invalid.
   *   
   * @param event an array of IData objects. Each object is an event that contains
   *        the values of an audit record in its key-value pairs.
   * @param validate a flag used to force field validation.
   *        
   * @throws AuditException    the array of audit events cannot be parsed or logged.
   *                               AuditException.getWrappedException() returns the
   *                               underlying exception.
   **/
  public void publishAudit(IData[] event, boolean validate) throws AuditException
  {
    // Do nothing if there are no events.
    if (event.length == 0)
    {
      // An empty array returns before any logger is looked up, so nothing is logged and no context
      // is pushed.
      return;
    }

    // Error if any of the records are null.
    for (int i=0; i < event.length;i++)
    {
      // All entries are checked before any record is built, so a single null entry rejects the
      // whole batch without creating anything.
      if (event[i] == null)
      {
        throw new AuditException(ERR_NULL_REC, 
                                 (Object)null);
      }
    }

    String recordType = null;
    String loggerName = null;
    IWmAuditRecord[] records = new IWmAuditRecord[event.length];

    // -- Convert each event to an audit record that implements
    //    IWmAuditRecord interface.
    // -- Make sure each has a record type. The logger of the last
    //    record's type is used for the whole batch.
    for (int i=0; i < event.length; i++)
    {
      IDataCursor cur = event[i].getCursor();

      if (!cur.first("AuditRecordType"))
      {
        throw new AuditException(ERR_MISSING_KEY, "AuditRecordType", "AuditRecordType missing");
      }

      recordType = (String)cur.getValue();
      // This is overwritten on every pass, so the logger registered for the last record's type
      // receives the whole batch, even when earlier records have other types.
      loggerName = AuditLoggerRegistrar.getLoggerName(recordType);

      records[i] = createRecord(cur, recordType, validate);
    }

    // Get the logger.
    IWmAuditLogger logger = WmAuditingComponent.getLoggerProvider().getAuditLogger(loggerName);
    if (logger == null)
    {
      throw new AuditException(ERR_NO_LOGGER, loggerName, "Could not create logger.");
    }

    // Set the context stack and log the array of records.
    // If none of the stack was set automatically, we
    // create a context id and push it onto the stack so
    // that we have a root context for subsequent audit entries.
    if (_contexts.size() == 0)
    {
      // The generated id stays on the stack, so later publishes from this runtime share it as
      // their root context.
      this.pushContext(this.generateContextId());
    }

    logger.setContextStack(this.getContextStackAsUUIDs());

		try
    {
      logger.logRecord(records);
    }
    catch(WmAuditException e)
    {
      // If the exception tells us how many records were
      // logged, then we mark the others as failed.
      int numLogged = e.getNumRecordsProcessed();
      // numLogged records were written before the failure, so only the tail of the batch is
      // failed. For example, with 10 records and 4 logged, records 4 through 9 (6 records) are
      // copied out and the message parameters are "4" and "6". When every record was logged, newSz
      // is 0 and no exception is thrown.
      int newSz = records.length-numLogged;
      String[] parms = new String[2];
      parms[0] = Integer.toString(numLogged);
      parms[1] = Integer.toString(newSz);

      if (newSz > 0)
      {
        IWmAuditRecord[] newRecs = new IWmAuditRecord[newSz];

        System.arraycopy(records, numLogged, newRecs, 0, newSz);

        // failRecord reports whether the failed records were handled. The two error codes
        // distinguish that outcome, and both carry the original exception.
        if (logger.failRecord(newRecs))
        {
          AuditException ae = new AuditException(ERR_BATCH_FAIL1, parms, null);
          ae.setWrappedException(e);
          throw ae;
        }
        else
        {
          AuditException ae = new AuditException(ERR_BATCH_FAIL2, parms, null);
          ae.setWrappedException(e);
          throw ae;
        }
      }
    }
  }

	/**
   *  Creates and logs an audit record by converting the key-value pairs in the
   *  input record to an audit field in the output record. The input records must  
   *  have a field named "AuditRecordType" that specifies the type of the output
   *  records. The output record fields are based on the definition of the type.
   *  Typically, the audit record has the same field names as the input record, but 
   *  this is not required. An audit entry is stored in a log file or database table. 
   *  <P>
   *  Fields are not validated.
   *
   * @param event an IData object that contains key-value
   *        that should be mapped to a record.
   * 
   * @throws AuditException the event object is null or cannot be parsed
   *                       or logged. AuditException.getWrappedException()
   *                       returns the underlying exception.
   **/
  public void publishAudit(IData event) throws AuditException
  {
    publishAudit(event,false);
  }

  /**
   *  Creates and logs an audit record by converting the key-value pairs in the
   *  input record to an audit field in the output record. The input records must  
   *  have a field named "AuditRecordType" that specifies the type of the output
   *  records. The output record fields are based on the definition of the type.
   *  Typically, the audit record has the same field names as the input record, but 
   *  this is not required. An audit entry is stored in a log file or database table. 
   *  <P>
   *  If <code>validate</code> is true, this method invokes the <code>validate()</code>
   *  method of each audit field in the output record. An AuditException is thrown if
   *  any of the fields are invalid.
   *
   * @param event an IData object that contains key-value
   *        that should be mapped to a record.
   * @param validate a flag used to force field validation.
   * 
   * @throws AuditException the event object is null or cannot be parsed
   *                       or logged. AuditException.getWrappedException()
   *                       returns the underlying exception.
   **/
  public void publishAudit(IData event, boolean validate) throws AuditException
  {
    // Throw exception if record is null.
    if (event == null)
    {
      throw new AuditException(ERR_NULL_REC, 
                               (Object)null);
    }

    // Get the record type.
    IDataCursor cur = event.getCursor();

    if (!cur.first("AuditRecordType"))
    {
      throw new AuditException(ERR_MISSING_KEY, "AuditRecordType", "AuditRecordType missing");
    }

    String recordType = (String)cur.getValue();

    // Convert the IData document to an audit record of the correct type.
    IWmAuditRecord rec = createRecord(cur, recordType, validate);

    // Get the logger that logs records of the correct type.
    String loggerName = AuditLoggerRegistrar.getLoggerName(recordType);
    IWmAuditLogger logger = WmAuditingComponent.getLoggerProvider().getAuditLogger(loggerName);
    if (logger == null)
    {
      throw new AuditException(ERR_NO_LOGGER, loggerName, "Could not create logger.");
    }

    // Set the context stack and log the record.
    // If none of the stack was set automatically, we
    // create a context id and push it onto the stack so
    // that we have a root context for subsequent audit entries.
    if (_contexts.size() == 0)
    {
      this.pushContext(this.generateContextId());
    }
    logger.setContextStack(this.getContextStackAsUUIDs());

		try
    {
      logger.logRecord(rec);
    }
    catch(WmAuditException e)
    {
      // Mark the record as failed.
      if (logger.failRecord(rec))
      {
        AuditException ae = new AuditException(ERR_AUDIT_FAIL1, 
                                               "Auditing failed.");
        ae.setWrappedException(e);
        throw ae;
      }
      else
      {
        AuditException ae = new AuditException(ERR_AUDIT_FAIL2, 
                                               "Auditing failed.");
        ae.setWrappedException(e);
        throw ae;
      }
    }
  }

  /**
   * Creates audit entries from the input event records and header,
   * and writes them to the appropriate logger file or database table.
   * Adds the key-value pairs of the header to each event record, then
   * publishes each record on its own. Each record must contain an
   * "AuditRecordType" field that identifies its destination.
   * <p>
   * Fields are not validated.
   * 
   * @param header an IData object that contains audit events to be prepended to each record in the body.
   * @param body an array of IData objects which are event records.
   * 
   * @throws AuditException null header, missing arguments in the event, logging exceptions. 
   * AuditException.getWrappedException() returns the underlying exception.
   */
  public void publishAudit(IData header, IData[] body) throws AuditException
  {
    if (header == null)
    {
      throw new AuditException(ERR_NULL_REC, 
                               (Object)null);
    }
    
    publishAudit(header, body, false);
  }

  /**
   * Creates audit entries from the input event records and header,
   * and writes them to the appropriate logger file or database table.
   * Adds the key-value pairs of the header to each event record, then
   * publishes each record on its own. Each record must contain an
   * "AuditRecordType" field that identifies its destination.
   * <p>
   * If <code>validate</code> is <code>true</code>, this method invokes the 
   * <code>validate()</code>
   * method for each audit field in the entry. 
   * An AuditException is thrown if any of the fields are invalid. 
   * 
   * @param header an IData object that contains audit events to be prepended to each record in the body.
   * @param body an array of IData objects which are event records.
   * @param validate a flag used to force field validation.
   * 
   * @throws AuditException   null header, missing arguments in the event, configuration errors.
   * AuditException.getWrappedException() returns the underlying exception.
   */
  public synchronized void publishAudit(IData header, IData[] body,
                                       boolean validate) throws AuditException
  {
    // body must not be null, and neither may any entry in it. Each entry is published separately
    // with its own logger lookup.
    if (header == null)
    {
      throw new AuditException(ERR_NULL_REC, 
                               (Object)null);
    }
          
    IDataCursor hdcursor = header.getCursor();
    IDataCursor cursor = null;
    for (int i = 0; i < body.length; i++)
    {
      cursor = body[i].getCursor();
      
      // add header params into audit body doc
      hdcursor.home();
      // insertBefore places the header keys ahead of the body's own keys. Because createRecord
      // reads with cur.first(), a header value wins over a body value with the same key. The body
      // documents passed in are modified in place.
      while ( hdcursor.next() )
        cursor.insertBefore(hdcursor.getKey(), hdcursor.getValue());
      cursor.destroy();
      publishAudit(body[i], validate);
    }        
    hdcursor.destroy();
  }

    /** 
     * Validate the context ids against the context stack. An id that isn't a
     * valid UUID or is a duplicate, but has 32 characters, is converted to
     * UUID format.
     *
     *  @param contexts
     *   The array of context ID values to be validated.
     */
    private void validateContextID(String[] contexts)
    {
      // Check against the context stack.
      validateContextID( contexts, false);
    }

    /** 
     * Validate the context ids. An id that isn't a valid UUID or is a
     * duplicate, but has 32 characters, is converted to UUID format.
     *
     *  @param contexts
     *   The array of context ID values to be validated.
     *  @param addToAuditedContexts
     *        If true check for duplicates in the audited context stack;
     *        otherwise in the context stack.
     */
    private void validateContextID(String[] contexts, boolean addToAuditedContexts)
    {
      // The array is rewritten in place. A 32-character id that fails validation is replaced by
      // its dashed form, which is validated again and can still throw. Any other invalid or
      // duplicate id is left unchanged and is still pushed by the caller.
      for (int i = 0; i < contexts.length; i++)
      {
        try
        {
          validateContextID( contexts[i], addToAuditedContexts );
        } catch ( Exception e ) {
          // A 32-character id without dashes is converted to UUID format.
          if ( contexts[i].length() == 32) {
            contexts[i] = convertContextId( contexts[i] );
          }
        }
      }
    }


    /** 
     * Validate the context id against the context stack.
     *
     *  @param context  The context ID string.
     */
    private void validateContextID( String context )
    {
        validateContextID(context, false);
    }
    
    
    private void dumpContexts()
    {
      if ( _auditedContexts != null )
      {
        String [] ctxs = (String[])_auditedContexts.toArray(new String[0]);
        JournalLogger.logDebugPlus( 3, 9999, 95, "_auditedContexts" );
        for ( int i= 0; i < ctxs.length; i++ )
        {
            JournalLogger.logDebugPlus( 3, 9999, 95, ctxs[i] );
        }
      }
      
      if ( _contexts != null )
      {
        String [] ctxs = (String[])_contexts.toArray(new String[0]);
        JournalLogger.logDebugPlus( 3, 9999, 95, "_contexts" );
        for ( int i= 0; i < ctxs.length; i++ )
        {
            JournalLogger.logDebugPlus( 3, 9999, 95, ctxs[i] );
        }
      }
    }
    
    private void printContextID( String ctxID, String msg )
    {
      JournalLogger.logDebugPlus( 3, 9999, 95, "Adding context ID " + ctxID + " from " + msg );
    }
    
    
    /** 
     * Validate the context id. Throws if it isn't a valid UUID or is
     * already on the checked stack.
     *
     *  @param context  The context ID string.
     *
     *  @param auditedContexts
     *        If true check for duplicates in the audited context stack;
     *        otherwise in the context stack.
     */
    private void validateContextID( String context, boolean auditedContexts)
    {
      try 
      {
        // Only the standard UUID textual form is accepted here. A 32-character id without dashes
        // throws and is converted by the array overload.
        UUID.fromString( context );
      } 
      catch ( IllegalArgumentException e ) {
        throw new BasisRuntimeException( "BAA.0000.0037", "com.wm.app.audit.resources.AuditExcpMsgs",
                                         "Invalid context ID format." );
      }
      
      String[] ctxs = null;
      
      if ( auditedContexts )
      {
        ctxs = (String[])_auditedContexts.toArray(new String[0]);
      } else {
        ctxs = (String[])_contexts.toArray(new String[0]);
      }
      
      for( int i=0; i< ctxs.length; i++ )
      {
        // Ids are compared as exact strings, so the same UUID in a different letter case is not
        // treated as a duplicate.
        if (context.equals(ctxs[i])) {
          JournalLogger.logDebugPlus( 3, 9999, 95, "Duplicate Context ID detected auditedContexts " + auditedContexts + " context " + context );
          JournalLogger.logDebugPlus( 3, 9999, 95, Server.getErrorText( new Throwable()) );
          dumpContexts();
          throw new BasisRuntimeException(ERR_DUP_CTX, "com.wm.app.audit.resources.AuditExcpMsgs",
                                          "Duplicate context id.");
        }
      }
    }
    
    

  // --------------------------------------------------------------------------
  // ---- private methods for creating and initializing audit records ----
  //
  // The public client methods call createRecord() to create a new audit
  // record and initialize its fields from the input document.
  // It returns a new, initialized audit record.
  // 

  private IWmAuditRecord createRecord(IDataCursor cur, String recordType, boolean validate)
    throws AuditException
  {
    IWmAuditTypeManager atm = WmAuditingComponent.getTypeManager();

    IWmAuditRecordType recType = atm.getAuditRecordType(recordType);
    if (recType == null)
    {
      throw new BasisRuntimeException(ERR_BAD_RECTYPE, (Object)recordType);
    }

    IWmAuditRecord rec = atm.createAuditRecord(recordType);
    if (rec == null)
    {
      throw new BasisRuntimeException(ERR_NO_REC, (Object)recordType);
    }

    // Iterate through the audit fields and set each one whose
    // source key exists in the input record.
    IWmAuditField[] flds = rec.getAuditFields();
    IWmAuditFieldType[] fldTypes = recType.getFieldTypes();
    // A record type with no field types is rejected before any field is set.
    if ( (fldTypes == null) || fldTypes.length==0)
    {
      throw new BasisRuntimeException(ERR_NO_FLDS, recordType);
    }

    for (int i=0; i < flds.length; i++)
    {
      // Field types are indexed in parallel with the record's fields, so the two arrays must have
      // the same order. Only AuditFieldType carries the source key that maps an input key to a
      // field.
      if (!(fldTypes[i] instanceof AuditFieldType))
      {
        throw new AuditException(ERR_BAD_FLDTYPE, 
                                 (Object)fldTypes[i].getClass().getName(),
                                 "Bad audit field type.");
      }

      String key = ((AuditFieldType)fldTypes[i]).getSourceKey();

      // cur.first() positions the cursor to the first
      // occurrence of the specified name.
      if (cur.first(key))
      {
        int jdbcType = fldTypes[i].getJdbcType();
        if (jdbcType == Types.VARCHAR || jdbcType == Types.CHAR) {
          // Truncate the string if it is more than the field's limit
          int maxLength = fldTypes[i].getLength();
          String val = (String)cur.getValue();
          if (val != null) {
            int thisLength = 0;

            // Calculate the length of the string in the preferred database encoding
            // By default its UTF-8
            // If the encoding fails (eg: database encoding is wrong), revert to
            // using the default JVM charset
            try {
              // The length is counted in encoded bytes rather than characters, because the column
              // limit applies to the stored bytes. A multibyte character can therefore exceed the
              // limit with fewer characters than maxLength.
              thisLength = val.getBytes(dbEncoding).length;
            } catch (UnsupportedEncodingException e) {
              thisLength = val.getBytes().length;
            }

            if (thisLength > maxLength) {
              String fldName = null;

              // get field name.
              if (flds[i] instanceof WmAuditField) {
                String typeName = flds[i].getTypeName();
                IWmAuditFieldType aft = atm.getAuditFieldType(typeName);
                fldName = aft.getColumnName();
              } else { // proxy field
                fldName = flds[i].getTypeName();
              }

              int journalLogLevel = AuditRuntime.getTruncatedMessageLogLevel();

              // If watt.server.audit.journal.truncated is set to something other than None,
              // log the record that we are going to truncate with an appropriate level
              if (journalLogLevel > -1) {
                Object[] args = new Object[] { fldName, recType.getName(),
                                               (_contexts.isEmpty() ? null : _contexts.peek()), rec.getMessageId(), val };
                JournalLogger.log(MSG_FLD_TRUNCATED, 95,
                                  journalLogLevel, args);
              }

              val = AuditRuntime.truncateString(val, maxLength);
            }

            flds[i].setValue(val);
          }
        } else if (jdbcType == Types.BLOB) {
          // Binary data is not written to file destinations.
          if (loggingToFile(recordType)) {
            // Records going to a directory or file destination get a null byte value instead of
            // the binary data.
            flds[i].setValue( (byte [])null );
          } else {
            flds[i].setValue( (byte [])cur.getValue() );
          }
        } else {
          flds[i].setValue(cur.getValue());
        }
      }
      // Validation also runs on fields whose source key was absent from the input, so those fields
      // are checked with whatever value the record created them with.
      if (validate && !flds[i].validate())
      {
        throw new AuditException(ERR_BAD_FLD, 
                                 (Object)(((AuditFieldType)fldTypes[i]).getSourceKey()),
                                 "Bad audit field.");
      }
    }

    setLaaSProperties( rec );

    return rec;
  }
  
  private static int getTruncatedMessageLogLevel() {

    // The property value is upper-cased before being mapped to a journal level. The level defaults
    // to INFO when the property is unset.
    String val = System.getProperty("watt.server.audit.journal.truncated", "INFO").toUpperCase();

    int result = JournalLogger.getISLevel(val);

    return result;
  }

  private static String truncateString(String stringToTruncate, int length) {
    // Leave room for the 14-character "...<truncated>" suffix.
    String truncated = Strings.truncateBytes(stringToTruncate, AuditRuntime.dbEncoding, length - 14);
    return truncated + "...<truncated>";
  }
  
  
    /**
     * {@inheritDoc}
     */
  public synchronized String pushContext()
  {
    // create an ID and push it onto the stack.
    String ctxid = generateContextId();
    return (String)_contexts.push(ctxid);
  }


    /**
     * {@inheritDoc}
     */
  public synchronized void pushContext(String contextId)
  {
    String [] contextIds = new String[1];
    contextIds[0] = contextId;
    validateContextID( contextIds);
    _contexts.push(contextIds[0]);
  }

    /**
     * {@inheritDoc}
     */
  public synchronized String popContext()
  {
    String c = null;

    if (!_contexts.empty())
    {
      c = (String)_contexts.pop();
    }

    return c;
  }


    /**
     * {@inheritDoc}
     */
  public synchronized String[] getContextStack()
  {
    String [] ctxs = (String[])_contexts.toArray(new String[0]);
    return ctxs;
  }

    /**
     * {@inheritDoc}
     */
  public synchronized void setContextStack(String[] contexts)
  {
    // The stack is cleared first, so a null argument leaves it empty rather than unchanged.
    _contexts.removeAllElements();
    if ( contexts != null ) 
    {
      validateContextID( contexts );
      for (int i = 0; i < contexts.length; i++ ) 
      {
        _contexts.push(contexts[i]);
      }
    }
  }


    /**
     * {@inheritDoc}
     */
  public synchronized UUID[] getContextStackAsUUIDs()
  {
    UUID [] ctxs = null;
    int idx=0;
    // A stack holding only a null entry is treated as empty. In both cases a fresh id is returned
    // but not pushed, so each call can yield a different root.
    if ((_contexts.size() == 0) || 
        (_contexts.size() == 1 && _contexts.elementAt(0) == null)) {
         ctxs = new UUID[1];
         ctxs[0] = UUID.fromString(generateContextId());
    } else {
      ctxs = new UUID[_contexts.size()];
      Iterator<String> iter = _contexts.iterator();
      while (iter.hasNext())
        ctxs[idx++] = UUID.fromString(iter.next());
    }  
    return ctxs;
  }

    /**
     * {@inheritDoc}
     */
  public synchronized void pushAuditedContext(String contextId)
  {
    // Duplicates are checked against the audited stack only, not against the context stack.
    validateContextID( contextId, true );
    _auditedContexts.push(contextId);
  }


    /**
     * {@inheritDoc}
     */
  public synchronized String popAuditedContext()
  {
    String c = null;

    if (!_auditedContexts.empty())
    {
      c = (String)_auditedContexts.pop();
    }

    return c;
  }


    /**
     * {@inheritDoc}
     */
  public synchronized String[] getAuditedContextStack()
  {
    String [] ctxs = (String[])_auditedContexts.toArray(new String[0]);
    return ctxs;
  }

    /**
     * {@inheritDoc}
     */
  public synchronized void setAuditedContextStack(String[] contexts)
  {
    // The audited stack is cleared first, and duplicates are checked against that stack. Because
    // it has just been cleared, only the stack's prior contents would be compared, and those are
    // already gone.
    _auditedContexts.removeAllElements();
    if ( contexts != null ) 
    {
      validateContextID( contexts, true);
      for (int i = 0; i < contexts.length; i++ ) 
      {
        _auditedContexts.push(contexts[i]);
      }
    }
  }


    /**
     * {@inheritDoc}
     */
  public String getCurrentAuditedContextId()
  {
    String lastId = null;

    if (!_auditedContexts.isEmpty())
    {
      lastId = (String)_auditedContexts.peek();
    }
    return lastId;
  }

    /**
     * {@inheritDoc}
     */
  public synchronized String generateContextId()
  {
    String uid = com.wm.util.text.UUID.generate2();
    return uid;
  }


    /**
     * {@inheritDoc}
     */
  public String convertContextId( String context )
  {
    StringBuffer ctx = new StringBuffer();
    // The id is split 8-4-4-4-12 into UUID form, so a 32-character id
    // "aaaaaaaabbbbccccddddeeeeeeeeeeee" becomes "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee". Any other
    // length produces an empty string, which fails validation.
    if ( context.length() == 32 ) {
      ctx.append(context.substring(0,8) );
      ctx.append( '-' );
      ctx.append(context.substring(8,12) );
      ctx.append( '-' );
      ctx.append( context.substring(12,16) );
      ctx.append( '-' );
      ctx.append(context.substring(16,20) );
      ctx.append( '-' );
      ctx.append( context.substring(20,32) );
    }
    String ctxId = ctx.toString();
    validateContextID( ctxId );
    return ctxId;
  }

  
  private boolean loggingToFile(String recType)
  {
    boolean toFile = false;
    
    // A result is cached only when both the logger and the destination admin are found. Otherwise
    // the lookup is repeated on every call and the answer is false.
    if ( _recTypesToFile.containsKey(recType) )
    {
      toFile = _recTypesToFile.get(recType).booleanValue();
    }
    else 
    {
      String logger = AuditLoggerRegistrar.getLoggerName(recType);
    
      IWmAuditLoggerAdmin loggerAdmin = _admin.getAuditLoggerAdmin(logger);
      
      if (loggerAdmin != null )
      {
        IWmLoggerConfig loggerCfg = loggerAdmin.getConfiguration();
        
        IWmAuditDestinationAdmin destAdmin = _admin.getAuditDestinationAdmin(loggerCfg.getDestination());

        if (destAdmin != null )
        {
          IWmDestinationConfig destCfg = destAdmin.getConfiguration();
          
          toFile = (destCfg.isDirectory() || destCfg.isFile());
          
          _recTypesToFile.put(recType, Boolean.valueOf(toFile));
        }
      }
    }
    
    return toFile;
  }
  
  private void setLaaSProperties( IWmAuditRecord rec )
  {
    // The account and environment are set only when the server's log format is JSON.
    if (Config.isLogFormatJSON( Server.getArgs() )) {
    	rec.setAccountID( TenantUtils.getAccountId() );
    	rec.setEnvName( TenantUtils.getEnvNameOrTenantId() );
    }
  }

  public Object clone() {
        // Only the context stack is copied into the new runtime. The audited context stack starts
        // empty.
        return new AuditRuntime( getContextStack() );        
  }
}
