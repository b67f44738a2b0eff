/*
 * Describes one named scope: its values, a description and URL templates, copied to and from a
 * string-keyed map by setMap and getAsMap. The two array fields can also be packed into binary
 * IData bytes and restored from them, each under its own key. Each byte getter pairs with the byte
 * setter of the same field. The constants name a table and its columns.
 */
package com.zallador.is.oauth.config;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.util.AbstractMap;

public class Scope
extends ConfigBase
{
    // change the serial version UID when making changes to the class that are incompatible.
    private static final long serialVersionUID = 1L;

    public static final String SCOPE_TABLE = "IS_OAUTH_SCOPE";    
    public static String[] SCOPE_COLUMNS = { "SCOPE_NAME", "SCOPE_VALUE", "SCOPE_DESCRIPTION", "SCOPE_URL_TEMPLATES" };

    private String name;
    private String[] values;
    private String description;
    private String[] urlTemplates;
    
    public Scope()
    {
        
    }
    
    public Scope(AbstractMap<String, Object> map)
    {
        setMap(map);
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public void setValues(String[] values)
    {
        this.values = values;
    }
    
    public String[] getValues()
    {
        return values;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public void setDescription(String description)
    {
        // A null description is stored as an empty string.
        this.description = (description == null) ? "" : description;
    }
    
    public String[] getUrlTemplates()
    {
        return urlTemplates;
    }
    
    public void setUrlTemplates(String[] urlTemplates)
    {
        this.urlTemplates = urlTemplates;
    }
    
    @Override
    public void setMap(AbstractMap<String, Object> map)
    {
        if(map == null)
        {
            return;
        }
        
        // Keys missing from the map set their fields to null, except the description, which
        // becomes "".
        setName((String)map.get("name"));
        setValues((String[])map.get("values"));
        setDescription((String)map.get("description"));
        setUrlTemplates((String[])map.get("urlTemplates"));
        return;
    }
    
    @Override
    public void getAsMap(AbstractMap<String, Object> map)
    {
        if(map == null)
        {
            return;
        }

        map.put("name", getName());
        map.put("values", getValues());
        map.put("description", getDescription());
        map.put("urlTemplates", getUrlTemplates());
        return;
    }
    
    /**
     * Wraps the values array in a one-entry IData under "values" and encodes it with the binary
     * coder; setValuesFromBytes reads the same key back.
     */
    public byte[] getValuesAsBytes()
    throws IOException
    {
        IData data = IDataFactory.create(new Object[][]{{"values", getValues()}});
        
        IDataBinCoder coder = new IDataBinCoder();
        return coder.encodeToBytes(data);
    }
    
    /**
     * Expects bytes made by getValuesAsBytes; the decoded "values" entry replaces the current
     * array.
     */
    public void setValuesFromBytes(byte[] bytes)
    throws IOException
    {
        IDataBinCoder coder = new IDataBinCoder();
        IDataMap datamap = new IDataMap(coder.decodeFromBytes(bytes));
        
        setValues(datamap.getAsStringArray("values"));
        return;
    }
    
    /**
     * Uses the same scheme as getValuesAsBytes, under the key "urlTemplates".
     */
    public byte[] getUrlTemplatesAsBytes()
    throws IOException
    {
        IData data = IDataFactory.create(new Object[][]{{"urlTemplates", getUrlTemplates()}});
        
        IDataBinCoder coder = new IDataBinCoder();
        return coder.encodeToBytes(data);
    }

    public void setUrlTemplatesFromBytes(byte[] bytes)
    throws IOException
    {
        // Null bytes leave the current templates unchanged.
        if(bytes == null)
        {
            return;
        }
        IDataBinCoder coder = new IDataBinCoder();
        IDataMap datamap = new IDataMap(coder.decodeFromBytes(bytes));
        
        setUrlTemplates(datamap.getAsStringArray("urlTemplates"));
        return;
    }
}
