/*
 * Creates objects and calls methods by name at run time. Any failure of the called method becomes
 * an EdgException that is returned rather than thrown. It also flattens maps, lists of name-value
 * pairs or plain objects into AjaxParams request parameters.
 */
package cn.selrilor.applib.utils;

import cn.selrilor.applib.exception.EdgException;
import cn.selrilor.applib.https.AjaxParams;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * 反射工具
 */
public class ReflexHelper {

	/**
	 * 按类名创建对象，失败返回null
	 */
	public static Object createInstance(String className) {
		try {
			// Needs an accessible no-argument constructor; on any failure it prints the stack
			// trace and returns null.
			return Class.forName(className).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 按方法名和参数个数调用target的方法。方法抛出的异常以EdgException返回
	 */
	public static Object execute(Object target, String methodName, Object[] args) {
		Object[] params = args == null ? new Object[0] : args;
		// Only public methods are searched, inherited ones included. The first method with a
		// matching name and argument count is invoked, and argument types are not checked.
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterTypes().length == params.length) {
				try {
					return method.invoke(target, params);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof EdgException) {
						// Callers must test the result for EdgException, because errors come back
						// as return values.
						return cause;
					}
					// Other causes keep their own message, or fall back to a generic network error
					// text when there is none.
					return new EdgException(cause != null && cause.getMessage() != null ? cause.getMessage() : "网络异常");
				} catch (Exception e) {
					return new EdgException(e.toString());
				}
			}
		}
		return new EdgException("no method " + methodName);
	}

	/**
	 * 把Map、NameValuePair列表、AjaxParams或表单对象的字段转为请求参数，值为null的不加入
	 */
	@SuppressWarnings("unchecked")
	public static AjaxParams getFiledsInfo(Object bean) {
		if (bean instanceof AjaxParams) {
			return (AjaxParams) bean;
		}
		AjaxParams params = new AjaxParams();
		if (bean instanceof Map) {
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) bean).entrySet()) {
				// Keys and values go through String.valueOf, and null values are passed on as
				// null.
				params.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
			}
		} else if (bean instanceof List) {
			for (Object o : (List<Object>) bean) {
				// Every element must be a NameValuePair, or the cast throws.
				NameValuePair pair = (NameValuePair) o;
				params.put(pair.getName(), pair.getValue());
			}
		} else if (bean != null) {
			// Walks from the bean's class up to Object but not into it, so inherited fields come
			// after the subclass's own fields.
			for (Class<?> c = bean.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					// Static fields and synthetic fields, such as an inner class's reference to
					// its outer object, are skipped.
					if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
						continue;
					}
					try {
						// Needed so private fields can be read.
						field.setAccessible(true);
						Object value = field.get(bean);
						params.put(field.getName(), value == null ? null : String.valueOf(value));
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return params;
	}
}
