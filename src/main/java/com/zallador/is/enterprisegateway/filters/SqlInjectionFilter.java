/*
 * Reads and writes the settings as IData: the enabled flag, the two check switches, the database
 * and the parameter names. setIData parses the database and the parameter list. Only for an
 * enabled filter does it then require at least one check, and a database when the database check
 * is on. Failures raise ValidationException with a localized message from the gateway's bundle.
 * Callers of getParameters get their own array.
 */
package com.zallador.is.enterprisegateway.filters;

import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants.SQLInjectionDBList;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.i18n.MessageFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

/**
 * Checks the request parameters for SQL injection: against the characters that are dangerous for
 * one database, against the standard ones, or both. Only the listed parameters are checked, or all
 * when none is listed.
 */
public class SqlInjectionFilter extends EnterpriseGatewayFilter implements Cloneable {

    private static final ResourceBundle BUNDLE = BundleUtil.getBundle("com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle");
    /**
     * Parameter names may hold only ASCII letters, digits, "_" and "$".
     */
    private static final Pattern PARAMETER_NAME = Pattern.compile("[A-Za-z0-9_$]+");

    private boolean dbCheckEnabled;
    private boolean stdCheckEnabled;
    private SQLInjectionDBList database = SQLInjectionDBList.NONE;
    /**
     * An empty array means every parameter is checked.
     */
    private String[] parameters = new String[0];

    public SqlInjectionFilter(String filterName, EnterpriseGatewayRule parentRule) {
        super(filterName, parentRule);
    }

    public boolean isDBCheckEnabled() {
        return dbCheckEnabled;
    }

    public boolean isStdCheckEnabled() {
        return stdCheckEnabled;
    }

    public SQLInjectionDBList getDatabase() {
        return database;
    }

    /** The parameters to check; empty for all. */
    public String[] getParameters() {
        return parameters.clone();
    }

    public IData getIData() {
        IDataMap map = new IDataMap(super.getIData());
        map.put(EnterpriseGatewayConstants.IS_SQL_INJECTION_FILTER_ENABLED, Boolean.valueOf(isEnabled()));
        map.put(EnterpriseGatewayConstants.IS_DB_SQL_INJECTION_FILTER_ENABLED, Boolean.valueOf(dbCheckEnabled));
        map.put(EnterpriseGatewayConstants.IS_STD_SQL_INJECTION_FILTER_ENABLED, Boolean.valueOf(stdCheckEnabled));
        // Stored by enum constant name, which setIData maps back.
        map.put(EnterpriseGatewayConstants.SQL_INJECTION_DB_LIST, database.name());
        // Comma-joined, the form setIData splits; an empty array gives an empty string.
        map.put(EnterpriseGatewayConstants.SQL_INJECTION_PARAMETERS, String.join(",", parameters));
        return map.getIData();
    }

    public void setIData(IData idata) throws ValidationException {
        super.setIData(idata);
        IDataMap map = new IDataMap(idata);
        setEnabled(map.getAsBoolean(EnterpriseGatewayConstants.IS_SQL_INJECTION_FILTER_ENABLED, Boolean.FALSE).booleanValue());
        dbCheckEnabled = map.getAsBoolean(EnterpriseGatewayConstants.IS_DB_SQL_INJECTION_FILTER_ENABLED, Boolean.FALSE).booleanValue();
        stdCheckEnabled = map.getAsBoolean(EnterpriseGatewayConstants.IS_STD_SQL_INJECTION_FILTER_ENABLED, Boolean.FALSE).booleanValue();
        // A missing or empty value means NONE.
        String db = map.getAsNonEmptyString(EnterpriseGatewayConstants.SQL_INJECTION_DB_LIST, SQLInjectionDBList.NONE.name());
        try {
            // Tolerates case and spacing: " none " becomes NONE, and inner spaces become
            // underscores.
            database = SQLInjectionDBList.valueOf(db.trim().toUpperCase().replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            // An unknown database name gets the same message as a database check without a
            // database.
            throw new ValidationException(MessageFormatter.format(BundleUtil.getString(BUNDLE, "149.29")));
        }
        String params = map.getAsString(EnterpriseGatewayConstants.SQL_INJECTION_PARAMETERS, "");
        List<String> names = new ArrayList<String>();
        // Splits on commas and whitespace together, so "id, name  user" gives id, name and user. A
        // leading separator yields an empty first token, which is skipped.
        for (String p : params.split("[,\\s]+")) {
            if (p.length() == 0) {
                continue;
            }
            if (!PARAMETER_NAME.matcher(p).matches()) {
                throw new ValidationException(MessageFormatter.format(BundleUtil.getString(BUNDLE, "149.27"), new Object[] {p}));
            }
            names.add(p);
        }
        parameters = names.toArray(new String[0]);
        // These cross-field checks run only for an enabled filter, so a disabled one may be stored
        // with no check or no database.
        if (isEnabled()) {
            if (!dbCheckEnabled && !stdCheckEnabled) {
                throw new ValidationException(MessageFormatter.format(BundleUtil.getString(BUNDLE, "149.28")));
            }
            if (dbCheckEnabled && database == SQLInjectionDBList.NONE) {
                throw new ValidationException(MessageFormatter.format(BundleUtil.getString(BUNDLE, "149.29")));
            }
        }
    }

    public SqlInjectionFilter clone() throws CloneNotSupportedException {
        SqlInjectionFilter copy = (SqlInjectionFilter) super.clone();
        // The copy gets its own array, since super.clone would share it.
        copy.parameters = parameters.clone();
        return copy;
    }
}
