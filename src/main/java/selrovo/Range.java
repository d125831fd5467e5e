package selrovo;

final class Range   {
    Range(int i) {
        low = i;
        high = 0;
        head = null;
    }

    void update(int l, int h) {
        String s = CodeBuilderKeys.getDecodeKey();
        if (s == null) {
            if (low >= l) return;
        } else {
            if (low < l) low = l;
            if (high >= h) return;
        }
        high = h;
    }

    int low;

    int high;

    TreeNode head;
}
