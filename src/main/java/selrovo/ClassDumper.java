package selrovo;

/** Static flag holder left by the obfuscator: holds its normal value unless a caller sets it. */
public final class ClassDumper {

    private static String[] args;

    public static String[] getArgs() {
        return args;
    }
}
