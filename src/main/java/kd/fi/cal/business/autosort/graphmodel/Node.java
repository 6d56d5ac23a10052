/*
 * Graph vertex holding a key plus lazily created successor and predecessor lists. appendNext
 * writes both sides of a link, so traversal can go in either direction. Equality and hash use only
 * the key, so HashSets and removeAll in GraphNodeManager treat two Node objects with the same key
 * as one.
 */
package kd.fi.cal.business.autosort.graphmodel;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Node<K> {
    private K key;
    /**
     * These lists stay null until the first link in that direction, and getNextNodes and
     * getBeforeNodes return null then rather than an empty list.
     */
    private LinkedList<Node<K>> dNext;
    private LinkedList<Node<K>> dBefore;

    private Set<Node<K>> dBeforeSet = new HashSet<Node<K>>(16);

    public K getKey() {
        return key;
    }

    /**
     * Changing the key of a node already in a hash set or map changes its hash, so lookups for
     * that node fail afterwards.
     */
    public void setK(K k) {
        this.key = k;
    }


    public Node(K key) {
        this.key = key;
    }

    /**
     * Returns true when the node has no predecessors, meaning dBefore is null or empty.
     */
    public boolean hasBeforeNode() {
        return dBefore == null || dBefore.isEmpty();
    }

    public boolean appendNext(Node<K> nextNode) {

        if (key.equals(nextNode.getKey())) {
            return false;
        }

        if (dNext == null) {
            dNext = new LinkedList<Node<K>>();
        }
        dNext.add(nextNode);

        // Recording the reverse link lets getAllConnectedNodes reach predecessors as well as
        // successors.
        nextNode.appendBefore(this);

        return true;
    }

    private void appendBefore(Node<K> node) {

        if (dBefore == null) {
            dBefore = new LinkedList<Node<K>>();
        }

        dBefore.add(node);
        dBeforeSet.add(node);
    }

    public Set<Node<K>> getAllConnectedNodes() {

        Set<Node<K>> set = new HashSet<Node<K>>();

        if (dBefore != null) {
            set.addAll(dBefore);
        }
        if (dNext != null) {
            set.addAll(dNext);
        }

        return set;
    }

    public List<Node<K>> getNextNodes() {
        return dNext;
    }


    public List<Node<K>> getBeforeNodes() {
        return dBefore;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Node){
            Node<?> node = (Node<?>)obj;
            return key.equals(node.getKey());
        }
        return false;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
