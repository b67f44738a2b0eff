package com.zallador.is.interceptor;

/**
 * Where the HTTP client finds the outbound interceptor manager: the manager registers itself
 * here at its init, so the client needs no reference to the manager's class.
 */
public class HttpOutboundInterceptorManagerProxy {

    private static final HttpOutboundInterceptorManagerProxy instance = new HttpOutboundInterceptorManagerProxy();

    private volatile IHttpOutboundInterceptorManager manager;

    private HttpOutboundInterceptorManagerProxy() {
    }

    public static HttpOutboundInterceptorManagerProxy getInstance() {
        return instance;
    }

    public void setOutBoundInterceptorManager(IHttpOutboundInterceptorManager manager) {
        this.manager = manager;
    }

    /** The registered manager, or null before its init ran. */
    public IHttpOutboundInterceptorManager getOutBoundInterceptorManager() {
        return manager;
    }
}
