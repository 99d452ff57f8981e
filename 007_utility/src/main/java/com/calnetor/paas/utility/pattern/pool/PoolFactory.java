/*
 * Keeps one lazily created pool per PoolingObject subclass, shared process-wide through a
 * concurrent map. The first getPool for a class builds it through its no-argument constructor and
 * sets its size; later calls return the cached instance.
 */
package com.calnetor.paas.utility.pattern.pool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PoolFactory {

  private static final Map<Class<? extends PoolingObject>, PoolingObject> instanceMap =
      new ConcurrentHashMap<Class<? extends PoolingObject>, PoolingObject>();

  private static int defaultSize = 50;

  public static int getDefaultSize() {
    return defaultSize;
  }

  public static void setDefaultSize(int defaultSize) {
    PoolFactory.defaultSize = defaultSize;
  }

  public static <T extends PoolingObject> T getPool(Class<T> t) throws Exception {
    // This check is not synchronized; if two callers race here, the re-check inside initPool
    // settles it.
    if (instanceMap.get(t) == null) {
      initPool(t, defaultSize);
    }
    return (T) instanceMap.get(t);
  }

  public static <T extends PoolingObject> T getPool(Class<T> t, int initSize) throws Exception {
    // initSize only takes effect when this call creates the pool; an existing pool keeps its size.
    if (instanceMap.get(t) == null) {
      initPool(t, initSize);
    }
    return (T) instanceMap.get(t);
  }

  private static synchronized void initPool(Class<? extends PoolingObject> aClass, int size)
      throws Exception {
    // Re-checks under the lock so that racing callers create only one instance.
    if (instanceMap.get(aClass) != null) {
      return;
    }

    PoolingObject pool = aClass.newInstance();
    pool.setPoolSize(size);

    instanceMap.put(aClass, pool);
  }

}
