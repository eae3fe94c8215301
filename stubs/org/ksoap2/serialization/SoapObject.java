/*
 * Stand-in for the ksoap2 library: a SOAP element with ordered, named properties. A property is a
 * String, a nested SoapObject or null; an empty element reads as "anyType{}".
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String propertyName, Object value) {
		names.add(propertyName);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return values.size();
	}

	public String getPropertyName(int index) {
		return names.get(index);
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	public boolean hasProperty(String propertyName) {
		return names.contains(propertyName);
	}

	public Object getProperty(String propertyName) {
		int index = names.indexOf(propertyName);
		if (index < 0) {
			throw new RuntimeException("illegal property: " + propertyName);
		}
		return values.get(index);
	}

	public String getPropertyAsString(String propertyName) {
		Object value = getProperty(propertyName);
		return value == null ? null : value.toString();
	}

	/** @return the property as a string, "" when there is none */
	public String getPropertySafelyAsString(String propertyName) {
		Object value = hasProperty(propertyName) ? getProperty(propertyName) : null;
		return value == null ? "" : value.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < names.size(); i++) {
			sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		}
		return sb.append('}').toString();
	}
}
