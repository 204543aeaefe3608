/*
 * Doubly linked list whose links live in the elements themselves: the list sets each element's
 * prev and next directly and keeps only head and tail. Adding, removing and swapping rewire those
 * fields in constant time, while size and indexed access walk from head. Because the links are in
 * the element, an element can sit in one such list at a time, and each operation takes for granted
 * that an element passed in belongs to this list.
 */
package com.prilarex.utils.linkedlist;

import com.prilarex.utils.empty.Emptyable;

import java.io.Serializable;
import java.util.Iterator;

public class IntrusiveLinkedList<E extends LinkedListElement<E>> implements Iterable<E>, Emptyable, Serializable {
    private static final long serialVersionUID = 1L;
    private E head;
    private E tail;

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            E next = head;
            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public E next() {
                final E nextElement = next;
                // Reads the successor before handing the element out, so the caller may relink the
                // returned element without derailing the walk.
                next = nextElement.getNext();
                return nextElement;
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return head == null;
    }

    public void add(E e) {
        addLast(e);
    }

    public void addFirst(E e) {
        if (head != null) {
            assert tail != null;
            e.setNext(head);
            head.setPrev(e);
            e.setPrev(null);
        } else {
            assert tail == null;
            tail = e;
            e.setPrev(null);
            e.setNext(null);
        }
        head = e;
    }

    public void addLast(E e) {
        if (tail != null) {
            tail.setNext(e);
            e.setPrev(tail);
            e.setNext(null);
            tail = e;
        }  else {
            assert head == null;
            head = e;
            tail = e;
            e.setPrev(null);
            e.setNext(null);
        }
    }

    public int size() {
        int n = 0;
        // Counts by walking the chain, so the cost grows with length.
        for (E e = head; e!= null; e = e.getNext()) {
            ++n;
        }
        return n;
    }

    public E get(int i) {
        E e = head;
        // Counts i down while walking; get(2) on a,b,c returns c when i reaches 0, and a negative
        // i or one past the end falls through to the exception.
        for (; e !=  null && i >= 0; --i, e = e.getNext()) {
            if (i == 0) {
                return e;
            }
        }
        throw new IndexOutOfBoundsException();
    }

    public E peekLast() {
        return tail;
    }

    public E peekFirst() {
        return head;
    }

    public void clear() {
        head = null;
        tail = null;
    }

    public void swap(E first, E second) {
        E beforeFirst = first.getPrev();
        E afterFirst = first.getNext();
        E beforeSecond = second.getPrev();
        E afterSecond = second.getNext();

        // Each neighbour is re-pointed at the element moving into its slot; when the two are
        // adjacent, that neighbour is the other element itself, so it is replaced by the mover.
        // For X A B Y, swap(A, B) ends as X B A Y.
        if (beforeSecond == null) head = first;
        else {
            if (beforeSecond == first)
                beforeSecond = second;
            beforeSecond.setNext(first);
        }
        first.setPrev(beforeSecond);
        if (afterSecond == null) tail = first;
        else {
            if (afterSecond == first)
                afterSecond = second;
            afterSecond.setPrev(first);
        }
        first.setNext(afterSecond);

        if (beforeFirst == null) head = second;
        else {
            if (beforeFirst == second)
                beforeFirst = first;
            beforeFirst.setNext(second);
        }
        second.setPrev(beforeFirst);
        if (afterFirst == null) tail = second;
        else {
            if (afterFirst == second)
                afterFirst = first;
            afterFirst.setPrev(second);
        }
        second.setNext(afterFirst);
    }

    /**
     * Only the neighbours and head or tail are rewired; e keeps its own prev and next.
     */
    public E remove(E e) {
        E before = e.getPrev();
        E after = e.getNext();
        if (before != null) before.setNext(after);
        else head = after;
        if (after != null) after.setPrev(before);
        else tail = before;
        return e;
    }
}
