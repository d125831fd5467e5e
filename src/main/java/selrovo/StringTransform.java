package selrovo;

/** Maps a name to another name (e.g. a unique member name). */
interface StringTransform {

    String transform(String name);
}
