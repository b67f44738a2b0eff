/*
 * Screens request parameters and XML bodies for SQL injection. The query string and, for
 * form-encoded requests, the body are joined into one "&"-separated list. Each pair is URL-decoded
 * and optionally limited to the filter's named parameters. Its value is checked first against the
 * selected database's rules, then against the standard rules, and the first failing value reports
 * an error and ends processing. For an XML body that was read, the whole text is checked after the
 * parameters.
 */
package com.zallador.is.enterprisegateway.processors;

import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants.SQLInjectionDBList;
import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.filters.SqlInjectionFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.i18n.MessageFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Checks the parameters of a request (of its query and of a form body) for SQL injection, with the
 * checks of the filter's database and the standard checks. An XML body is checked as a whole with
 * the standard checks.
 */
public class SqlInjectionFilterProcessor implements EnterpriseGatewayFilterProcessor {

    private static final SqlInjectionFilterProcessor INSTANCE = new SqlInjectionFilterProcessor();

    private SqlInjectionFilterProcessor() {
    }

    public static SqlInjectionFilterProcessor getInstance() {
        return INSTANCE;
    }

    public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
            HttpHeader internalRequestHeader) throws EnterpriseGatewayException {
        SqlInjectionFilter sql = (SqlInjectionFilter) filter;
        // An empty parameter list means every parameter is checked; otherwise only the named ones
        // are.
        List<String> only = Arrays.asList(sql.getParameters());
        String contentType = httpState.getReqHdr().getFieldValue("Content-Type");
        // A missing Content-Type becomes empty, so the prefix and substring tests below simply
        // fail.
        String type = (contentType == null) ? "" : contentType.toLowerCase();
        String body = null;
        // The body is read only when it will be used: always for form-encoded requests, and for
        // XML types only if standard checks are on.
        if (type.startsWith("application/x-www-form-urlencoded") || (sql.isStdCheckEnabled() && type.contains("xml"))) {
            body = readBody(httpState);
        }
        StringBuilder params = new StringBuilder();
        if (httpState.getHttpRequestUrlQuery() != null) {
            params.append(httpState.getHttpRequestUrlQuery());
        }
        if (body != null && type.startsWith("application/x-www-form-urlencoded")) {
            // The "&" joins body pairs to query pairs. With no query, this leading "&" produces an
            // empty first pair, which the loop skips.
            params.append('&').append(body);
        }
        for (String pair : params.toString().split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            // A pair without "=" is a name with an empty value, so "debug" gives name "debug" and
            // value "". Names are decoded before the list lookup, so the configured list must hold
            // decoded names.
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = (eq < 0) ? "" : decode(pair.substring(eq + 1));
            if (!only.isEmpty() && !only.contains(name)) {
                continue;
            }
            // The database-specific check runs first, so a value that fails both checks reports
            // the database error.
            if (sql.isDBCheckEnabled() && !checkDatabase(sql.getDatabase(), value)) {
                EnterpriseGatewayUtil.processError(filter, MessageFormatter.format(BundleUtil.getString(bundle, "149.25"),
                        new Object[] {sql.getDatabase().name()}), alertConfig);
                return;
            }
            if (sql.isStdCheckEnabled() && !EnterpriseGatewayUtil.validateStandardSqlInjectionforXML(value)) {
                EnterpriseGatewayUtil.processError(filter, MessageFormatter.format(BundleUtil.getString(bundle, "149.26")), alertConfig);
                return;
            }
        }
        // This runs only when no parameter failed, and it applies only to an XML content type
        // whose body was read.
        if (body != null && type.contains("xml") && !EnterpriseGatewayUtil.validateStandardSqlInjectionforXML(body)) {
            EnterpriseGatewayUtil.processError(filter, MessageFormatter.format(BundleUtil.getString(bundle, "149.26")), alertConfig);
        }
    }

    /**
     * Picks the validator for the configured database; any other database value passes this check.
     */
    private static boolean checkDatabase(SQLInjectionDBList db, String value) {
        switch (db) {
            case ORACLE:
                return EnterpriseGatewayUtil.validateSqlInjectionforOracle(value);
            case DB2:
                return EnterpriseGatewayUtil.validateSqlInjectionforDB2(value);
            case MYSQL:
                return EnterpriseGatewayUtil.validateSqlInjectionforMySql(value);
            case SQL_SERVER:
                return EnterpriseGatewayUtil.validateSqlInjectionforSqlServer(value);
            default:
                return true;
        }
    }

    /**
     * Decodes as UTF-8, turning "+" into a space and "%27" into a quote. A malformed escape such
     * as "%zz" throws IllegalArgumentException, and the raw text is then checked instead.
     */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (IOException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String readBody(HTTPState httpState) throws EnterpriseGatewayException {
        // The cloned stream is read to its end into memory and decoded as UTF-8. I/O failures
        // become EnterpriseGatewayException.
        try (InputStream in = httpState.getInStream().getClonedStream(-1)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new EnterpriseGatewayException(e);
        }
    }
}
