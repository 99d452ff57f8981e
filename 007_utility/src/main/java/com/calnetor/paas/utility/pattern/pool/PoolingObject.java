package com.calnetor.paas.utility.pattern.pool;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * Uses a linked list to store idle objects and a set to store in-use ones
 */
public abstract class PoolingObject<T> {

  private int poolSize;
  private LinkedList<T> objectPool = new LinkedList<T>();
  private HashSet<T> usedSet = new HashSet<T>();

  public int getPoolSize() {
    return poolSize;
  }

  public void setPoolSize(int poolSize) {
    this.poolSize = poolSize;
  }

  protected abstract T initNewObject() throws Exception;

  /**
   * Blocks while the pool is at poolSize and no idle object is available, until returnObject
   * notifies.
   */
  public T getObject() throws Exception {
    synchronized (objectPool) {
      T result;
      // An idle object is always reused before creating a new one; new objects are created only
      // while idle plus in-use stays below poolSize.
      if (objectPool.size() > 0 || (objectPool.size() + usedSet.size() >= poolSize)) {
        // poolSize reached or there are objects in pool
        while (objectPool.isEmpty()) {
          objectPool.wait();
        }
        result = objectPool.remove(0);
        // null entry in the pool
        if (result == null) {
          // A null idle entry is replaced with a fresh object rather than handed out.
          result = initNewObject();
        }
      } else {
        // poolSize is not reached yet, init a new one
        result = initNewObject();
      }
      usedSet.add(result);
      return result;
    }
  }

  /**
   * Objects not handed out by getObject, or already returned, are ignored, so a double return
   * cannot add duplicates to the idle list.
   */
  public void returnObject(T object) {
    synchronized (objectPool) {
      // if not in this pool, can't be returned
      if (!usedSet.contains(object)) {
        return;
      }

      usedSet.remove(object);
      objectPool.add(object);
      // One object was added, so waking one waiter is enough.
      objectPool.notify();
    }
  }
}
