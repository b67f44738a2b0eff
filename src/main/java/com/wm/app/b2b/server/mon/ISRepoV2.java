package com.wm.app.b2b.server.mon;

/**
 * A repository server (version 2) that the monitored server stores its data in. This server keeps
 * its repository in-process, so it names no such servers.
 */
public class ISRepoV2 {
}
