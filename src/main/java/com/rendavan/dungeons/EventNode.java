package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Event commands chained as a singly linked list with a short count prefix.
 */
class EventNode {
    /** node type (1 or 2) */
    int kind;
    int value;
    /** next node in chain */
    EventNode next = null;

    /** reads a count-prefixed command chain from a DataReader */
    static EventNode readChain(DataReader r) throws IOException {
        // The count and every type code are read as shorts; a count of zero or less leaves the
        // loop unrun and returns null.
        int count = r.readShort();
        EventNode head = null;
        EventNode tail = null;
        for (int i = 0; i < count; i++) {
            int type = r.readShort();
            EventNode node = null;
            if (type == 1) {
                node = new EventNode();
                node.kind = type;
                // A type 1 node carries a single byte value right after its type code.
                node.value = r.readByte();
            }
            if (head == null) {
                head = node;
            }
            else {
                tail.next = node;
            }
            // tail always points at the last node appended, so each append costs the same however
            // long the chain is.
            tail = node;
        }
        return head;
    }

    /** reads a count-prefixed command chain from a DataInputStream */
    static EventNode readChainFromStream(DataInputStream dis) throws IOException {
        int count = dis.readShort();
        EventNode head = null;
        EventNode tail = null;
        for (int i = 0; i < count; ++i) {
            int type = dis.readShort();
            EventNode node = null;
            if (type == 1) {
                node = new EventNode();
                node.kind = type;
                // read() returns the byte as 0..255, or -1 at end of stream.
                node.value = dis.read();
            }
            else if (type == 2) {
                node = new EventNode();
                node.kind = type;
                // skip 4 bytes
                dis.readInt();
                // skip 4 bytes
                dis.readInt();
            }
            if (head == null) {
                head = node;
            }
            else {
                tail.next = node;
            }
            tail = node;
        }
        return head;
    }

    /** writes the chain, stores the node count in counts[0] and returns the index of target or -1 */
    static int writeChain(DataOutputStream dos, EventNode head, EventNode target, int[] counts) throws IOException {
        int count = 0;
        int targetIdx = -1;
        // The first pass only counts nodes and finds target, because the count has to be written
        // before any node.
        for (EventNode node = head; node != null; node = node.next) {
            if (node == target) {
                targetIdx = count;
            }
            count++;
        }
        // writeShort keeps only the low 16 bits, so a count above 32767 reads back negative.
        dos.writeShort(count);
        for (EventNode node = head; node != null; node = node.next) {
            dos.writeShort(node.kind);
            if (node.kind == 1) {
                // write(int) emits only the low 8 bits of value.
                dos.write(node.value);
            }
            else if (node.kind == 2) {
                // Two ints of -1 fill the 8 bytes that readChainFromStream reads and drops for
                // type 2.
                dos.writeInt(-1);
                dos.writeInt(-1);
            }
        }
        // counts needs at least one element.
        counts[0] = count;
        return targetIdx;
    }
}
