/*
 * Abstract base for one crowdsourced record: a location of type L, a value of type V, client and
 * server times, device details, a uid and an object id. The constructor stamps the client time and
 * time-zone offset. getClassId finds a per-class identifier, and setUID combines the client time
 * with a static counter. locationClass and dataClass recover the concrete L and V classes of a
 * subclass by walking its generic superclass chain through getTypeArguments.
 */
package com.dalrebex.crowdsource.data;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GoFlowData<L extends GoFlowLocation, V extends GoFlowValue> {

	private L crowdSourcedLocation;
	private V crowdSourcedValue;
	private long timestamp = 0;
	/**
	 * timestamp and tz have no setter in this class and stay 0 by default, so getDate then returns
	 * the epoch.
	 */
	private long tz = 0;

	private long client_timestamp = 0;
	private long client_tz = 0;
	private String uid = "";
	/**
	 * The counter is static, so it is shared by every subclass instance; it is separate from the
	 * counter in GoFlowRequest.
	 */
	@DoNotExpose
	private static int cpt = 0;

	private String deviceId = "";
	private String deviceMaker = "";
	private String deviceModel = "";
	/**
	 * Stays null until setObjectId is called.
	 */
	private Long objectId = null;

	public GoFlowData() {
		// The client time is taken at construction; setClientTimestamp can restamp it later, but
		// client_tz is not recomputed.
		client_timestamp = System.currentTimeMillis();
		try {
			Calendar cal = Calendar.getInstance();
			// Offset includes the zone's DST savings only when DST is in effect now; for
			// example Paris gives 3600000 ms in winter and 7200000 ms in summer. On failure it stays 0.
			client_tz = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		} catch (Exception e) {
			// _ignored_
		}
	}

	public String getClassId() {
		String classId = null;
		try {
			// getDeclaredField looks only at the runtime class, not its superclasses, so the
			// concrete subclass must declare CS_CLASS_ID itself. A missing, inaccessible or
			// non-String field ends in the catch, and the code falls back to the class name.
			Field fClassId = getClass().getDeclaredField("CS_CLASS_ID");
			if (fClassId != null) {
				classId = (String) fClassId.get(this);
			}
		} catch (Exception e) {
			classId = null;
		}
		if (classId == null) {
			// Fallback example: a class com.x.Foo yields "comxFoo".
			classId = getClass().getCanonicalName().replace(".", "");
		}
		return classId;
	}

	public V getCrowdSourcedValue() {
		return crowdSourcedValue;
	}

	public void setCrowdSourcedValue(V value) {
		this.crowdSourcedValue = value;
	}

	public L getCrowdSourcedLocation() {
		return crowdSourcedLocation;
	}

	public void setCrowdSourcedLocation(L location) {
		this.crowdSourcedLocation = location;
	}

	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceMaker() {
		return deviceMaker;
	}

	public void setDeviceMaker(String deviceMaker) {
		this.deviceMaker = deviceMaker;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Date getDate() {
		return new Date(timestamp);
	}

	public long getClientTimestamp() {
		return client_timestamp;
	}

	public void setClientTimestamp(long ts) {
		this.client_timestamp = ts;
	}

	public void setClientTimestamp() {
		this.client_timestamp = System.currentTimeMillis();
	}

	public long getClient_tz() {
		return client_tz;
	}

	public void setClient_tz(long tz) {
		this.client_tz = tz;
	}

	public long getTz() {
		return tz;
	}

	public Date getClientDate() {
		return new Date(client_timestamp);
	}

	public String getUID() {
		return uid;
	}

	public void setUID() {
		// Example: with client_timestamp 1000 and cpt 42, the uid is "1000.42" and cpt becomes 43.
		// The counter runs 0 to 9999 and then wraps to 0. Because the uid uses the stored client
		// time, call this after any setClientTimestamp.
		this.uid = client_timestamp + "." + GoFlowData.cpt;
		GoFlowData.cpt = (++GoFlowData.cpt) % 10000;
	}

	@SuppressWarnings("unchecked")
	public Class<L> locationClass() {
		// Index 0 is L because the list follows GoFlowData's parameter order; if the subclass
		// leaves L unresolved, the entry is null.
		return (Class<L>) GoFlowData.getTypeArguments(GoFlowData.class, getClass()).get(0);
	}

	@SuppressWarnings("unchecked")
	public Class<V> dataClass() {
		return (Class<V>) GoFlowData.getTypeArguments(GoFlowData.class, getClass()).get(1);
	}

	/**
	 * A Class is returned as is, a parameterized type gives its raw class, and a generic array
	 * gives the array class of its component (List<String>[] gives List[].class). Type variables
	 * and wildcards give null.
	 */
	public static Class<?> getClass(Type type) {
		if (type instanceof Class<?>) {
			return (Class<?>) type;
		} else if (type instanceof ParameterizedType) {
			return getClass(((ParameterizedType) type).getRawType());
		} else if (type instanceof GenericArrayType) {
			Type componentType = ((GenericArrayType) type).getGenericComponentType();
			Class<?> componentClass = getClass(componentType);
			if (componentClass != null) {
				return Array.newInstance(componentClass, 0).getClass();
			} else {
				return null;
			}

		} else {
			return null;
		}
	}

	/**
	 * Records each type variable's actual argument at every parameterized superclass on the way
	 * up. Example: with class B<X> extends GoFlowData<Loc, X> and class C extends B<Val>, it maps
	 * X to Val and returns [Loc, Val] for C.
	 */
	public static <T> List<Class<?>> getTypeArguments(Class<T> baseClass, Class<? extends T> childClass) {
		Map<Type, Type> resolvedTypes = new HashMap<Type, Type>();
		Type type = childClass;

		// start walking up the inheritance hierarchy until we hit baseClass
		while (!getClass(type).equals(baseClass)) {
			if (type instanceof Class<?>) {
				// there is no useful information for us in raw types, so just keep going.
				type = ((Class<?>) type).getGenericSuperclass();
			} else {
				ParameterizedType parameterizedType = (ParameterizedType) type;
				Class<?> rawType = (Class<?>) parameterizedType.getRawType();

				Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
				TypeVariable<?>[] typeParameters = rawType.getTypeParameters();
				for (int i = 0; i < actualTypeArguments.length; i++) {
					resolvedTypes.put(typeParameters[i], actualTypeArguments[i]);
				}

				// When the raw type is the base, type is left at the parameterized base so its
				// arguments are read below; the while test then exits.
				if (!rawType.equals(baseClass)) {
					type = rawType.getGenericSuperclass();
				}
			}
		}

		// finally, for each actual type argument provided to baseClass, determine (if possible)
		// the raw class for that type argument.
		Type[] actualTypeArguments;
		// If the subclass inherits the base raw, type ends as the bare Class, its own parameters L
		// and V are used, and each resolves to null.
		if (type instanceof Class<?>) {
			actualTypeArguments = ((Class<?>) type).getTypeParameters();
		} else {
			actualTypeArguments = ((ParameterizedType) type).getActualTypeArguments();
		}
		List<Class<?>> typeArgumentsAsClasses = new ArrayList<Class<?>>();
		// resolve types by chasing down type variables.
		for (Type baseType : actualTypeArguments) {
			// Follows chains such as V to X to Val until reaching a type that has no further
			// mapping.
			while (resolvedTypes.containsKey(baseType)) {
				baseType = resolvedTypes.get(baseType);
			}
			typeArgumentsAsClasses.add(getClass(baseType));
		}
		return typeArgumentsAsClasses;
	}

}
