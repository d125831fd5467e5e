/*
 * Holds a low and high bound plus a head TreeNode; update changes the bounds in one of two ways.
 */
package selrovo;

final class Range   {
    Range(int low) {
        this.low = low;
        high = 0;
        head = null;
    }

    /**
     * With no decode key, high is set only when newLow exceeds low; otherwise low rises to newLow
     * and high to newHigh when larger.
     */
    void update(int newLow, int newHigh) {
        String decodeKey = CodeBuilderKeys.getDecodeKey();
        if (decodeKey == null) {
            if (low >= newLow) return;
        } else {
            if (low < newLow) low = newLow;
            if (high >= newHigh) return;
        }
        high = newHigh;
    }

    int low;

    int high;

    TreeNode head;
}
