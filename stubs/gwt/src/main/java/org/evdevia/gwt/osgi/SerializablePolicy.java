package org.evdevia.gwt.osgi;

import java.io.Serializable;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.SerializationPolicy;

/**
 * Stand-in for the serialization policy file that a compiled GWT client would give: lets every
 * Serializable or IsSerializable type through.
 */
public class SerializablePolicy extends SerializationPolicy {
	public static final SerializablePolicy INSTANCE = new SerializablePolicy();

	/**
	 * A compiled client's policy file allows only its listed types; here any primitive,
	 * Serializable or IsSerializable type passes.
	 */
	private static boolean allowed(Class<?> type) {
		return type.isPrimitive() || Serializable.class.isAssignableFrom(type) || IsSerializable.class.isAssignableFrom(type);
	}

	@Override
	public boolean shouldDeserializeFields(Class<?> type) {
		return allowed(type);
	}

	@Override
	public boolean shouldSerializeFields(Class<?> type) {
		return allowed(type);
	}

	@Override
	public void validateDeserialize(Class<?> type) throws SerializationException {
		validateSerialize(type);
	}

	@Override
	public void validateSerialize(Class<?> type) throws SerializationException {
		if (!allowed(type)) {
			throw new SerializationException("Type [" + type.getName() + "] is not serializable.");
		}
	}
}
