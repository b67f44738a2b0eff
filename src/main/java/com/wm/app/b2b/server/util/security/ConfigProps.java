package com.wm.app.b2b.server.util.security;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/** This class uses the input properties file (or
 * creates an empty <code>Properties</code> object if the filename is null)
 * to create an <code>IData</code> hierarchy containing the properties - for:
 * <ul>
 * <li>(Outbound Password) DataStore parameters,</li>
 * <li>Master Password storeInFile flag and parameters - with default login title and prompt,</li>
 * <li>error-encryption and password-encryption codes</li>
 * </ul>
 * If they are present, Master Password Login Title and Prompt
 * are picked up from the properties file.
 */
public final class ConfigProps
{
    // Constant data
    // The message bundle with title and prompt for messages.
	private static final String MSG_BUNDLE = "com.wm.resources.B2BServMsgBundle";
    // Property index for Master Login title.
    private static final String BUNDLE_TITLE = "14.37";
    // Property index for Master Login prompt.
	private static final String PROMPT_TITLE = "14.38";

    // Property keys
    // Outbound password (DataStore) property prefixes.
	private static final String DS_PREFIX = "outbound.password.store";
	private static final String DS_FIELD_PREFIX = DS_PREFIX + ".field.";
    // Master password property prefixes.
	private static final String MPW_PREFIX = "master.password";
	private static final String MPW_FIELD_PREFIX = MPW_PREFIX + ".field.";
    private static final String MPW_STORE_KEY = MPW_PREFIX + ".storeInFile";
    // Encryptor code property keys
    private static final String DEF_ENC_CODE_KEY = "default.encryptor";
    private static final String SANITY_ENC_CODE_KEY = "sanity.encryptor";
    // Master Password login property keys
    private static final String LOGIN_TITLE_KEY = "title";
    private static final String LOGIN_PROMPT_KEY = "prompt";

    // We will ignore everything but DS_*, MPW_* and *.encryptor.
	// A null file yields an empty Properties object.
	public static IData dataFromPropsFile(File inFile) throws Exception
    {
        // Set default return if the property file is null, simply an empty Properties object.
        Properties props = (inFile == null) ? new Properties() : getProps(inFile);

        IData returnData = IDataFactory.create();
        IDataCursor cursor = returnData.getCursor();
        transferDataStoreProps(props, cursor);
        transferMasterPwProps(props, cursor);
        transferEncryptorProps(props, cursor);
        cursor.destroy();
        return returnData;
    }

    // Create DataStore data as follows:
    // <ps>.field.dbtype -> dbtype
    // <ps>.field.dburl -> dburl
    // <ps>.field.dbuser -> dbuser
    // <ps>.field.dbpassword -> dbpassword
    // where <ps> = outbound password data prefix.
    private static void transferDataStoreProps(Properties inProps, IDataCursor inCursor)
    {
        // With no properties loaded, no DataStoreParams entry is written at all, so readers must
        // allow for the key being absent.
        if (inProps != null && inProps.size() > 0)
        {
            // Build the IData containing the property values.
            IData dsData = extractFieldData(inProps, DS_FIELD_PREFIX);
            // Set the input params into the output cursor.
		    inCursor.insertAfter("DataStoreParams", dsData);
        }
    }

    // Create Master Password data as follows:
    // <ps>.field.MasterPassword -> MasterPassword
    // <ps>.field.1 -> 1
    // <ps>.field.2 -> 2
    // <ps>.field.3 -> 3
    // <ps>.storeInFile -> <OutboundPasswordClass>
    // - where <ps> = outbound master password prefix.
    // The <OutboundPasswordClass> key is one of:
    // LoginMasterPassword
    // EntrustMasterPassword
    private static void transferMasterPwProps(Properties inProps, IDataCursor inCursor)
    {
        // MasterPwParams is written only when the file holds at least one property, whatever its
        // prefix.
        if (inProps != null && inProps.size() > 0)
        {
            IData mpwData = extractFieldData(inProps, MPW_FIELD_PREFIX);

            // Determine whether to set Entrust Master Password, or default Login Master Password.
            String storeFlagStr = inProps.getProperty(MPW_STORE_KEY);
            // Without a storeInFile property, no MasterPasswordClass is written; only the field
            // params are.
            if (storeFlagStr != null)
            {
                // Note - Boolean.parseBoolean() returns false if storeFlagStr is null or empty string.
                boolean storeFlag = Boolean.parseBoolean(storeFlagStr);
                String mpwClassName = null;

                // Any value other than a case-insensitive "true" counts as false and selects
                // LoginMasterPassword.
                if (storeFlag)
                {
                    // Get any explicitly-specified Master Password class.
                    String newMpwClass = inProps.getProperty("MasterPasswordClass");
                    // Strings.isEmpty is used so that a present but empty MasterPasswordClass
                    // property falls back to the built-in default class.
                    if (!Strings.isEmpty(newMpwClass))
                    {
                        // Use the explicitly-specified class.
                        mpwClassName = newMpwClass;
                    }
                    else
                    {
                        // Hard-code the Entrust Master Password class as the default.
                        mpwClassName = "com.talrero.sc.security.passman.impl.masterpw.entrust.EntrustMasterPassword";
                    }
                }
                else
                {
                    // When storeFlag == false, hard-code the Login Master Password class - and also add
                    // log-in title and prompt to Master Password params.
                    mpwClassName = "com.talrero.sc.security.passman.impl.masterpw.LoginMasterPassword";
                    // Title and prompt are added only for the login class, and only where the file
                    // did not already supply them.
                    addLoginParams(mpwData);
                }

                // Add the Master Password class name to the output.
                inCursor.insertAfter("MasterPasswordClass", mpwClassName);
            }

            // Add the Master Password params to the output.
		    inCursor.insertAfter("MasterPwParams", mpwData);
        }
    }

