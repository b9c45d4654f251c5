package evtavia;

/**Container for byte[] arrays with length (in bytes), used in instances that require class for arrays.*/
public class PoolableArray
{
	/**Number of bytes used in the underlying array*/
	public int length = 0;

	/**Underlying array*/
	public byte[] data = null;

	/**
	 * Creates a new poolable byte array container, length is set to zero, data to size provided.
	 * @param size size of byte array
	 */
	public PoolableArray(int size)
	{
		// Capacity is data.length, while length counts only the bytes used, so a new container
		// starts empty.
		data = new byte[size];
		length = 0;
	}


	/**
	 * Creates a new poolable byte array container, length of actual data and array is set explicitly 
	 * @param source array object
	 * @param len number of bytes in array 
	 */
	public PoolableArray(byte[] source, int len)
	{
		// The array is kept as it is, not copied, so writes through either reference are seen by
		// both.
		data = source; length = len;
	}

	/**
	 * Appends a single byte.
	 * @param source byte to be added
	 * @return true if there was room and the byte was added
	 */
	public boolean add(byte source)
	{
		// When the array is full, it returns false and leaves the contents unchanged.
		if(length < data.length){ data[length] = source; length++; return true; }
		return false;
	}

	/**
	 * Adds a series of bytes from source array.
	 * @param src array object
	 * @param start start index in source array
	 * @param len number of bytes to be added
	 * @return true if source piece is found and added successfully
	 */
	public boolean add(byte[] src, int start, int len)
	{
		if(null == src) return false; 
		if(start+len > src.length) return false;
		// Capacity is checked before any copying, so a failed add writes nothing.
		if((data.length - length) < len ) return false;
		for(int i=start; i<start+len; i++){ data[length] = src[i]; length++; }
		return true;
	}
}
