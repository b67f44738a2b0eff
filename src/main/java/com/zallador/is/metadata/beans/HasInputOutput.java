package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

/**
 * A bean with input and output signature document types.
 */
public interface HasInputOutput {

    RegistryBean getHasInput();

    void setHasInput(RegistryBean input);

    RegistryBean getHasOutput();

    void setHasOutput(RegistryBean output);
}
