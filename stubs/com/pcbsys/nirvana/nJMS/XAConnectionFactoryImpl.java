package com.pcbsys.nirvana.nJMS;

/**
 * Stand-in for XAConnectionFactoryImpl of the client library of the Universal Messaging (Nirvana) server, which no package registry serves.
 * Written from what this program calls; there is no server here to reach.
 */
public class XAConnectionFactoryImpl extends ConnectionFactoryImpl {}
