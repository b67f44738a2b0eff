/*
 * Registers a URL alias that maps the Swagger base path to the full name built from the resource's
 * folder and getRADName(), in the resource's package. buildSelf, which refreshSelf reuses, adds a
 * warning instead of failing when URLAliasUtil reports that the alias was not added, and wraps any
 * exception in SwaggerBuilderException. createURLAlias takes a separate route through the server's
 * addAlias service and logs whether the alias exists afterwards. Rollback and backup hooks do
 * nothing.
 */
package com.zallador.is.rest.swagger;

import com.zallador.is.rest.RestData;
import com.zallador.is.rest.URLAliasUtil;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.app.b2b.server.UrlAlias;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.util.ResourceBundle;

public class URLAliasBuilder extends SwaggerGenericBuilder {

    private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

    public URLAliasBuilder(RestData restData, GenericBuilder nestedBuilder) {
        super(restData, nestedBuilder);
    }

    @Override
    protected void buildSelf() throws SwaggerBuilderException {
        // The cast requires restData to be a SwaggerData instance.
        String basePath = ((SwaggerData) restData).getSwagger().getBasePath();
        try {
            /**
             * calling util method for url Alias creation
             */
            boolean status = URLAliasUtil.addUrlAlias(basePath, NSName.create(restData.getFolder(), restData.getRADName()).getFullName(),
                restData.getPkg().getName());
            if (!status) {
                // substring(1) drops the leading '/', so /api is reported as api. An empty or null
                // base path reaching this line fails here and is wrapped by the catch below.
                String alias = basePath.substring(1);
                JournalLogger.logError(13, 166, new Object[]{alias, "URL Alias already exists"});
                String message = BundleUtil.getString(bundle, "166.13", new Object[]{alias, "URL Alias already exists"});
                Warning warning = new Warning(13, message);
                restData.addWarning(warning);
            }
        } catch (Exception e) {
            throw new SwaggerBuilderException(e);
        }

    }
    /**
     * Invokes service to create url-alias and logs an error in case alias was not created.
     *
     * @param alias - context path
     * @param urlPath - service url
     * @throws SwaggerBuilderException
     */
    protected void createURLAlias(String alias, String urlPath) throws SwaggerBuilderException {
        IDataMap map = new IDataMap();
        map.put("alias", alias);
        map.put("urlPath", urlPath);
        map.put("package", restData.getPkg().getName());
        try {
            // The alias is added by invoking the server service by name, with alias, urlPath and
            // package as inputs.
            IData output = Service.doInvoke((NSName) NSName.create("wm.server.httpUrlAlias:addAlias"), (IData) map.getIData());
            String message = IDataUtil.getString(output.getCursor(), "message");
            // Success is judged by whether the alias is registered afterwards, not by the service
            // output; message only supplies text for the error log.
            UrlAlias aliasObj = URLAliasAdmin.getAlias(alias);
            if (aliasObj == null) {
                JournalLogger.logError(13, 166, alias, message);
            } else {
                JournalLogger.logInfo(21, 166, alias);
            }
        } catch (Exception e) {
            // The alias is logged only when present; the exception is wrapped either way.
            if (alias != null) {
                JournalLogger.logError(13, 166, alias, e.getMessage());
            }
            throw new SwaggerBuilderException(e);
        }

    }

    @Override
    protected void rollbackSelf() throws SwaggerBuilderException {
        // nothing to roll back
    }

    @Override
    protected void refreshSelf() throws SwaggerBuilderException {
        // A refresh simply repeats the build, so an existing alias produces the same warning.
        buildSelf();

    }

    @Override
    void deleteBackup() {
        // nothing to do
    }

    @Override
    protected void rollbackRefreshSelf() throws SwaggerBuilderException {
        // nothing to roll back
    }

}
