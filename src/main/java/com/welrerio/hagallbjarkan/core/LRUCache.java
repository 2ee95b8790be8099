/*
 * Caches up to capacity key-value pairs with least-recently-used eviction. A HashMap from key to
 * node gives lookup, and a circular doubly linked list with a sentinel headNode keeps recency:
 * headNode.next is the most recent and headNode.prev the least. cache and fetch move the touched
 * node to the front. When the cache is full, cache unlinks the tail and passes its key and value
 * to the callback. Public mutators synchronize on the instance, while size reads the map without
 * locking.
 */
package com.welrerio.hagallbjarkan.core;

import android.util.Log;

import com.welrerio.hagallbjarkan.utils.BiConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LRUCache<K, V> {

    private final static String TAG = LRUCache.class.getName();

    private final Map<K, Node<K, V>> index = new HashMap<>();

    private final int capacity;

    /**
     * Sentinel node created lazily by the first addFirst and never reset. When every entry is
     * removed, it links back to itself.
     */
    private Node<K, V> headNode;

    public LRUCache(int capacity) {
        this.capacity = capacity;
    }

    public void cache(K key, V value, BiConsumer<K, V> callback) {
        synchronized (this) {
            if (key == null) {
                throw new NullPointerException(" key is null.");
            }
            if (value == null) {
                throw new NullPointerException(" value is null.");
            }
            Node<K, V> node = index.get(key);
            if (node != null) {
                remove(node);
                addFirst(node);
            } else {
                Node<K, V> nodeNew;
                // Eviction example with capacity 2: cache A, cache B, fetch A leaves the order A
                // then B. Caching C then removes B, calls callback(B, valueB) and leaves C then A.
                if (capacity == index.size()) {
                    Node<K, V> lastNode = removeLast();
                    if (lastNode != null) {
                        Log.i(TAG, lastNode.key + " " + lastNode.value);
                        index.remove(lastNode.key);
                        callback.accept(lastNode.key, lastNode.value);
                    }
                }
                nodeNew = new Node<>(key, value);
                index.put(nodeNew.key, nodeNew);
                addFirst(nodeNew);
            }
        }
    }

    public void clear() {
        synchronized (this) {
            // Each node is unlinked from the ring before its map entry is removed. No callback
            // runs.
            Iterator<Map.Entry<K, Node<K, V>>> iterator = index.entrySet().iterator();
            while (iterator.hasNext()) {
                remove(iterator.next().getValue());
                iterator.remove();
            }
        }
    }

    public boolean contain(K key) {
        synchronized (this) {
            return index.containsKey(key);
        }
    }

    public V fetch(K key) {
        synchronized (this) {
            Node<K, V> node = index.get(key);
            if (node == null) {
                return null;
            }
            this.remove(node);
            this.addFirst(node);
            return node.value;
        }
    }

    public void removeAll(BiConsumer<K, V> callback) {
        synchronized (this) {
            // Returns early only if nothing was ever cached. Otherwise each entry goes to the
            // callback in HashMap iteration order, not recency order.
            if (headNode == null) {
                return;
            }
            for (Map.Entry<K, Node<K, V>> entry : index.entrySet()) {
                remove(entry.getValue());
                callback.accept(entry.getKey(), entry.getValue().value);
            }
            index.clear();
        }
    }

    public int size() {
        return index.size();
    }

    public void remove(K key) {
        synchronized (this) {
            Node<K, V> node = index.get(key);
            if (node != null) {
                remove(node);
                index.remove(key);
            }
        }
    }

    /**
     * The first call creates the sentinel and forms a two-element ring. Later calls splice the
     * node in directly after the sentinel.
     */
    private void addFirst(Node<K, V> node) {
        if (headNode == null) {
            headNode = new Node<>();
            node.next = node.prev = headNode;
            headNode.next = headNode.prev = node;
        } else {
            Node<K, V> next = headNode.next;
            headNode.next = node;
            node.prev = headNode;
            node.next = next;
            next.prev = node;
        }
    }

    /**
     * Joins the node's neighbours and clears its links. The node must currently be in the ring, or
     * prev is null.
     */
    private void remove(Node<K, V> node) {
        Node<K, V> prev = node.prev;
        prev.next = node.next;
        node.next.prev = prev;
        node.prev = node.next = null;
    }

    /**
     * The least recently used node is the one just before the sentinel.
     */
    private Node<K, V> removeLast() {
        if (headNode == null) {
            return null;
        }
        Node<K, V> node = headNode.prev;
        Node<K, V> prev = node.prev;
        prev.next = headNode;
        headNode.prev = prev;
        node.prev = node.next = null;
        return node;
    }

    public static class Node<K, V> {
        K key;
        V value;
        Node<K, V> next;
        Node<K, V> prev;

        /**
         * Used only for the sentinel, whose key and value stay null.
         */
        public Node() {
        }

        public Node(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }

}
