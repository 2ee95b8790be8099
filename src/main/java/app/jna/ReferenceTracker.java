/*
 * Bundles a reference queue with an identity-keyed map, and every new tracker creates fresh ones
 * in its instance initializer.
 */
package app.jna;

import java.lang.ref.ReferenceQueue;
import java.util.IdentityHashMap;

/**
 * 资源跟踪器
 */
public class ReferenceTracker {

    ReferenceQueue referenceQueue;// 引用队列
    IdentityHashMap identityMap;// 按对象身份索引的映射表


    { this.referenceQueue = new ReferenceQueue();
        this.identityMap = new IdentityHashMap();
    }
}
