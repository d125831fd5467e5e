package selrovo;

/** A nesting depth, one per thread (handed out by {@link NestingCounter}). */
final class Counter {

    private int depth;

    void enter() {
        depth++;
    }

    void leave() {
        depth--;
    }

    int depth() {
        return depth;
    }
}
