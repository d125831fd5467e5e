package selrovo;

/** Static flag holder left by the obfuscator: holds its normal value unless a caller sets it. */
public final class RegistryHolder {

    private static AttributeRegistry[] registries;

    public static AttributeRegistry[] getRegistries() {
        return registries;
    }
}
