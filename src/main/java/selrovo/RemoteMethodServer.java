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
		long seedKey = (seed ^ 0x76e184d9c164L);
		cipherCache = new HashMap(13);
		final Cipher cipher;
		try {
			cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			final byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (seedKey >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (seedKey << (8 * i) >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

			String data = "";
			int len = data.length();
			final String[] table = new String[5];
			char chunkLength = ' ';
			int count = 0;
			int pos = -1;
			outer:
			while (true) {
				String chunk = data.substring(++pos, pos + chunkLength);
				int segment = -1;
				while (true) {
					final byte[] decoded = cipher.doFinal(chunk.getBytes("ISO-8859-1"));
					final String value = decodeBytes(decoded).intern();
					switch (segment) {
					case 0:
						table[count++] = value;
						if ((pos += chunkLength) < len) {
							chunkLength = data.charAt(pos);
							break;
						}
						break outer;
					default:
						table[count++] = value;
						if ((pos += chunkLength) < len) {
							chunkLength = data.charAt(pos);
							continue outer;
						}
						// Continue with the second block of encoded strings
						data = "";
						len = data.length();
						chunkLength = '(';
						pos = -1;
						break;
					}
					chunk = data.substring(++pos, pos + chunkLength);
					segment = 0;
				}
			}
			encodedStrings = table;
			decodedStrings = new String[5];
			responseMarker = decryptString(26906, (0x5716491aa11a7436L ^ seedKey)).getBytes();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/*********************************************************************
	Constructors.  The following arguments are accepted:
	----------------------------------------------------------------------------
	port (integer) - Port for server to listen on
	parent (ClassHolder) - ClassHolder on which the server's own
				ClassHolder is built.
	**********************************************************************/

	// Port given as a string
	public RemoteMethodServer(String port) throws IOException, LoaderException, ProcessingException {
		this(Integer.parseInt(port));
	}

	// Instantiate server with the default class context
	//////////////////////////////////////////////////////
	public RemoteMethodServer(int port) throws IOException, LoaderException, ProcessingException {
		this(ClassHolder.getDefault(), new ClassMirrorCache(), port);
	}

	// Instantiate server with a new class context built on parent
	///////////////////////////////////////////////////////////////////////
	public RemoteMethodServer(int port, ClassHolder parent) throws IOException, LoaderException, ProcessingException {
		// Wrap parent in a new ClassHolder

		this(new ClassHolder(
						  (char)((seed^0xd2c6a89ccb0L^0x32370c049c39L) >>> 48),
						  (int) ((seed^0xd2c6a89ccb0L^0x32370c049c39L) << 16 >>> 32),
						  parent,
						  (int) ((seed^0xd2c6a89ccb0L^0x32370c049c39L) << 48 >>> 48)
				), new ClassMirrorCache(), port);
	}

	private RemoteMethodServer(ClassHolder pool, ClassMirrorCache filter, int port) throws IOException, LoaderException, ProcessingException {
		super(port);

		namedEntries = new Hashtable();
		entries		 = new Vector();
		
		final long key = seed^0x1223a0646630L^0x61bfebfe64e2L;
		final int keyHigh = (int) (key >>> 48);
		final int keyMid = (int) (key << 16 >>> 32);
		final int keyLow = (int) (key << 48 >>> 48);
		classFilter = filter;
		super.initialize((short) keyHigh, pool, keyMid, filter, keyLow);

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
		final Class type = entry.getClass();
		final MethodBinding binding = new MethodBinding();

		binding.target = entry;
		binding.methods = type.getMethods();
		entries.addElement(binding);
		binding.index = entries.size() - 1;

		// Save this if we have been given an ID string
		if (objectID != null)
			namedEntries.put(objectID, binding);

		// See if we can register the object's class
		try {
			classFilter.registerClass(filterKey, filterKeyInt, type);
		} catch (LoaderException e) {
			// The object's class could not be registered with the class filter
			throw new ProcessingException(e, (char)errorKeyChar, (short)errorKeyShort, errorKeyInt);
		}

		return binding.index;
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

		if (serviceName.startsWith(decryptString(18841, (0x59c282ab1db1edc1L^key))))
			handleInvoke(invokeKeyInt, (char)invokeKeyChar, (char)invokeKeyLow, inStream, outStream);

		else if (serviceName.startsWith(decryptString(18923, (0x41dbbf922fe0edb7L^key))))
			handleLookup(serviceName, lookupKeyInt, lookupKey, inStream, outStream);

		else super.handleService(superKeyInt, inStream, (byte) superKeyByte, superKeyLow, outStream, serviceName);
	}

	
	private void handleInvoke(final int k1, char k2, char k3, InputStream inStream, OutputStream outStream) throws IOException {
		final long key = (((long)k1 << 32 | (long)k2 << 48 >>> 32 | (long)k3 << 48 >>> 48)^seed^0x5629174b3ca6L);
		final int logCheck = (int) (key << 56 >>> 56);
		final long logKey = (key >>> 8);
		ObjectInputStream inObjectStream = new ObjectInputStream(inStream);
		inObjectStream.setObjectInputFilter(NamedCode.CALL_FILTER);
		// Extract the index of the target object
		final int objectId = inObjectStream.readInt();
		final int guardFlag = CallGuard.invocationFlag();
		// ...and the method index
		final int methodIndex = inObjectStream.readInt();
		// Assume no result and no error
		Object result = null;    
		Exception error = null;
		try {
			 MethodBinding entry = (MethodBinding) entries.elementAt(objectId);
			 Object[] args = readArguments(inObjectStream); 

			 // Now invoke the method.
			result = wrapResult(entry.methods[methodIndex].invoke(entry.target, args));
		} catch (Exception e) { error = e; log(e.toString(), logKey, (byte) logCheck); }

		// Ship back the results.
		outStream.write(responseMarker);
		ObjectOutputStream outObjectStream = new ObjectOutputStream(outStream);      
		if ( guardFlag == 0 && ( error == null ) ) // serialize result
		{
			try {
				outObjectStream.writeBoolean(true);
				outObjectStream.writeObject(result);
			} catch (NotSerializableException nse) { // the result can't be serialized
				log(nse.toString(), logKey, (byte) logCheck);
			} catch (InvalidClassException ice) {    // the result's class can't be serialized
				log(ice.toString(), logKey, (byte) logCheck);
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
		for (int i =  0; i < numArgs; ++ i ) {
			final Object value = in.readObject();
			if (value instanceof NamedCode) {
				final NamedCode ref = ((NamedCode) value);
				args[i] = ((MethodBinding) entries.elementAt(ref.value)).target;
			} else {
				// direct transmission
				args[i] = value;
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
		final Object retVal;
		if (classFilter.isRegistered(className)) {
			// Register the object anonymously and hand back a reference to it
			final int index = register((char)keyChar, (short) keyShort, null, keyInt, obj);
			retVal = new NamedCode(index, className);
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
	private void handleLookup(final String serviceName, final int keyInt, final long keyLow,
							  InputStream inStream, OutputStream outStream) throws IOException {
		final long packed = ((long) keyInt << 32 | keyLow << 32 >>> 32);
		final long key = packed^seed;
		final long logBits = key^0x4ab466afc044L;
		final int logCheck = (int) (logBits << 56 >>> 56);
		final long logKey = (logBits >>> 8);
		final int guardFlag = CallGuard.lookupFlag();
		ObjectInputStream inObjectStream = new ObjectInputStream(inStream);
		String objectID = DataInputStream.readUTF(inObjectStream);
		MethodBinding entry = (MethodBinding) namedEntries.get(objectID);
		outStream.write(responseMarker);
		ObjectOutputStream outObjectStream = new ObjectOutputStream(outStream);
		if (guardFlag != 0) {
			if (entry == null) {
				log(objectID + decryptString(22717, (0x735109a060768b1aL^key)), logKey, (byte) logCheck);
				outObjectStream.writeInt(-1);
				outObjectStream.writeUTF(decryptString(28826, (0x2d77be2315eba33eL^key)));
			} else {
				log(objectID, logKey, (byte) logCheck);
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
	private static String decodeBytes(final byte[] bytes) {
		final char[] chars = new char[bytes.length];
		int count = 0;
		for (int i = 0, length = bytes.length; i < length; i++) {
			final int lead;
			if ((lead = ((int) bytes[i] & 0xFF)) < 0xc0) { // one-byte UTF
				chars[count++] = (char) lead;
			} else if (lead < 0xe0) {
				chars[count++] = (char) ((((((char) lead & 0x1f) << (char) 6)) | (((char) (bytes[++i]) & (char) 0x3f))));
			} else if (i < length - 2) {
				chars[count++] = (char) (((((char) lead & 0xf) << 12)) | ((((char) (bytes[++i]) & (char) 0x3f) << 6)) | (((char) (bytes[++i])) & ((char) 0x3f)));
			}
		}
		return new String(chars, 0, count);
	}

	private static String decryptString(final int id, final long stringKey) {

		final int index = (int) ((id^ ((int) (stringKey & 0x7fffL))^0xbda));
		if (decodedStrings[index] == null) {
			Object[] cipherState;
			try {
				final Long threadId = Thread.currentThread().getId();
				if ((cipherState = ((Object[]) cipherCache.get(threadId))) == null) {
					cipherCache.put(threadId, cipherState = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0})});
				}
			} catch (Exception e) {
				throw new RuntimeException("selrovo/cp", e);
			}
			final byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (stringKey >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (stringKey << (8 * i) >>> 56);
			}
			try {
				final DESKeySpec keySpec = new DESKeySpec(keyBytes);

				final SecretKey key;
				key = ((SecretKeyFactory) cipherState[1]).generateSecret(keySpec);
				((Cipher) cipherState[0]).init(Cipher.DECRYPT_MODE, key, ((IvParameterSpec) cipherState[2]));
				final byte[] decrypted = ((Cipher) cipherState[0]).doFinal(encodedStrings[index].getBytes("ISO-8859-1"));
				decodedStrings[index] = decodeBytes(decrypted);
			} catch (Exception e) {
				throw sneakyThrow(e);
			}
		}

		return decodedStrings[index];
	}

	// Rethrows any throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}


}
