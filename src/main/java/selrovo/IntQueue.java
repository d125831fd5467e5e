/*
 * Array-backed FIFO queue. When tail reaches the end, the live items move to the front of an array
 * twice their count, with at least 16 slots.
 */
package selrovo;

// FIFO worklist of code offsets.
class IntQueue
{
    private int[] items = new int[16];
    private int head;
    private int tail;

    void enqueue(int value)
    {
        if (tail == items.length)
        {
            // 16 slots with head 12 hold 4 items, so they move into a new 16-slot array and tail
            // becomes 4.
            int[] grown = new int[Math.max(16, (tail - head) * 2)];
            System.arraycopy(items, head, grown, 0, tail - head);
            tail -= head;
            head = 0;
            items = grown;
        }
        items[tail++] = value;
    }

    int dequeue()
    {
        if (head == tail) {
            throw new IllegalStateException("empty queue");
        }
        return items[head++];
    }

    boolean isEmpty()
    {
        return head == tail;
    }
}
