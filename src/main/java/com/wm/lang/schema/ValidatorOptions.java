/*
 * Carries the error limit (-1 for no limit), the ignore-content flag and the verbose flag, which
 * Validator.create copies onto a new validator; a null options object there keeps these same
 * defaults.
 */
package com.wm.lang.schema;

/** Settings of a validation run. */
public class ValidatorOptions
{
    private int maximumErrors = -1;
    private boolean ignoreContent;
    private boolean verbose;

    public int getMaximumErrors()
    {
        return maximumErrors;
    }

    public void setMaximumErrors(int maximumErrors)
    {
        this.maximumErrors = maximumErrors;
    }

    public boolean isIgnoreContent()
    {
        return ignoreContent;
    }

    public void setIgnoreContent(boolean ignoreContent)
    {
        this.ignoreContent = ignoreContent;
    }

    public boolean isVerbose()
    {
        return verbose;
    }

    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }
}
