/*
 * Handles an FTPS port: all the FTP steps run first, then the SSL parameters are extracted or
 * substituted after them.
 */
package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.util.Values;

public class FtpsPortHelper extends FtpPortHelper {

    public FtpsPortHelper(Values data, ComponentConfig componentConfig) {
        super(data, componentConfig);
    }

    @Override
    public void extractParameters() {
        super.extractParameters();
        extractSSLParameter();
    }

    @Override
    public void substituteParameters() {
        super.substituteParameters();
        substituteSSLParameter();
    }
}