    // Add (Master Password Client) log-in title and prompt from the message bundle to the Master PW data.
    private static void addLoginParams(IData inData)
    {
        IDataCursor csr = inData.getCursor();

        // Get the message bundle and extract the login title and prompt values.
        ResourceBundle bundle = ResourceBundle.getBundle(MSG_BUNDLE);
        // ResourceBundle.getString throws MissingResourceException when the key is absent, so a
        // missing title or prompt aborts the whole load.
        String loginTitle = bundle.getString(BUNDLE_TITLE);
        // Add the title if its key is not yet present.
        if (!csr.first(LOGIN_TITLE_KEY) && loginTitle != null)
        {
            csr.insertAfter(LOGIN_TITLE_KEY, loginTitle);
        }

        String loginPrompt = bundle.getString(PROMPT_TITLE);
        // Add the prompt if its key is not yet present.
        if (!csr.first(LOGIN_PROMPT_KEY) && loginPrompt != null)
        {
            csr.insertAfter(LOGIN_PROMPT_KEY, loginPrompt);
        }
        csr.destroy();
    }

    /**
     * EncryptorInfo is always inserted, even when empty, so readers can rely on it being there.
     */
    private static void transferEncryptorProps(Properties inProps, IDataCursor inCursor)
    {
        IData encInfo = IDataFactory.create();
        if (inProps != null && inProps.size() > 0)
        {
            IDataCursor csr = encInfo.getCursor();

            String defaultCode = inProps.getProperty(DEF_ENC_CODE_KEY);
            // An empty value is treated the same as an absent one.
            if (defaultCode != null && defaultCode.length() > 0)
            {
                csr.insertAfter("DefaultEncryptorCode", defaultCode);
            }

            // Add sanity encryptor code.
            String sanityCode = inProps.getProperty(SANITY_ENC_CODE_KEY);
            if (sanityCode != null && sanityCode.length() > 0)
            {
                csr.insertAfter("SanityEncryptorCode", sanityCode);
            }
            
            csr.destroy();
        }
        inCursor.insertAfter("EncryptorInfo", encInfo);
    }

    // Return a new Properties object cut from the input properties file.
    private static Properties getProps(File inFile) throws Exception
    {
        Properties returnProps = new Properties();
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(inFile);
            returnProps.load(fis);
        }
        finally
        {
            // Close the input stream if it's open.
            if (fis != null)
            {
                // The stream is closed even when load fails, so the file handle is never left open
                // on a parse error.
                fis.close();
            }
        }
        return returnProps;
    }

    // Build the fields for the password datastore.
    private static IData extractFieldData(Properties inProps, String inPrefix)
    {
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();

        // Extract all keys with the input prefix.
        String[] keys = extractPropKeysByPrefix(inProps, inPrefix);
        // Example: with prefix "master.password.field.", the key "master.password.field.1" becomes
        // "1".
        int prefLen = inPrefix.length();

        for (int ndx=0; ndx < keys.length; ndx++)
        {
            // Extract the key following the input prefix.
            String nextKey = keys[ndx];
            String mapKey  = nextKey.substring(prefLen);
            // Keys come in Properties enumeration order, which is unspecified, so the order of
            // entries in the output IData is unspecified too.
            csr.insertAfter(mapKey, inProps.getProperty(nextKey));
        }
        csr.destroy();
        return returnData;
    }

    // Get all the property keys that start with the input prefix.
    private static String[] extractPropKeysByPrefix(Properties inProps, String inPrefix)
    {
        ArrayList fieldNames = new ArrayList();
        Enumeration keys = inProps.propertyNames();
        String nextKey;
        while (keys.hasMoreElements())
        {
            // propertyNames also includes keys from default Properties; every key loaded from a
            // file is a String, so the cast holds.
            nextKey = (String)keys.nextElement();
            if (nextKey.startsWith(inPrefix))
            {
                fieldNames.add(nextKey);
            }
        }
        return (String[])fieldNames.toArray(new String[fieldNames.size()]);
    }
}
