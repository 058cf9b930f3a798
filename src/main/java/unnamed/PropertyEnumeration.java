package unnamed;

import java.util.Enumeration;

// Property enumeration class
public final class PropertyEnumeration implements Enumeration {
    // property names returned first
    private String[] items;
    // position in the array
    private int index = 0;
    // enumeration continued after the array
    private Enumeration overflow;

    public PropertyEnumeration(String[] propNames) {
        items = propNames;
    }

    public PropertyEnumeration(String[] propNames, Enumeration propNameEnumeration) {
        items = propNames;
        overflow = propNameEnumeration;
    }

    public final boolean hasMoreElements() {
        // items must be non-null. Its names come first, then those of overflow.
        return (index < items.length) || ((overflow != null) && overflow.hasMoreElements());
    }

    public final Object nextElement() {
        // With items used up and overflow null, this throws NullPointerException, so callers check
        // hasMoreElements first.
        return (index < items.length) ? (Object) items[index++] : overflow.nextElement();
    }
}
