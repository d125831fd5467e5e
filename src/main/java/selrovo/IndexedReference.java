package selrovo;

/** One name/value pair of an annotation: the name's constant pool index and the value. */
class IndexedReference {
    int nameIndex;
    BaseValue value;
}
