package com.soldario.aiCharts.Base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * Chart custom property descriptor.
 * 
 */
public final class ChartCustomAttribute<TValue> {
    /**
     * Sequence shared by every attribute instance; each construction takes the next value, so
     * Index is unique per process and doubles as the hash code.
     */
    private static int g_index = 0;
    /**
     * Global registry of all attributes registered through register(); entries are never removed.
     */
    private final static ArrayList<ChartCustomAttribute<?>> g_properties = new ArrayList<ChartCustomAttribute<?>>();

    /** Custom attribute name. */
    public final String Name;
	/** Attribute owner class. */
    public final Class<?> Owner;
	/** Default value for property. */
	public final TValue DefaultValue;
	/** Attribute value type. */
	public final Class<TValue> Type;

	/** Property position */
	protected final int Index;

	/**
	 * Creates custom chart property
	 *
     * @param name property name
     * @param owner Owner of attribute
     * @param type Type of attribute
	 * @param defaultValue property default value
	 */
	protected ChartCustomAttribute(final String name, final Class<?> owner, final Class<TValue> type, final TValue defaultValue) {
        this.Name = name;
        this.Owner = owner;
		this.DefaultValue = defaultValue;
        this.Type = type;
        this.Index = g_index++;
	}

    /**
     * Register custom attribute. Attribute can be used in XML as custom attribute.
     *
     * @param name  Attribute name.
     * @param owner Attribute owner class.
     * @param type Type of attribute
     * @param defaultValue Default value for attribute.
     * @param <TValue> Attribute value type.
     * @return Registered attribute.
     */
    public static <TValue> ChartCustomAttribute<TValue> register(final String name, final Class<?> owner, final Class<TValue> type, final TValue defaultValue) {
        // Names containing a space are rejected before the duplicate check, so they never enter
        // the registry.
        validateName(name);

        // The same name may be registered for different owners; only the exact name and owner pair
        // must be unique, compared case-sensitively here.
        for (final ChartCustomAttribute<?> p : g_properties) {
            if (p.Name.equals(name) && p.Owner == owner) {
                throw new InvalidParameterException("Attribute already presents");
            }
        }

        final ChartCustomAttribute<TValue> attr = new ChartCustomAttribute<TValue>(name, owner, type,defaultValue);

        g_properties.add(attr);

        return attr;
    }

    /**
     * Finds attribute in list of global attributes.
     *
     * @param name name of the property
     * @return found property or null if property not found
     */
    protected static ChartCustomAttribute<?> findAttribute(final String name) {
        // Matches case-insensitively and returns the first registered attribute with that name,
        // whatever its owner; with several owners sharing a name, registration order decides.
        for (final ChartCustomAttribute<?> property : g_properties) {
            if (property.Name.equalsIgnoreCase(name)) {
                return property;
            }
        }

        return null;
    }

    /**
     * Finds attribute in list of global attributes.
     *
     * @param owner Store attribute owner. All attributes unique by owner and name.
     * @param name name of the property
     * @return found property or null if property not found
     */
    protected static ChartCustomAttribute<?> findAttribute(final Class<?> owner, final String name) {
        // Owner is compared by identity, so an attribute registered for a superclass is not found
        // when a subclass is passed.
        for (final ChartCustomAttribute<?> property : g_properties) {
            if (property.Owner == owner && property.Name.equalsIgnoreCase(name)) {
                return property;
            }
        }

        return null;
    }

    private static void validateName(final String name) {
        // Only the plain space character is rejected; tabs and other whitespace pass.
        for (final char c : name.toCharArray()) {
            if (c == ' ') {
                throw new InvalidParameterException("name");
            }
        }
    }

    /**
     * Parse a String value to property value type.
     *
     * @param value text to parse
     * @return parsed value or null if value is invalid
     */
    protected TValue parse(final String value) {
        if (this.Type == String.class) {
            return this.Type.cast(value);
        }

        TValue result = null;

        try {
            // Relies on the value type having a public static valueOf(String), as the boxed
            // primitives do; without it parse returns null.
            final Method m = this.Type.getMethod("valueOf", String.class);

            try {
                // A static method is invoked with a null receiver; a NumberFormatException thrown
                // inside valueOf arrives wrapped in InvocationTargetException and also yields
                // null.
                result = (TValue) m.invoke(null, value);
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            } catch (final InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (final SecurityException e) {
            e.printStackTrace();
        } catch (final NoSuchMethodException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Equality stays identity based, which is consistent with this hash since each instance has
     * its own Index.
     */
    @Override
    public int hashCode() {
        return this.Index;
    }
}
