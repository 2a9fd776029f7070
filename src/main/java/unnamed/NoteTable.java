/*
 * Column storage for one track: entries in keys, types, flags, levels, values and refs, and a
 * second set of open arrays filled by addOpen. Both adders append at their counter (used or
 * pairCount) and grow every parallel array together; trimArrays later shrinks them to exact size.
 * sortRange reorders a span of entries by key and moves the Integer keys of chordDiagrams and
 * beatTexts so they still point at the same entries. duration converts a length code and tuplet
 * count to ticks, on a scale where a whole note is 3840.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class NoteTable {
    int[] offsets;
    char[] keys;
    byte[] types;
    byte[] flags;
    byte[] levels;
    char[] values;
    int[] refs;
    /**
     * Number of filled entry slots; indices below it are valid in all six entry arrays.
     */
    int used;
    public int track;

    byte[] openTypes;
    byte[] openLevels;
    byte[] openFlags;
    byte[] openEnds;
    char[] openValues;
    /**
     * Number of filled slots in the five open arrays.
     */
    int pairCount;

    /**
     * Both tables are keyed by Integer entry index; remapIndex relies on this to follow entries
     * when sortRange moves them.
     */
    Hashtable chordDiagrams = new Hashtable();
    Hashtable beatTexts = new Hashtable();

    NoteTable(final int track, final int measureCount) {
        super();
        this.track = track;
        this.offsets = new int[measureCount + 1];
        // For measureCount = 10 the entry arrays start at 76 slots and the open arrays at 152.
        final int n = measureCount * 6 + 16;
        this.keys = new char[n];
        this.types = new byte[n];
        this.flags = new byte[n];
        this.levels = new byte[n];
        this.values = new char[n];
        this.refs = new int[n];
        // The open arrays start at twice the entry capacity.
        final int n2 = n << 1;
        this.openTypes = new byte[n2];
        this.openLevels = new byte[n2];
        this.openFlags = new byte[n2];
        this.openEnds = new byte[n2];
        this.openValues = new char[n2];
    }

    final int addEntry(final int start, final int type, final int tuplet, final int effects, final int firstNote, final int noteCount) {
        // Growth example: a full 76-slot table grows to 76 + 38 + 16 = 130.
        if (this.used == this.keys.length) {
            this.resizeEntries(this.used + (this.used >> 1) + 16);
        }
        final int used = this.used;
        ++this.used;
        final int i = used;
        // start is stored as a char, keeping only its low 16 bits; type, tuplet and noteCount are
        // stored as bytes, so values outside -128..127 wrap.
        this.keys[i] = (char)start;
        this.types[i] = (byte)type;
        this.flags[i] = (byte)tuplet;
        this.values[i] = (char)effects;
        this.refs[i] = firstNote;
        this.levels[i] = (byte)noteCount;
        return i;
    }

    /**
     * Arguments go, in order, into openTypes, openLevels, openValues, openFlags and openEnds.
     */
    final void addOpen(final int string, final int fret, final int effects, final int bend, final int graceFret) {
        // Growth example: 152 filled slots grow to 152 + 76 + 32 = 260.
        if (this.pairCount == this.openTypes.length) {
            this.resizeNotes(this.pairCount + (this.pairCount >> 1) + 32);
        }
        final int pairCount = this.pairCount;
        ++this.pairCount;
        final int i = pairCount;
        this.openTypes[i] = (byte)string;
        this.openLevels[i] = (byte)fret;
        this.openValues[i] = (char)effects;
        this.openFlags[i] = (byte)bend;
        this.openEnds[i] = (byte)graceFret;
    }

    /**
     * Copies only the first used items, so newSize must be at least used; resizeNotes follows the
     * same rule with pairCount.
     */
    private void resizeEntries(final int newSize) {
        final char[] keys2 = new char[newSize];
        System.arraycopy(this.keys, 0, keys2, 0, this.used);
        this.keys = keys2;

        final byte[] types2 = new byte[newSize];
        System.arraycopy(this.types, 0, types2, 0, this.used);
        this.types = types2;

        final byte[] flags2 = new byte[newSize];
        System.arraycopy(this.flags, 0, flags2, 0, this.used);
        this.flags = flags2;

        final byte[] levels2 = new byte[newSize];
        System.arraycopy(this.levels, 0, levels2, 0, this.used);
        this.levels = levels2;

        final char[] values2 = new char[newSize];
        System.arraycopy(this.values, 0, values2, 0, this.used);
        this.values = values2;

        final int[] refs2 = new int[newSize];
        System.arraycopy(this.refs, 0, refs2, 0, this.used);
        this.refs = refs2;
    }

    private void resizeNotes(final int newSize) {
        final byte[] openTypes2 = new byte[newSize];
        System.arraycopy(this.openTypes, 0, openTypes2, 0, this.pairCount);
        this.openTypes = openTypes2;

        final byte[] openLevels2 = new byte[newSize];
        System.arraycopy(this.openLevels, 0, openLevels2, 0, this.pairCount);
        this.openLevels = openLevels2;

        final byte[] openFlags2 = new byte[newSize];
        System.arraycopy(this.openFlags, 0, openFlags2, 0, this.pairCount);
        this.openFlags = openFlags2;

        final byte[] openEnds2 = new byte[newSize];
        System.arraycopy(this.openEnds, 0, openEnds2, 0, this.pairCount);
        this.openEnds = openEnds2;

        final char[] openValues2 = new char[newSize];
        System.arraycopy(this.openValues, 0, openValues2, 0, this.pairCount);
        this.openValues = openValues2;
    }

    /**
     * After trimming, the next add finds the arrays full and grows them again; an empty table
     * grows to 16 entries or 32 open slots.
     */
    final void trimArrays() {
        if (this.keys.length != this.used) {
            this.resizeEntries(this.used);
        }
        if (this.openTypes.length != this.pairCount) {
            this.resizeNotes(this.pairCount);
        }
    }

    // Сортирует записи [lo, hi) по ключу вставками и переносит индексы в таблицах.
    final void sortRange(final int lo, final int hi) {
        // Insertion sort on a permutation of indices; the strict greater-than comparison keeps
        // equal keys in their original order.
        final int count = hi - lo;
        final int[] order = new int[count];
        for (int i = 0; i < count; ++i) {
            order[i] = lo + i;
        }

        // Set only when an element actually moves, so an already sorted range returns without
        // copying or touching the index tables.
        boolean swapped = false;
        for (int i = 1; i < count; ++i) {
            final int tmp = order[i];
            int j = i - 1;
            while (j >= 0 && this.keys[order[j]] > this.keys[tmp]) {
                order[j + 1] = order[j];
                swapped = true;
                --j;
            }
            order[j + 1] = tmp;
        }

        if (!swapped) {
            return;
        }

        // Rows are gathered into temporary arrays first, because writing in place would overwrite
        // rows that are still to be read.
        final char[] tkeys = new char[count];
        final byte[] ttypes = new byte[count];
        final byte[] tflags = new byte[count];
        final byte[] tlevels = new byte[count];
        final char[] tvalues = new char[count];
        final int[] trefs = new int[count];

        for (int i = 0; i < count; ++i) {
            final int src = order[i];
            tkeys[i] = this.keys[src];
            ttypes[i] = this.types[src];
            tflags[i] = this.flags[src];
            tlevels[i] = this.levels[src];
            tvalues[i] = this.values[src];
            trefs[i] = this.refs[src];
        }

        System.arraycopy(tkeys, 0, this.keys, lo, count);
        System.arraycopy(ttypes, 0, this.types, lo, count);
        System.arraycopy(tflags, 0, this.flags, lo, count);
        System.arraycopy(tlevels, 0, this.levels, lo, count);
        System.arraycopy(tvalues, 0, this.values, lo, count);
        System.arraycopy(trefs, 0, this.refs, lo, count);

        // order[i] is the old index of the row now at lo + i.
        remapIndex(this.chordDiagrams, order, lo);
        remapIndex(this.beatTexts, order, lo);
    }

    private static void remapIndex(final Hashtable index, final int[] order, final int lo) {
        if (index.isEmpty()) {
            return;
        }
        // Works in two passes: first every old key in the range is removed, then the new keys are
        // put back, so one moved entry cannot clobber another before it is read. Example: with lo
        // 4 and order {5,4}, a value at 5 moves to 4 and one at 4 moves to 5.
        final Hashtable remapped = new Hashtable();
        for (int i = 0; i < order.length; ++i) {
            final Object val = index.remove(new Integer(order[i]));
            if (val != null) {
                remapped.put(new Integer(lo + i), val);
            }
        }
        final Enumeration keysEnum = remapped.keys();
        while (keysEnum.hasMoreElements()) {
            final Object k = keysEnum.nextElement();
            index.put(k, remapped.get(k));
        }
    }

    // Длительность ноты в тиках (целая нота = 3840) с учётом точки и n-оли.
    static int duration(final int code, final int tuplet) {
        int value;
        // The low three bits halve the whole note: code 2 gives 960, and code 10, which adds the
        // dot bit, gives 1440.
        value = 3840 >> (code & 7);
        // точка: длительность увеличивается в полтора раза
        if ((code & 8) != 0) {
            value += value >> 1;
        }
        // Example: an eighth (480) in a triplet becomes 480 * 2 / 3 = 320; a tuplet of 0 or less
        // leaves the value unchanged.
        if (tuplet > 0) {
            value = value * tupletBase(tuplet) / tuplet;
        }
        return value;
    }
    /**
     * Number of normal notes the tuplet replaces: 2 for 3, 8 for 8 and above, and 4 otherwise, so
     * a quintuplet scales by 4/5.
     */
    private static int tupletBase(final int n) {
        if (n == 3) {
            return 2;
        }
        byte b;
        if (n >= 8) {
            b = 8;
        }
        else {
            b = 4;
        }
        return b;

    }
}
