package com.wm.lang.ns.openapi.models;

public class Discriminator {
}
