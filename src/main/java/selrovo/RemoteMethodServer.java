package selrovo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

///////////////////////////////////////////////////////////////////
//
// Server that permits method invocation on registered objects,
// either by index or by a public name.
//
/////////////////////////////////////////////////////////////////////

public class RemoteMethodServer extends Server {

	// Our classFilter
	private ClassMirrorCache classFilter;
	
	// Map from name to the corresponding method binding
	private Hashtable namedEntries;
	
	// Vector of method bindings, by index
	private Vector entries;

	// Marker (Magic) string prepended to the ObjectOutputStream sent to the client 
	private static final byte[] responseMarker;

	private static final long seed = CachedBitKey.create(7771806695844747798L, 5736405173675220451L, null).derive(136797201941658L);

	/* ********************** String Encryption Static Fields ********************** */
	private static final String[] encodedStrings;

	private static final String[] decodedStrings;

	private static final Map cipherCache;

	static {
		long k = (seed ^ 0x76e184d9c164L);
		cipherCache = new HashMap(13);
		final Cipher cipher;
		try {
			cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			final SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			final byte[] kb = new byte[8];
			kb[0] = (byte) (k >>> 56);
			for (int i = 1; i < 8; i++) {
				kb[i] = (byte) (k << (8 * i) >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));

			String data = "";
			int len = data.length();
			final String[] cuse = new String[5];
			char use = ' ';
			int dcc = 0;
			int i = -1;
			outer:
			while (true) {
				String chunk = data.substring(++i, i + use);
				int segment = -1;
				while (true) {
					final byte[] decoded = cipher.doFinal(chunk.getBytes("ISO-8859-1"));
					final String dstring = decodeBytes(decoded).intern();
					switch (segment) {
					case 0:
						cuse[dcc++] = dstring;
						if ((i += use) < len) {
							use = data.charAt(i);
							break;
						}
						break outer;
					default:
						cuse[dcc++] = dstring;
						if ((i += use) < len) {
							use = data.charAt(i);
							continue outer;
						}
						// Continue with the second block of encoded strings
						data = "";
						len = data.length();
						use = '(';
						i = -1;
						break;
					}
					chunk = data.substring(++i, i + use);
					segment = 0;
				}
			}
			encodedStrings = cuse;
			decodedStrings = new String[5];
			responseMarker = ((String) decryptString(26906, (0x5716491aa11a7436L ^ k))).getBytes();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/*********************************************************************
	Constructors.  The following arguments are accepted:
	----------------------------------------------------------------------------
	port (integer) - Port for server to listen on
	con (ClassHolder) - ClassHolder on which the server's own
				ClassHolder is built.
	**********************************************************************/

	// Port given as a string
	public RemoteMethodServer(String spn) throws IOException, LoaderException, ProcessingException {
		this(Integer.parseInt(spn));
	}

	// Instantiate server with the default class context
	//////////////////////////////////////////////////////
	public RemoteMethodServer(int port) throws IOException, LoaderException, ProcessingException {
		this(ClassHolder.getDefault(), new ClassMirrorCache(), port);
	}

	// Instantiate server with a new class context built on con
	///////////////////////////////////////////////////////////////////////
	public RemoteMethodServer(int port, ClassHolder con) throws IOException, LoaderException, ProcessingException {
		// Wrap con in a new ClassHolder

		this(new ClassHolder(
						  (char)((seed^0xd2c6a89ccb0L^0x32370c049c39L) >>> 48),
						  (int) ((seed^0xd2c6a89ccb0L^0x32370c049c39L) << 16 >>> 32),
						  con,
						  (int) ((seed^0xd2c6a89ccb0L^0x32370c049c39L) << 48 >>> 48)
				), new ClassMirrorCache(), port);
	}

	private RemoteMethodServer(ClassHolder con, ClassMirrorCache parent, int port) throws IOException, LoaderException, ProcessingException {
		super(port);

		namedEntries = new Hashtable();
		entries		 = new Vector();
		
		final long key = seed^0x1223a0646630L^0x61bfebfe64e2L;
		final int keyHigh = (int) (key >>> 48);
		final int keyMid = (int) (key << 16 >>> 32);
		final int keyLow = (int) (key << 48 >>> 48);
		classFilter = parent;
		super.initialize((short) keyHigh, con, keyMid, parent, keyLow);

	}

	@Override
	public void configure(long key) {
		super.configure(key ^ 0L);
	}

	// Register an object that will be available for method invocations remotely, either
	// as a anonymous object (and Server ID offered to the caller) or with a public name
	///////////////////////////////////////////////////////////////////////////////
	public synchronized int register(char keyChar, short keyShort, String objectID, int keyInt, Object entry) throws ProcessingException {
		final long packed = (long)keyChar << 48 | (long) keyShort << 48 >>> 16 | (long) keyInt << 32 >>> 32 ;
		final long key = packed^seed;
		final int errorKeyChar = (int) ((key^0x6b5f2d4a259fL) >>> 48);
		final int errorKeyShort = (int) ((key^0x6b5f2d4a259fL) << 16 >>> 48);
		final int errorKeyInt = (int) ((key^0x6b5f2d4a259fL) << 32 >>> 32);
		final long filterKey = (key^0x67dbb4897464L) >>> 32;
		final int filterKeyInt = (int) ((key^0x67dbb4897464L) << 32 >>> 32);
		final Class cl = entry.getClass();
		final MethodBinding mb = new MethodBinding();

		mb.target = entry;
		mb.methods = cl.getMethods();
		entries.addElement(mb);
		mb.index = entries.size() - 1;

		// Save this if we have been given an ID string
		if (objectID != null)
			namedEntries.put(objectID, mb);

		// See if we can register the object's class
		try {
			classFilter.registerClass(filterKey, filterKeyInt, cl);
		} catch (LoaderException e) {
			// The object's class could not be registered with the class filter
			throw new ProcessingException(e, (char)errorKeyChar, (short)errorKeyShort, errorKeyInt);
		}

		return mb.index;
	}
	
	// Dispatch invocation and lookup requests by service name; any other
	//   service is handled by the base server

	@Override
	public void handleService(final int keyInt, InputStream inStream, final byte keyByte, final int keyLow, OutputStream outStream, final String serviceName) throws IOException, ServiceException {
		final long packed = (long) keyInt << 32 | (long)keyByte << 56 >>> 32 | (long)keyLow << 40 >>> 40 ;
		final long key = packed;
		final int superKeyInt = (int) ((key^0x0) >>> 32);
		final int superKeyByte = (int) ((key^0x0) << 32 >>> 56);
		final int superKeyLow = (int) ((key^0x0) << 40 >>> 40);
		final int lookupKeyInt = (int) ((key^0x5f5504742068L) >>> 32);
		final long lookupKey = (key^0x5f5504742068L) << 32 >>> 32;
		final int invokeKeyInt = (int) ((key^0x43c87590dc8aL) >>> 32);
		final int invokeKeyChar = (int) ((key^0x43c87590dc8aL) << 32 >>> 48);
		final int invokeKeyLow = (int) ((key^0x43c87590dc8aL) << 48 >>> 48);

		if (serviceName.startsWith(((String) decryptString(18841, (0x59c282ab1db1edc1L^key)))))
			handleInvoke(invokeKeyInt, (char)invokeKeyChar, (char)invokeKeyLow, inStream, outStream);

		else if (serviceName.startsWith(((String) decryptString(18923, (0x41dbbf922fe0edb7L^key)))))
			handleLookup(serviceName, lookupKeyInt, lookupKey, inStream, outStream);

		else super.handleService((int) superKeyInt, inStream, (byte) superKeyByte, (int) superKeyLow, outStream, serviceName);
	}

	
	private void handleInvoke(final int sid, char mIdm, char mIdl, InputStream inStream, OutputStream outStream) throws IOException {
		final long key = (((long)sid << 32 | (long)mIdm << 48 >>> 32 | (long)mIdl << 48 >>> 48)^seed^0x5629174b3ca6L);
		final int cksum = (int) (key << 56 >>> 56);
		final long sinceEpoch = (key >>> 8);
		ObjectInputStream inObjectStream = new ObjectInputStream(inStream);
		inObjectStream.setObjectInputFilter(NamedCode.CALL_FILTER);
		// Extract the index of the target object
		final int targetID = inObjectStream.readInt();
		final int guardFlag = CallGuard.invocationFlag();
		// ...and the method index
		final int targetIndex = inObjectStream.readInt();
		// Assume no result and no error
		Object result = null;    
		Exception error = null;
		try {
			 MethodBinding entry = (MethodBinding) entries.elementAt(targetID);
			 Object[] args = readArguments(inObjectStream); 

			 // Now invoke the method.
			result = wrapResult(entry.methods[targetIndex].invoke(entry.target, args));
		} catch (Exception e) { error = e; log(e.toString(), sinceEpoch, (byte) cksum); }

		// Ship back the results.
		outStream.write(responseMarker);
		ObjectOutputStream outObjectStream = new ObjectOutputStream(outStream);      
		if ( guardFlag == 0 && ( error == null ) ) // serialize result
		{
			try {
				outObjectStream.writeBoolean(true);
				outObjectStream.writeObject(result);
			} catch (NotSerializableException nse) { // the result can't be serialized
				log(nse.toString(), sinceEpoch, (byte) cksum);
			} catch (InvalidClassException ice) {    // the result's class can't be serialized
				log(ice.toString(), sinceEpoch, (byte) cksum);
			}
		}
		if ( guardFlag == 0 && ( error != null ) ) // serialize exception    
		{
			outObjectStream.writeBoolean(false);
			outObjectStream.writeUTF(error.toString());
		}
		outObjectStream.flush();
		outObjectStream.close();
		inObjectStream.close();
	}
	
	private Object[] readArguments(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Now comes the array of arguments
		int numArgs = in.readInt();
		Object[] args = new Object[numArgs];
		for (int nx =  0; nx < numArgs; ++ nx ) {
			final Object obj = in.readObject();
			if (obj instanceof NamedCode) {
				final NamedCode oid = ((NamedCode) obj);
				args[nx] = ((MethodBinding) entries.elementAt(oid.value)).target;
			} else {
				// direct transmission
				args[nx] = obj;
			}
		}
		return args;
	}

	//  Results whose class is known to the class filter are registered
	//    and returned to the caller as a NamedCode reference
	//////////////////////////////////////////////////////////////////////////
	private Object wrapResult(final Object obj) throws ProcessingException {
		final long key = seed^0x63b50efb1c14L^0x1957eac23d6bL;
		final int keyChar = (int) (key >>> 48);
		final int keyShort = (int) (key << 16 >>> 48);
		final int keyInt = (int) (key << 32 >>> 32);

		if (obj == null)
			return null;
		final String className = obj.getClass().getName();
		final Object retVal;;
		if (classFilter.isRegistered(className)) {
			// Register the object anonymously and hand back a reference to it
			final int interned = register((char)keyChar, (short) keyShort, null, keyInt, obj);
			retVal = new NamedCode(interned, className);
		} else
			retVal = obj;

		if (retVal != obj)
			return retVal;

		return obj;
	}


	// The request holds the name of the wanted object. The reply holds the
	// index of the named entry (or -1 and a message if there is none),
	// followed by the class name of the entry.
	////////////////////////////////////////////////////////////////////////////////
	private void handleLookup(final String prependedAndEncryptedName, final int keyInt, final long keyLow,
							  InputStream inStream, OutputStream outStream) throws IOException {
		final long packed = ((long) keyInt << 32 | keyLow << 32 >>> 32);
		final long key = packed^seed;
		final long l1 = key^0x4ab466afc044L;
		final int cksum = (int) (l1 << 56 >>> 56);
		final long sinceEpoch = (l1 >>> 8);
		final int guardFlag = CallGuard.lookupFlag();
		ObjectInputStream inObjectStream = new ObjectInputStream(inStream);
		String objectID = DataInputStream.readUTF(inObjectStream);
		MethodBinding entry = (MethodBinding) namedEntries.get(objectID);
		outStream.write(responseMarker);
		ObjectOutputStream outObjectStream = new ObjectOutputStream(outStream);
		if (guardFlag != 0) {
			if (entry == null) {
				log(objectID + ((String) decryptString(22717, (0x735109a060768b1aL^key))), sinceEpoch, (byte) cksum);
				outObjectStream.writeInt(-1);
				outObjectStream.writeUTF(((String) decryptString(28826, (0x2d77be2315eba33eL^key))));
			} else {
				log(objectID, sinceEpoch, (byte) cksum);
				outObjectStream.writeInt(entry.index);
			}
		}
		// Follow up with the class name of the entry
		if (guardFlag == 0 || entry != null)
			outObjectStream.writeUTF(entry.target.getClass().getName());
		outObjectStream.flush();
		outObjectStream.close();
		inObjectStream.close();
	}

	/* ********************** String Encryption ********************** */

	// Turns the decrypted bytes (one-, two- and three-byte UTF-8 style sequences) into a string
	private static String decodeBytes(final byte[] bites) {
		final char[] chars = new char[bites.length];
		int nxt = 0;
		for (int i = 0, LIM = bites.length; i < LIM; i++) {
			final int val;
			if ((val = ((int) bites[i] & 0xFF)) < 0xc0) { // one-byte UTF
				chars[nxt++] = (char) val;
			} else if (val < 0xe0) {
				chars[nxt++] = (char) ((((((char) val & 0x1f) << (char) 6)) | (((char) (bites[++i]) & (char) 0x3f))));
			} else if (i < LIM - 2) {
				chars[nxt++] = (char) (((((char) val & 0xf) << 12)) | ((((char) (bites[++i]) & (char) 0x3f) << 6)) | (((char) (bites[++i])) & ((char) 0x3f)));
			}
		}
		return new String(chars, 0, nxt);
	}

	private static String decryptString(final int loc, final long k) {

		final int idx = (int) ((loc^ ((int) (k & 0x7fffL))^0xbda));
		if (decodedStrings[idx] == null) {
			Object[] items;
			try {
				final Long key = Thread.currentThread().getId();
				if ((items = ((Object[]) cipherCache.get(key))) == null) {
					cipherCache.put(key, items = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0})});
				}
			} catch (Exception e) {
				throw new RuntimeException("selrovo/cp", e);
			}
			final byte[] kb = new byte[8];
			kb[0] = (byte) (k >>> 56);
			for (int i = 1; i < 8; i++) {
				kb[i] = (byte) (k << (8 * i) >>> 56);
			}
			try {
				final DESKeySpec desMeth = new DESKeySpec(kb);

				final SecretKey key;
				key = ((SecretKeyFactory) items[1]).generateSecret(desMeth);
				((Cipher) items[0]).init(Cipher.DECRYPT_MODE, key, ((IvParameterSpec) items[2]));
				final byte[] decoded_binary = ((Cipher) items[0]).doFinal(encodedStrings[idx].getBytes("ISO-8859-1"));
				decodedStrings[idx] = decodeBytes(decoded_binary);
			} catch (Exception e) {
				throw sneakyThrow(e);
			}
		}

		return decodedStrings[idx];
	}

	// Rethrows any throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}


}
