package cn.calrazo.xiaofeijianglib.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import cn.calrazo.xiaofeijianglib.model.Model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ClassExtensionUtil {
	private static final String TAG					= "ClassExtensionUtil";
	private static final String KEY_CLASSEXTENSION	= "hk.teldato.classextension";
	
	/**
	 * Gets the class named by the given class name followed by the class extension
	 * @param clazz
	 * @return the extension class if found, or otherwise the given class clazz
	 */
	public static Class getClass(Class clazz) {
		// The manifest suffix is appended to the full class name. If no such class exists, the
		// given class is used unchanged.
		String name = clazz.getName() + getClassExtension();
		try {
			Log.w(TAG, "ClassExtensionUtil getClass - : " + name);
			clazz = Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			Log.w(TAG, "ClassExtensionUtil getClass - : ClassNotFoundException - " + name);
		}
		return clazz;
	}
	
	
	/**
	 * Creates a new extension class instance with the parameters given, 
	 * this is supported only when a static factory is defined with the following format
	 * <code>
	 * <pre>
	 * public static ClassName newInstance(...) {
	 * 
	 * }
	 * </pre>
	 * </code>
	 * Fragment classes without a matching factory are created with their default constructor.
	 */
	public static <T> T newInstance(Class<T> clazz, Object... parameters) throws Exception {
		Class c = getClass(clazz);
		for(Method method :c.getMethods()) {
			// Any public method whose name contains newInstance qualifies, inherited ones
			// included. The first acceptable one in getMethods order wins.
			if (method.getName().contains("newInstance")) {
				Class<?>[] types = method.getParameterTypes();
				if (parameters == null) {
					if (types.length == 0) {
						// Invoked with no receiver, so the matched method must be static.
						return (T) method.invoke(null, parameters);
					}
					else {
						// A bare null argument array only accepts a no-argument factory. The first
						// factory with parameters ends the search.
						break;
					}
				}
				else {
					if (parameters.length == types.length) {
						boolean missMatch = false;
						for (int i = 0; i < parameters.length; i++) {
							// A null argument matches any parameter type. A primitive parameter
							// matches its boxed class, which invoke unboxes.
							if (parameters[i] != null) {
								if (!accepts(types[i], parameters[i])) {
									missMatch = true;
									break;
								}
							}
						}
						if (missMatch) {
							continue;
						}
						else {
							return (T) method.invoke(null, parameters);
						}
					}
				}
			}
		}
		// Fragments without a matching factory fall back to their public no-argument constructor;
		// other classes throw.
		if (Fragment.class.isAssignableFrom(c)) {
			return (T) c.getConstructor().newInstance();
		}
		else {
			throw new IllegalAccessException("newInstance() with given arguments not found - class: " + clazz.getName());
		}
	}
	
	public static <T> T getInstance(Class<T> clazz, Object... parameters) throws Exception {
		Class c = getClass(clazz);
		for(Method method :c.getMethods()) {
			// Same matching rules as newInstance, applied to methods whose name contains
			// getInstance.
			if (method.getName().contains("getInstance")) {
				Class<?>[] types = method.getParameterTypes();
				if (parameters == null) {
					if (types.length == 0) {
						return (T) method.invoke(null, parameters);
					}
					else {
						break;
					}
				}
				else {
					if (parameters.length == types.length) {
						boolean missMatch = false;
						for (int i = 0; i < parameters.length; i++) {
							if (parameters[i] != null) {
								if (!accepts(types[i], parameters[i])) {
									missMatch = true;
									break;
								}
							}
						}
						if (missMatch) {
							continue;
						}
						else {
							return (T) method.invoke(null, parameters);
						}
					}
				}
			}
		}
		if (Fragment.class.isAssignableFrom(c)) {
			return (T) c.getConstructor().newInstance();
		}
		else {
			throw new IllegalAccessException("newInstance() with given arguments not found - class: " + clazz.getName());
		}
	}
	
	
	/**
	 * Instantiates a new extension class instance with the parameters given, 
	 * this is supported only when a public constructor accepts the given parameters
	 */
	public static <T> T instantiate(Class<T> clazz, Object... parameters) throws Exception {
		Class c = getClass(clazz);
		// Only public constructors are considered, with the same argument matching. There is no
		// fallback.
		for (Constructor constructor : c.getConstructors()) {
			Class<?>[] types = constructor.getParameterTypes();
			if (parameters == null) {
				if (types.length == 0) {
					return (T) constructor.newInstance(parameters);
				}
				else {
					break;
				}
			}
			else {
				if (parameters.length == types.length) {
					boolean missMatch = false;
					for (int i = 0; i < parameters.length; i++) {
						if (parameters[i] != null) {
							if (!accepts(types[i], parameters[i])) {
								missMatch = true;
								break;
							}
						}
					}
					if (missMatch) {
						continue;
					}
					else {
						return (T) constructor.newInstance(parameters);
					}
				}
			}
		}
		throw new IllegalAccessException("Constructor with given arguments not found - class: " + clazz.getName());
	}
	
	
	/**
	 * Whether a parameter of the given type takes the non-null argument: the argument is of that
	 * type, or the type is primitive and the argument is its wrapper, e.g. Integer for int
	 */
	private static boolean accepts(Class<?> type, Object argument) {
		if (type.isAssignableFrom(argument.getClass())) {
			return true;
		}
		try {
			return type.isPrimitive() && argument.getClass().getField("TYPE").get(null) == type;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	
	/**
	 * Creates an Intent instance with the extension class of the given class clazz
	 */
	public static Intent createIntent(Context context, Class clazz) {
		clazz = getClass(clazz);
		return new Intent(context, clazz);
	}
	
	
	/**
	 * Gets the class extension defined in Manifest
	 * @return the extension defined in Manifest by the key: hk.teldato.classextension
	 */
	public static String getClassExtension() {
		// Read from the manifest metadata; an absent key gives an empty suffix.
		return Model.getMetaData().getString(KEY_CLASSEXTENSION, "");
	}
	
	
}
