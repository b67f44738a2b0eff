/*
 * Holds the data for one resubmittable transaction: audit and audited context IDs, user name,
 * service name, pipeline and system data. The fields are moved to and from an IData record under
 * the six public key constants. getAsData writes that record and setFromData reads it back. The
 * Values-based methods used for encoding simply convert to and from the same IData form, so both
 * paths share one key layout.
 */
package com.wm.app.b2b.server.resubmit;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

/**
 * Packages up the data for one resubmittable transaction.
 */
public class ResubmitData implements IDataPortable, ValuesCodable {

    /* Key names for the batch record */
    public static final String RESUBMIT_USERNAME       = "userName";
    /**
     * Key constants shared by getAsData and setFromData; renaming one changes the stored layout,
     * so records written under the old key would no longer be read back.
     */
    public static final String RESUBMIT_SERVICENAME    = "serviceName";
    public static final String RESUBMIT_PIPELINE       = "pipeline";
    public static final String RESUBMIT_SYSTEMDATA     = "systemData";
    public static final String RESUBMIT_AUDITCONTEXT   = "auditContext";
    public static final String RESUBMIT_AUDITEDCONTEXT = "auditedContext";

    /* IData root audit context ID's */ 
    String[] _auditContexts = null;

    /* IData root audited context ID's */
    String[] _auditedContexts = null;
    
    /* IData userName */
    String _user = null;

    /* IData service name */
    String _service_name = null;

    /* IData pipeline */
    IData _pipeline = null;

    /* IData system data */
    IData _system_data = null;

    /**
     * Default Constructor.
     */
    public ResubmitData() {
    }

    /**
     * Creates a ResubmitData node.
     */
    public ResubmitData(String[] auditContexts, String user, 
                        String service_name, IData pipeline, IData system_data) {

        // Leaves the audited contexts null, so getAsData stores a null value under the
        // auditedContext key.
        this(auditContexts, null, user, service_name, pipeline, system_data);
    }

    /**
     * Creates a ResubmitData node.
     */
    public ResubmitData(String[] auditContexts, String[] auditedContexts,
                        String user, String service_name,
                        IData pipeline, IData system_data) {

        // Stores the caller's array and IData references as given; later changes the caller makes
        // through those references show up here.
        _auditContexts = auditContexts;
        _auditedContexts = auditedContexts;
        _user = user;
        _service_name = service_name;
        _pipeline = pipeline;
        _system_data = system_data;
    }

    /**
     * Builds a six-entry IData keyed by the constants, in the order audit contexts, audited
     * contexts, user, service, pipeline, system data; null fields are passed to the factory as
     * null values.
     */
    public IData getAsData() {
        Object[][] arr = {
            {RESUBMIT_AUDITCONTEXT,_auditContexts},
            {RESUBMIT_AUDITEDCONTEXT,_auditedContexts},            
            {RESUBMIT_USERNAME,_user},
            {RESUBMIT_SERVICENAME,_service_name},
            {RESUBMIT_PIPELINE,_pipeline},
            {RESUBMIT_SYSTEMDATA,_system_data},
        };
        return IDataFactory.create(arr);
    }

    /**
     * Reads every field back from the record, overwriting all six; the stored values must be a
     * String[] and an IData where cast, or a ClassCastException is thrown.
     */
    public void setFromData(IData data) {
        IDataCursor cur = data.getCursor();
        _auditContexts = (String[])IDataUtil.get(cur, RESUBMIT_AUDITCONTEXT);
        _auditedContexts = (String[])IDataUtil.get(cur, RESUBMIT_AUDITEDCONTEXT);
        
        _user = IDataUtil.getString(cur, RESUBMIT_USERNAME);
        _service_name = IDataUtil.getString(cur, RESUBMIT_SERVICENAME);
        _pipeline = (IData) IDataUtil.get( cur, RESUBMIT_PIPELINE );
        _system_data = (IData) IDataUtil.get( cur, RESUBMIT_SYSTEMDATA );
        // Releases the cursor once all six keys have been read.
        cur.destroy();
    }

    /**
     * Encodes through getAsData, so the Values form carries the same keys as the IData record.
     */
    public Values getValues() {
        return Values.use( getAsData() );
    } 

    /**
     * Decodes by handing the wrapped IData to setFromData.
     */
    public void setValues(Values vals) {
        setFromData( vals.getIData() );
    }
}
