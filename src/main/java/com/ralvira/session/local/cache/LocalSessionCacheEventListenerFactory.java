package com.ralvira.session.local.cache;

import java.util.Properties;

import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.CacheEventListenerFactory;

public class LocalSessionCacheEventListenerFactory extends CacheEventListenerFactory {

	/**
	 * Create a <code>CacheEventListener</code> which is managed by a
	 * <code>Cache</code>.
	 * 
	 * @param properties
	 *            implementation specific properties configured as delimiter
	 *            separated name value pairs in ehcache.xml
	 * @return a constructed CacheEventListener
	 */
	@Override
	public CacheEventListener createCacheEventListener(Properties properties) {
		return new LocalSessionCacheEventListener();
	}
	
}
