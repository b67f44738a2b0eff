package com.wm.app.b2b.server;

class GlobalHostListService implements Runnable
{
    /**
     * Service to be called to update repeaters allow/deny hostlists.
     */
    String service;

    /**
     * allow/deny identifier
     */
    boolean isAllow;

    /**
     * 
     * @param appService
     *            Service to be called to update repeaters allow/deny hostlists.
     * @param appIsAllow
     *            allow/deny identifier
     */
    GlobalHostListService(String appService, boolean appIsAllow)
    {
	this.service = appService;
	this.isAllow = appIsAllow;
    }

    @Override
    public void run()
    {
	// Runs on its own thread so the allow or deny host list can be refreshed without blocking the
	// caller.
	Server.updateIPHostList(this.service, this.isAllow);
    }

}
