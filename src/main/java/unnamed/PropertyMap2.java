package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Almacena una lista pares clave/valor representando propiedades de un objeto
 */
public final class PropertyMap2 {
    /**
     * Keys and values are always Strings. equals, writeTo and readFrom cast them without checks.
     */
    private Hashtable properties = new Hashtable();
    boolean modified;

    public int contextId;

    PropertyMap2() {

    }

    PropertyMap2(int contextId) {
        this.contextId = contextId;
    }

    /**
     * Registra una clave junto a su valor, notifica lo sucedido para saber si se debe guardar de nuevo
     * @param key Clave
     * @param value Valor
     */
    public final void setProperty(String key, String value) {
        // The Hashtable throws on a null key or value, so a null never gets in and the casts
        // elsewhere never see one.
        this.properties.put(key, value);
        this.modified = true;
    }

    /**
     * Order does not matter, and modified is not compared. hashCode is not overridden, so equal
     * maps need not share a hash.
     */
    public final boolean equals(Object obj) {
        // Iguales si coinciden el id de contexto y todos los pares clave/valor
        if(obj instanceof PropertyMap2) {
            PropertyMap2 other = (PropertyMap2)obj;
            if(this.contextId != other.contextId) {
                return false;
            }
            if(this.properties.size() != other.properties.size()) {
                return false;
            }
            Enumeration names = this.properties.keys();
            while(names.hasMoreElements()) {
                String name = (String)names.nextElement();
                if(!((String)this.properties.get(name)).equals((String)other.properties.get(name))) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes alternating name/value UTF records with no count and no version. Closing the data
     * stream also closes the stream passed in.
     */
    final void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);

        try {
            // Recorremos el hash e imprimimos su key y value en el data stream
            Enumeration names = this.properties.keys();
            while(names.hasMoreElements()) {
                String name = (String)names.nextElement();
                String value = (String)this.properties.get(name);

                dos.writeUTF(name);
                dos.writeUTF(value);
            }
        } finally {
            dos.close();
        }

    }

    /**
     * Expects the alternating pairs written by writeTo. A trailing key with no value is dropped.
     * Reading stops on available() reaching 0, so a stream that reports 0 before its end ends the
     * read early. modified is left unchanged.
     */
    final void readFrom(InputStream in) throws IOException {
        // Verificamos que la coleccion contenga datos, en caso de si podemos cambiar sus values
        if(this.properties.size() > 0) {
            this.properties.clear();
        }

        DataInputStream dis = new DataInputStream(in);

        try {
            String key = null;

            while(dis.available() > 0) {
                if(key == null) {
                    key = dis.readUTF();
                } else {
                    String value = dis.readUTF();
                    this.properties.put(key, value);
                    key = null;
                }
            }
        } finally {
            try {
                dis.close();
            } catch (IOException ignored) {
            }
        }
    }
}
