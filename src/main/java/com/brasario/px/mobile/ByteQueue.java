/*
 * Defines a first-in, first-out queue of byte arrays with size, append, remove-from-head and a
 * walk that hands each element to an ElementReader as a stream plus its length. MemoryByteQueue
 * keeps the arrays in a linked list in the heap, while FileByteQueue passes every call on to a
 * QueueFile.
 */
package com.brasario.px.mobile;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

abstract class ByteQueue implements Closeable {
    abstract int size();
    abstract void remove(int n) throws IOException;
    abstract void forEachElement(ElementReader reader) throws IOException;
    abstract void add(byte[] data) throws IOException;

    static class MemoryByteQueue extends ByteQueue {
        final LinkedList<byte[]> elements;
        MemoryByteQueue() {
            elements = new LinkedList<>();
        }

        @Override
        int size() {
            return elements.size();
        }

        @Override
        void remove(int n) throws IOException {
            // Removes n elements from the head one by one; n of zero or less removes nothing, and
            // n above the size throws NoSuchElementException after the earlier removals have
            // already happened.
            for (int i = 0; i < n; i++) {
                elements.remove();
            }

        }

        @Override
        void forEachElement(ElementReader reader) throws IOException {
            for (int i = 0; i < elements.size(); i++) {
                byte[] element = elements.get(i);
                // ByteArrayInputStream reads the stored array directly without copying it, and a
                // false return from the reader stops the walk before the next element.
                if (!reader.read(new ByteArrayInputStream(element), element.length)) break;
            }
        }

        @Override
        void add(byte[] data) throws IOException {
            elements.add(data);
        }

        /**
         * Nothing is held outside the heap, so close does nothing and the queue stays usable
         * afterwards.
         */
        @Override
        public void close() throws IOException {

        }
    }

    static class FileByteQueue extends ByteQueue {
        final QueueFile queue;

        FileByteQueue(QueueFile queue) {
            this.queue = queue;
        }
        @Override
        int size() {
            return queue.size();
        }

        @Override
        void remove(int n) throws IOException {
            try {
                queue.remove(n);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new IOException(e);
            }

        }

        @Override
        void forEachElement(ElementReader reader) throws IOException {
            queue.forEach(reader);
        }

        @Override
        void add(byte[] data) throws IOException {
            queue.add(data);
        }

        @Override
        public void close() throws IOException {
            queue.close();
        }
    }

    /**
     * Receives one element's bytes and byte count; in MemoryByteQueue, returning false ends the
     * walk.
     */
    interface ElementReader {
        boolean read(InputStream in, int length) throws IOException;
    }
}
