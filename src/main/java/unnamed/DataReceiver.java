package unnamed;

public interface DataReceiver {

	void onData(byte[] data);

	void onBinary(String sender, byte[] data);

	void onRow(ListQuery query, String key, int index, Object[] values);

	void onColumns(ListQuery query, String[] names, int count);

	void onValues(ListQuery query, String[] values, int count);

	void onError(ListQuery query, String key, int code, String message);
}
