package com.ralvira.session.local.cache;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ehcache数据监听器. 本地session
 */
public class LocalSessionCacheEventListener implements CacheEventListener {

	private static final Logger logger = LoggerFactory
			.getLogger(LocalSessionCacheEventListener.class);


	/**
	 * called immediately after an element is put into the cache. The Element
	 * has previously been presented to config.
	 * 
	 * @param cache
	 * @param element
	 * @throws net.sf.ehcache.CacheException
	 */
	public void notifyElementPut(Ehcache cache, Element element)
			throws CacheException {
		logger.debug("put===========:" + element.getObjectValue() );
	}

	/**
	 * Called immediately after an element has been put into the cache and the
	 * element already existed in the cache. This is thus an update.
	 * <p/>
	 * The {@link net.sf.ehcache.Cache#put(net.sf.ehcache.Element)} method will
	 * block until this method returns.
	 * <p/>
	 * Implementers may wish to have access to the Element's fields, including value,
	 * so the element is provided. Implementers should be careful not to modify the
	 * element. The effect of any modifications is undefined.
	 * 
	 * @param cache
	 *            the cache emitting the notification
	 * @param element
	 *            the element which was just put into the cache.
	 */
	public void notifyElementUpdated(Ehcache cache, Element element)
			throws CacheException {

	}

	/**
	 * Called when an element has expired.
	 * 
	 * @param element
	 *            the expired element
	 */
	public void notifyElementExpired(Ehcache cache, Element element) {
		logger.debug("expired===========:" + element.getObjectValue() );
		
		if(element!=null && element.getObjectValue()!=null ){
		
		}
	}
	
	/**
	 * Called immediately after an element has been removed. The remove method
	 * will block until this method returns.
	 * <p/>
	 * As the {@link net.sf.ehcache.Element} has been removed, only what was the key of the
	 * element is known.
	 * 
	 * @param element
	 *            just deleted
	 */
	public void notifyElementRemoved(Ehcache cache, Element element)
			throws CacheException {
		logger.debug("remove===========:" + element.getObjectValue() );
	}

	/**
	 * Called immediately after an element is evicted from the cache. Evicted
	 * in this sense means evicted from the {@link net.sf.ehcache.store.MemoryStore} and
	 * spooled to the {@link net.sf.ehcache.store.DiskStore} because the maximum in-memory
	 * limit was reached.
	 * <p/>
	 * This notification is not sent when an Element exists only in the DiskStore,
	 * that is overflowToDisk=true and the maximum in-memory limit has been reached.
	 * @param element
	 *            which has just been evicted
	 */
	public void notifyElementEvicted(Ehcache cache, Element element) {
		logger.debug("evicted===========:" + element.getObjectValue() );
	}


	/**
	 * Called during {@link net.sf.ehcache.Ehcache#removeAll()} to indicate that the all
	 * elements have been removed from the cache in a bulk operation. The usual
	 * {@link #notifyElementRemoved(net.sf.ehcache.Ehcache,net.sf.ehcache.Element)} is not
	 * called.
	 * @param cache
	 * 	the cache which has had all its elements removed.
	 */
	public void notifyRemoveAll(Ehcache cache) {

	}


	/**
	 * Gives the Listener an opportunity to clean up any resources.
	 */
	public void dispose() {

	}


	/**
	 * @return cloned CacheEventListener
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}


}
