package LorbeVel;

final class StreamState {
    final StreamBuffer buffer = new StreamBuffer();
    final int[] slots = new int[4];
    int start;
    int end;
    int length;
    boolean literal;
    boolean repeated;
    int first;
    int second;

    void reset() {
        // 1073741824 is 2^30 and marks the state as cleared.
        this.start = 1073741824;
    }

    void setLiteral(int start, int end, int length) {
        this.start = start;
        this.end = end;
        this.length = length;
        this.literal = false;
    }

    void setRepeated(int start, int last, int length) {
        this.start = start;
        // end is exclusive, one past last.
        this.end = last + 1;
        this.length = length;
        this.literal = true;
        this.repeated = false;
    }

    void setRange(int start, int first, int second, int extra, int length) {
        this.start = start;
        // end is first + extra + 1, e.g. first 4 and extra 2 give end 7.
        this.end = first + extra + 1;
        this.length = length;
        this.literal = true;
        this.repeated = true;
        this.first = first;
        this.second = second;
    }
}
