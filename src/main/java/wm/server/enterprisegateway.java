package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;

/**
 * Services of the server's system package WmRoot (interface wm.server.enterprisegateway) that the
 * deployer calls: the enterprise gateway's rule set through its rule manager.
 */
public final class enterprisegateway {

    /** Outputs the rule set's records (denyRuleList, alertRuleList, alertOption and the rest). */
    public static void exportRuleSet(IData pipeline) throws ServiceException {
        with(m -> m.exportRuleSet(pipeline));
    }

    /** Inputs the records of a rule set: it replaces the server's rule set. */
    public static void importRuleSet(IData pipeline) throws ServiceException {
        with(m -> m.importRuleSet(pipeline));
    }

    /** Input mobileAppDeviceTypes (one a line): the mobile device types. */
    public static void updateMobileDeviceTypes(IData pipeline) throws ServiceException {
        with(m -> m.updateMobileDeviceTypes(pipeline));
    }

    /** Input mobileApplications (one a line): the mobile applications. */
    public static void updateMobileApplications(IData pipeline) throws ServiceException {
        with(m -> m.updateMobileApplications(pipeline));
    }

    /** Outputs isEnterpriseGatewayLicensed, as the licence answers. */
    public static void isEnterpriseGatewayLicensed(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "isEnterpriseGatewayLicensed", EnterpriseGatewayUtil.isEnterpriseGatewayLicensed());
        c.destroy();
    }

    /** Outputs result: whether the rule set is the default one. */
    public static void isDefaultConfig(IData pipeline) throws ServiceException {
        boolean result = manager().isDefaultConfig();
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "result", result);
        c.destroy();
    }

    /** The rule set back to the default one; outputs message. */
    public static void resetEnterpriseGateway(IData pipeline) throws ServiceException {
        with(m -> m.resetEnterpriseGateway());
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "message", "Enterprise gateway rules reset");
        c.destroy();
    }

    private interface Work {
        void run(EnterpriseGatewayRuleManager m) throws Exception;
    }

    /** Runs the work on the rule manager; its failure is the service's. */
    private static void with(Work work) throws ServiceException {
        EnterpriseGatewayRuleManager m = manager();
        try {
            work.run(m);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    private static EnterpriseGatewayRuleManager manager() throws ServiceException {
        EnterpriseGatewayRuleManager m = EnterpriseGatewayRuleManager.getInstance();
        if (m == null) {
            throw new ServiceException("The enterprise gateway rules are not loaded");
        }
        return m;
    }
}
