package com.pcbsys.nirvana.nAdminAPI;

/**
 * Stand-in for nRealmNode of the client library of the Universal Messaging (Nirvana) server, which no package registry serves.
 * Written from what this program calls; there is no server here to reach.
 */
public class nRealmNode {}
