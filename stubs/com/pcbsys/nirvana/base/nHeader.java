package com.pcbsys.nirvana.base;

/**
 * Stand-in for nHeader of the client library of the Universal Messaging (Nirvana) server, which no package registry serves.
 * Written from what this program calls; there is no server here to reach.
 */
public class nHeader {}
