package com.pcbsys.foundation.io;

/**
 * Stand-in for fEventInputStream of the client library of the Universal Messaging (Nirvana) server, which no package registry serves.
 * Written from what this program calls; there is no server here to reach.
 */
public class fEventInputStream {}
