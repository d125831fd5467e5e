package selrovo;

/**
 * Supplies, per array load/store opcode, the name of the static method that replaces the
 * array access; "" leaves the instruction alone (the rewriter reads the name, so it is never null). Parameters
 * carry keys only.
 */
public interface ConstantPool {
	String ialoadHook(short k1, int k2, char k3);
	String laloadHook(int k1, int k2);
	String faloadHook(short k1, short k2, int k3);
	String daloadHook(int k1, int k2, char k3);
	String aaloadHook(int k1, byte k2, int k3);
	String baloadHook(int k1, int k2, byte k3);
	String caloadHook(long k1, char k2);
	String saloadHook(char k1, int k2, char k3);
	String iastoreHook(int k1, char k2, char k3);
	String lastoreHook(long k1, short k2);
	String fastoreHook(short k1, int k2, int k3);
	String dastoreHook(int k1, short k2, char k3);
	String aastoreHook(int k1, short k2, int k3);
	String bastoreHook(char k1, int k2, int k3);
	String castoreHook(int k1, int k2, int k3);
	String sastoreHook(int k1, int k2, short k3);
}
