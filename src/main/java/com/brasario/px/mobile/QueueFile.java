package com.brasario.px.mobile;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A FIFO of byte arrays kept in one file, so it survives a restart. The file starts with a header
 * (offset of the oldest element, element count); each element is its length followed by its
 * bytes. Elements are added at the end and removed by moving the offset; an emptied file is cut
 * back to its header.
 */
class QueueFile implements Closeable {

    /**
     * Eight bytes for the head offset (a long) and four for the count (an int). A shorter file is
     * treated as new and gets a fresh header.
     */
    private static final int HEADER_LENGTH = 12;

    private final RandomAccessFile file;
    private long head;
    private int count;

    QueueFile(File file) throws IOException {
        this.file = new RandomAccessFile(file, "rw");
        if (this.file.length() < HEADER_LENGTH) {
            head = HEADER_LENGTH;
            count = 0;
            writeHeader();
        } else {
            this.file.seek(0);
            head = this.file.readLong();
            count = this.file.readInt();
        }
    }

    int size() {
        return count;
    }

    void add(byte[] data) throws IOException {
        // Elements are only ever appended. Space before head is reclaimed only when the queue
        // empties.
        file.seek(file.length());
        file.writeInt(data.length);
        file.write(data);
        count++;
        // The header is written after the element's bytes. A stop in between leaves an uncounted
        // tail rather than a counted half-written element.
        writeHeader();
    }

    /**
     * Drops the n oldest elements.
     */
    void remove(int n) throws IOException {
        long position = head;
        for (int i = 0; i < n; i++) {
            file.seek(position);
            // Each element takes four length bytes plus its data, so a 10-byte element moves
            // position by 14.
            position += 4 + file.readInt();
        }
        count -= n;
        head = position;
        // Emptying resets head and truncates the file, so dropped elements stop taking space.
        if (count == 0) {
            head = HEADER_LENGTH;
            file.setLength(HEADER_LENGTH);
        }
        writeHeader();
    }

    /**
     * Hands the elements to the reader, oldest first, until it returns false.
     */
    void forEach(ByteQueue.ElementReader reader) throws IOException {
        long position = head;
        for (int i = 0; i < count; i++) {
            file.seek(position);
            int length = file.readInt();
            byte[] data = new byte[length];
            file.readFully(data);
            position += 4 + length;
            // The reader gets a copy of the bytes. Stopping early removes nothing; only remove(n)
            // drops elements.
            if (!reader.read(new ByteArrayInputStream(data), length)) {
                break;
            }
        }
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    private void writeHeader() throws IOException {
        file.seek(0);
        file.writeLong(head);
        file.writeInt(count);
    }
}
