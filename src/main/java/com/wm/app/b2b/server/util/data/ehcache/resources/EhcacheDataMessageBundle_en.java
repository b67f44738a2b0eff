/*
 * Supplies the English locale of the cache message bundle by inheriting its table unchanged.
 */
package com.wm.app.b2b.server.util.data.ehcache.resources;

public class EhcacheDataMessageBundle_en extends EhcacheDataMessageBundle {

}
