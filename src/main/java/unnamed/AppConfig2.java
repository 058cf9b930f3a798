package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * Clase encargada de leer el archivo de configuración "/config.properties" de la aplicación.
 */
public final class AppConfig2 extends PropertyTable {

    /**
     * Singleton.
     */
    private static AppConfig2 instance;

    /**
     * Referencia al midlet principal, cuyas propiedades de aplicación tienen prioridad
     * sobre las del fichero de configuración en el método {@link #getString(String)}.
     */
    public MIDlet midlet;

    /**
     * @return instancia única de esta clase.
     */
    public static synchronized AppConfig2 getInstance() {
        // Synchronisation keeps concurrent first calls from creating two instances.
        return instance == null ? instance = new AppConfig2() : instance;
    }

    /**
     * Constructor method.
     */
    private AppConfig2() {
        // Loads configuration properties from resource file.
        final InputStream is = ResourceLoader.getInstance().openResource(
                getClass(), "/config.properties");

        // A missing resource is not an error; the table then stays empty and only midlet
        // properties can supply values.
        if (is != null) {
            try {
                // Si tenemos el fichero de configuración este se carga.
                load(is);
            } catch (IOException ex) {
                // A failed read is turned into an unchecked error, so getInstance fails instead of
                // returning a partly loaded configuration.
                throw new IllegalStateException("Error loading configuration file: " +
                        "/config.properties: " + ex);
            }
        }
    }

    /**
     * Lee un atributo boolean.
     * Opciones: ["true"=>True; Otro valor==False;]
     *
     * @param name nombre de la propiedad.
     * @return valor.
     * @throws IllegalArgumentException si la propiedad no existe.
     */
    public final boolean getBoolean(String name) {
        // The check ignores case and surrounding spaces; any other value, such as "yes", reads as
        // false, and a missing property throws.
        return "true".equals(readProperty(name, true).trim().toLowerCase());
    }

    /**
     * Lee una propiedad entero (obligatoriamente la propiedad tiene que existir).
     *
     * @param name nombre de la propiedad.
     * @return valor.
     * @throws IllegalArgumentException si la propiedad no existe o no tiene formato de entero.
     */
    public final int getIntValue(String name) {
        final String valueStr = readProperty(name, true);
        try {
            // No trimming is done, so surrounding spaces make the value invalid and throw
            // IllegalArgumentException.
            return Integer.parseInt(valueStr);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid \"" + name +
                    "\" property format: " + ex);
        }
    }

 // lee una propiedad entero (llama a readProperty sin exigencia de la propiedad).
    public final int getInt(String name, int defaultValue) {
        // Only a missing property falls back to the default; a present but malformed value still
        // throws.
        final String valueStr = readProperty(name, false);
        if (valueStr == null) {
            // If the property doesn't exist uses the default value.
            return defaultValue;
        }
        try {
            return Integer.parseInt(valueStr);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid \"" + name +
                    "\" property format: " + ex);
        }
    }
    // lee una propiedad entero largo (obligando a que la propiedad exista!).
    public final long getLongValue(String name) {
        final String valueStr = readProperty(name, true);
        try {
            return Long.parseLong(valueStr);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid \"" + name +
                    "\" property format: " + ex);
        }
    }
// lee una propiedad entero largo.
    public final long getLong(String name, long defaultValue) {
        final String valueStr = readProperty(name, false);
        if (valueStr == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(valueStr);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid \"" + name +
                    "\" property format: " + ex);
        }
    }

    // lee una propiedad entero corto
    public final short getShortValue(String name) {
        final String valueStr = readProperty(name, true);
        try {
            return Short.parseShort(valueStr);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid \"" + name +
                    "\" property format: " + ex);
        }
    }
    // lee una propiedad doble.
    public final double getDouble(String name, double defaultValue) {
        final String valueStr = readProperty(name, false);
        if (valueStr == null) return defaultValue;
        try {
            return Double.parseDouble(valueStr);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid \"" + name +
                    "\" property format: " + ex);
        }
    }
    // lee una propiedad y comprueba si existe.
    private String readProperty(String name, boolean needed) {
        // Typed getters read only the file table and ignore midlet properties, unlike getString.
        final String value = (String) super.get(name);
        // Si no existe. Pero es obligatorio.
        if (value == null && needed) {
            throw new IllegalArgumentException("Property \"" + name +
                    "\" doesn't exist.");
        }
        // Si no existe. Y no es obligatorio.
        return value;
    }
    /**
     * Obtiene el valor del atributo indicado, primero mirando en las propiedades
     * de la aplicación del midlet, y seguidamente en el fichero de configuración.
     *
     * @param name nombre del atributo.
     * @return el valor del atributo.
     */
    public final String getString(String name) {
        String result;
        // A midlet property takes priority over the file entry with the same name; midlet is null
        // until set from outside.
        if (midlet != null && (result = midlet.getAppProperty(name)) != null) {
            return result;
        } else {
            return super.getProperty(name);
        }
    }
}
