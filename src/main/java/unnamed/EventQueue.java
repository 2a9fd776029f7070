package unnamed;

// Time-sorted queue of pending MIDI events; each payload packs status<<16 | data1<<8 | data2.
final class EventQueue {
    long[] times;
    private int[] payloads;
    private int size;

    EventQueue() {
        times = new long[32];
        payloads = new int[32];
    }

    // Inserts an event keeping the array sorted by time (stable w.r.t. equal times).
    final void insert(long time, int payload) {
        if (size == times.length) {
            long[] nt = new long[size << 1];
            int[] np = new int[size << 1];
            System.arraycopy(times, 0, nt, 0, size);
            System.arraycopy(payloads, 0, np, 0, size);
            times = nt;
            payloads = np;
        }

        int i = size;
        while (i > 0 && times[i - 1] > time) {
            times[i] = times[i - 1];
            payloads[i] = payloads[i - 1];
            i--;
        }
        times[i] = time;
        payloads[i] = payload;
        size++;
    }

    // Returns the index of the pending note-off with the given key, or -1.
    final int indexOfNoteOff(int key) {
        for (int i = 0; i < size; i++) {
            if (((payloads[i] >> 16) & 0xF0) == 0x80 && ((payloads[i] >> 8) & 0x7F) == key) {
                return i;
            }
        }
        return -1;
    }

    final void removeAt(int index) {
        System.arraycopy(times, index + 1, times, index, size - index - 1);
        System.arraycopy(payloads, index + 1, payloads, index, size - index - 1);
        size--;
    }

    final void reschedule(int index, long time) {
        int payload = payloads[index];
        removeAt(index);
        insert(time, payload);
    }

    // Writes a pending event as delta + 3-byte MIDI message.
    final void writeEntry(MidiStream out, int index, long time) {
        int payload = payloads[index];
        out.writeDelta(time);
        out.writeByte(payload >> 16);
        out.writeByte(payload >> 8);
        out.writeByte(payload);
    }

    // Writes (and removes) all pending events with time <= until.
    final void flushUntil(MidiStream out, long until) {
        int i = 0;
        while (i < size && times[i] <= until) {
            writeEntry(out, i, times[i]);
            i++;
        }
        if (i > 0) {
            System.arraycopy(times, i, times, 0, size - i);
            System.arraycopy(payloads, i, payloads, 0, size - i);
            size -= i;
        }
    }
}
