package com.talrero.fabric.agent;

/**
 * The message that a web service security handler works on, as the handler chain passes it to
 * the helpers it calls; each runtime gives its own kind.
 */
public interface FabricMessageContext {
}
