/*
 * Stand-in for ksoap2's SoapObject: an element with named children, each a string, a SoapPrimitive
 * or a nested SoapObject. getProperty(String) refuses an absent name; getPropertySafely answers null.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps children in insertion order and a name lookup takes the first match; unlike ksoap2's
 * SoapObject, adding a property records no type or namespace.
 */
public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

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

    public SoapObject addProperty(PropertyInfo property) {
        properties.add(property);
        return this;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo property = new PropertyInfo();
        property.setName(name);
        property.setValue(value);
        return addProperty(property);
    }

    public SoapObject addSoapObject(SoapObject child) {
        return addProperty(child.getName(), child);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    public Object getProperty(String name) {
        int index = indexOf(name);
        if (index < 0)
            throw new RuntimeException("illegal property: " + name);
        return getProperty(index);
    }

    /**
     * An absent name gives null in this stub, whereas ksoap2 returns a NullSoapObject.
     */
    public Object getPropertySafely(String name) {
        int index = indexOf(name);
        return index < 0 ? null : getProperty(index);
    }

    public boolean hasProperty(String name) {
        return indexOf(name) >= 0;
    }

    private int indexOf(String name) {
        for (int i = 0; i < properties.size(); i++) {
            if (name.equals(properties.get(i).getName()))
                return i;
        }
        return -1;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (PropertyInfo property : properties)
            text.append(property.getName()).append('=').append(property.getValue()).append("; ");
        return text.append('}').toString();
    }
}
