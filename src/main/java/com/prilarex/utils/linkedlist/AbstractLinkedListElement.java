package com.prilarex.utils.linkedlist;

import java.io.Serializable;

/**
 * Base for elements that carry their own links. With one prev and one next, an element can sit in
 * only one list at a time.
 */
public abstract class AbstractLinkedListElement<E extends AbstractLinkedListElement<E>> implements LinkedListElement<E>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Previous item in the linked list.
     */
    protected E prev;
    /**
     * The next item in the linked list.
     */
    protected E next;

    @Override
    public E getPrev() {
        return prev;
    }

    @Override
    public void setPrev(E prev) {
        this.prev = prev;
    }

    @Override
    public E getNext() {
        return next;
    }

    @Override
    public void setNext(E next) {
        this.next = next;
    }
}
