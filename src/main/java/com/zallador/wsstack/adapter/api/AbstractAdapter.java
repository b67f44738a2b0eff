package com.zallador.wsstack.adapter.api;

/** Connects an exchange of the web service stack to the code that serves it. */
public abstract class AbstractAdapter
{
    protected AdapterContext inContext;
    protected AdapterContext outContext;

    public AdapterContext getInContext()
    {
        return inContext;
    }

    public void setInContext(AdapterContext inContext)
    {
        this.inContext = inContext;
    }

    public AdapterContext getOutContext()
    {
        return outContext;
    }

    public void setOutContext(AdapterContext outContext)
    {
        this.outContext = outContext;
    }

    public abstract void execute(AdapterContext inContext, AdapterContext outContext);

    /** Serves the exchange of the contexts set before; fails when they are missing. */
    public abstract void execute() throws AdapterNotPreparedException;
}
