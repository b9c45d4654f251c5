package lib;

/**
 * A coder's result: length bytes of data, starting at offset.
 */
public class ArrayResult {
	public byte[] data;
	public int offset;
	public int length;

	public ArrayResult(byte[] data, int offset, int length) {
		this.data = data;
		this.offset = offset;
		this.length = length;
	}
}
