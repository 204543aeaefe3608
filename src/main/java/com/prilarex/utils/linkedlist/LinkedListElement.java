package com.prilarex.utils.linkedlist;

/**
 * An element that carries its own links for IntrusiveLinkedList.
 */
public interface LinkedListElement<E> {
    E getPrev();
    void setPrev(E prev);
    E getNext();
    void setNext(E next);
}
