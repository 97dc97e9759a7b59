package sole.client;

import java.util.HashMap;

/**
 * HashMap whose get of an absent key gives the default value instead of null.
 */
public class HashMapWithDefault<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private V defaultValue;

	public HashMapWithDefault() {
		this(null);
	}

	public HashMapWithDefault(V defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public V get(Object key) {
		return containsKey(key) ? super.get(key) : defaultValue;
	}

	public V getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(V defaultValue) {
		this.defaultValue = defaultValue;
	}
}
