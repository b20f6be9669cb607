/*
 * Checks that QueueFile keeps its elements across close and reopen, hands them out oldest first
 * and drops them only on remove.
 */
package com.brasario.px.mobile;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class QueueFileTest {

    /**
     * forEach keeps calling the reader while it returns true, so this stops once most elements are
     * read; with most 10 and one element it ends when the queue runs out.
     */
    private static List<String> read(QueueFile queue, int most) throws Exception {
        List<String> elements = new ArrayList<>();
        queue.forEach((in, length) -> {
            elements.add(new String(in.readAllBytes()));
            return elements.size() < most;
        });
        return elements;
    }

    @Test
    public void elementsSurviveAReopenAndLeaveOldestFirst() throws Exception {
        File file = File.createTempFile("queue", ".bin");
        QueueFile queue = new QueueFile(file);
        for (String element : new String[] {"one", "two", "three"}) {
            queue.add(element.getBytes());
        }
        queue.close();

        queue = new QueueFile(file);
        assertEquals(3, queue.size());
        assertEquals(List.of("one", "two"), read(queue, 2));
        // Reading does not consume: remove(2) takes the two oldest off, leaving three.
        queue.remove(2);
        queue.close();

        queue = new QueueFile(file);
        assertEquals(List.of("three"), read(queue, 10));
        queue.remove(1);
        queue.add("four".getBytes());
        assertEquals(List.of("four"), read(queue, 10));
        queue.close();
    }
}
