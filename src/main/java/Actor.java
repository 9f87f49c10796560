/**
 * One object of a level: a position in 8.8 fixed point and the short fields read from its
 * object.bin record.
 */
public class Actor {

	public int x, y;
	public short[] data;

	/**
	 * Reads the record as big-endian shorts, then stores type in data[1]. The array has at least
	 * 46 fields, so every index the game reads exists; fields the record lacks are 0.
	 */
	public Actor(int type, byte[] record) {
		int count = record.length / 2;
		data = new short[count > 46 ? count : 46];
		for (int i = 0; i < count; i++)
			data[i] = (short) ((record[2 * i] & 0xff) << 8 | (record[2 * i + 1] & 0xff));
		data[1] = (short) type;
	}

	/**
	 * A copy of template with its own data array.
	 */
	public Actor(Actor template) {
		x = template.x;
		y = template.y;
		data = new short[template.data.length];
		System.arraycopy(template.data, 0, data, 0, data.length);
	}
}
