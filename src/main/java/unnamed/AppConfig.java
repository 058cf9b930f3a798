/*
 * Holds one application's descriptor: a fixed set of named fields plus a table of any other
 * key/value pairs. load parses a properties-style text stream into these fields, validate checks
 * that the required ones are present, and save and restore write and read a binary form in one
 * fixed field order that both must keep in step. The same object is exposed to scripts through
 * ScriptValue as a read-only value whose get resolves some URLs against baseURL. matches and
 * equals compare two descriptors with or without uri, cacheContextId, menuOrder and date.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class AppConfig
implements ScriptValue {


	String id;
	private String desc;
	private String name;
	/**
	 * load never sets this; restore fills it, and getUpdateUrl falls back to it when no update URL
	 * is set.
	 */
	String uri;
	private String version;
	private String vendor;
	private String locale;
	
	/**
	 * Base against which get resolves mainBlockURL, homeURL and iconURL, and getUpdateUrl resolves
	 * updateURL.
	 */
	String baseURL;
	String mainBlockURL;
	String homeURL;
	private String iconURL;
	private String updateURL;
	private String notifyURL;
	/**
	 * True only when mad-required-update is true, yes, y or 1, in any case.
	 */
	private boolean requiredUpdate;
	
	private int cacheMinSize;
	/**
	 * load never sets this; save and restore carry it, and only a strong match compares it.
	 */
	int cacheContextId;
	/**
	 * menuOrder and date are the sort keys used by AppConfigComparator; like cacheContextId, they
	 * count only in a strong match.
	 */
	public int menuOrder = 0;
	public long date;
	
	/**
	 * Every loaded key that is not one of the known mad- keys, mapped to its unescaped value; a
	 * repeated key keeps the last value.
	 */
	private Hashtable properties = new Hashtable();
	
	
	/**
	 * Returns every field to the value a new object has, including menuOrder and date.
	 */
	void clear () {
		this.id = null;
		this.uri = null;
		this.name = null;
		this.desc = null;
		this.vendor = null;
		this.version = null;
		this.locale = null;
		
		this.baseURL = null;
		this.mainBlockURL = null;
		this.homeURL = null;
		this.iconURL = null;
		this.updateURL = null;
		this.notifyURL = null;
		this.requiredUpdate = false;
		
		this.cacheMinSize = 0;
		this.cacheContextId = 0;
		// A cleared object gets a new empty table, as a new one has, so it can be loaded again.
		if (this.properties != null) {
			this.properties.clear();
			this.properties = new Hashtable();
		}
	
		this.date = 0;
		this.menuOrder = 0;
	}
	
	
	public void load(InputStream is) throws IOException {
		
		// One buffer collects first the key and then the value; it doubles whenever it is full, so
		// lines longer than 80 characters still work.
		int buflen = 80;
		char[] buf = new char[80];
		
		// c always holds the next unprocessed character, or -1 at the end of the stream; each
		// branch sets it again before the loop tests it.
		for (int c = is.read(); c >= 0; ) {
			switch (c) {
				case '#':
				case '!':
					// A # or ! only starts a comment where a key would start; inside a value it is
					// kept. Skipping stops at the line end, which the blank case then consumes.
					do {
						c = is.read();
					} while (c >= 0 && c != '\n' && c != '\r');
					continue;
				case ' ': 
				case '\t': 
				case '\n': 
				case '\r': 
					c = is.read();
					continue;
				default:
					int off = 0;

					// The key ends at the first =, :, blank or line end, and a backslash in the
					// key is not an escape. For example, for mad-id = demo the key is mad-id.
					while (c >= 0 && c != '=' && c != ':' && c != ' ' && c != '\t' 
									&& c != '\n' && c != '\r') {

						if (off >= buflen) {
							char[] tmp = new char[buflen <<= 1];
							System.arraycopy(buf, 0, tmp, 0, buf.length);
							buf = tmp;
						}
						buf[off++] = (char) c;

						c = is.read();
					}

					// Blanks, one optional = or :, then more blanks separate key from value, so
					// a=b, a : b and a b all give key a and value b.
					while (c == ' ' || c == '\t') {
						c = is.read();
					}

					if (c == '=' || c == ':')
						c = is.read();

					while (c == ' ' || c == '\t') {
						c = is.read();
					}


					// A line that starts with = or : gives an empty key; a key with nothing after
					// it gives an empty value.
					String key = new String(buf, 0, off);
					// The key is already copied into a String, so the value reuses the buffer from
					// the start.
					off = 0;

					// The value runs to the line end, and trailing blanks stay in it. next is the
					// character to continue with after c is stored, because escapes read ahead by
					// different amounts.
					while (c >= 0 && c != '\n' && c != '\r') {

						int next;

						switch (c) {
							default: {
								next = is.read();
								break;	
							}
							case '\\': {

								c = is.read();
								switch (c) {
									// n, r and t become control characters; any other escaped
									// character takes the default case and is stored as itself, so
									// \\ gives one backslash and \= gives a literal =.
									case 'n': c = '\n'; 
										next = is.read();
										break;
									case 'r': c = '\r'; 
										next = is.read();
										break;
									case 't': c = '\t'; 
										next = is.read();
										break;
									case 'u': { 

										int c2;

										while ((c2 = is.read()) == 'u') {
										}

										next = 0;
										c = 0;
										hex:
										for (int i = 0; i < 4; i++) {

											next = is.read();

											switch (c2) {
												case '0':
												case '1':
												case '2':
												case '3':
												case '4':
												case '5':
												case '6':
												case '7':
												case '8':
												case '9': 
													c = (c << 4) + c2 - '0';
													break;

												case 'a':
												case 'b':
												case 'c':
												case 'd':
												case 'e':
												case 'f':
													c = (c << 4) + 10 + c2 - 'a';
													break;

												case 'A':
												case 'B':
												case 'C':
												case 'D':
												case 'E':
												case 'F':	
													c = (c << 4) + 10 + c2 - 'A';
													break;

												default:
													// A non-hex character ends the escape early, with
													// the digits read so far.
													break hex;
											}

											c2 = next;
										}

										break;
									}

									case '\r':

										c = is.read();

										// a CR not followed by LF or blanks is kept as a plain character
										if (c != '\n' && c != ' ' && c != '\t') {
											continue;
										}
										// falls through

									case '\n':

										// line continuation: skip the blanks at the start of the next line
										while ((c = is.read()) == ' ' || c == '\t') {
										}
										// continue re-enters the value loop with c already holding
										// the first character of the next line, so the escaped
										// line break itself is never stored.
										continue;

									default:
										next = is.read();
								}
							}
						}

						if (off >= buflen) {
							char[] tmp = new char[buflen <<= 1];
							System.arraycopy(buf, 0, tmp, 0, buf.length);
							buf = tmp;
						}
						buf[off++] = (char) c;

						c = next;
					}

					String value = new String(buf, 0, off);

					// Known keys match ignoring case and set a field directly, so a repeated key
					// overwrites the earlier value. Any other key keeps its case and goes to
					// properties.
					if ("mad-id".equalsIgnoreCase(key)) {

						this.id = value;
					}
					else
					if ("mad-name".equalsIgnoreCase(key)) {

						this.name = value;
					}
					else
					if ("mad-desc".equalsIgnoreCase(key)) {

						this.desc = value;
					}
					else
					if ("mad-vendor".equalsIgnoreCase(key)) {

						this.vendor = value;
					}
					else
					if ("mad-version".equalsIgnoreCase(key)) {

						this.version = value;
					}
					else
					if ("mad-locale".equalsIgnoreCase(key)) {

						this.locale = value;
					}
					else
					if ("mad-base-url".equalsIgnoreCase(key)) {

						this.baseURL = value;
					}
					else
					if ("mad-main-block".equalsIgnoreCase(key)) {

						this.mainBlockURL = value;
					}
					else
					if ("mad-home-url".equalsIgnoreCase(key)) {

						this.homeURL = value;
					}
					else
					if ("mad-icon".equalsIgnoreCase(key)) {

						this.iconURL = value;
					}
					else
					if ("mad-update-url".equalsIgnoreCase(key)) {

						this.updateURL = value;
					}
					else
					if ("mad-notify-url".equalsIgnoreCase(key)) {

						this.notifyURL = value;
					}
					else
					if ("mad-required-update".equalsIgnoreCase(key)) {

						// Any other value, including an empty one, sets false.
						this.requiredUpdate = "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) 
								|| "y".equalsIgnoreCase(value) || "1".equalsIgnoreCase(value);
					}
					else
					if ("mad-cache-min-size".equalsIgnoreCase(key)) {

						try {
							// A non-numeric size is ignored and the previous value is kept.
							this.cacheMinSize = Integer.parseInt(value);
						}
						catch (NumberFormatException nfe) {
						}
					}
					else {

						this.properties.put(key, value);
					}
			}
		}
	}
	
	
	/**
	 * Checks in a fixed order and throws code 3 for the first missing or empty item only. The main
	 * block URL and the home URL form an either-or pair, so one of them is enough.
	 */
	void validate() throws CodedException2 {

		if (this.id == null || this.id.length() == 0) {
			
			throw new CodedException2 ((short) 3, "Id. property is not specified");
		}
		
		if (this.name == null || this.name.length() == 0) {
			
			throw new CodedException2 ((short) 3, "Name property is not specified");
		}
		
		if (this.vendor == null || this.vendor.length() == 0) {
			
			throw new CodedException2 ((short) 3, "Vendor property is not specified");
		}
		
		if (this.version == null || this.version.length() == 0) {
			
			throw new CodedException2 ((short) 3, "Version property is not specified");
		}

		if ((this.mainBlockURL == null || this.mainBlockURL.length() == 0) &&
			(this.homeURL == null || this.homeURL.length() == 0)) {
			
			throw new CodedException2 ((short) 3, "Property Main Block URL or Home URL is required");
		}
	}
	
	
	/**
	 * Writes the fields in exactly the order restore reads them, then each extra property as a key
	 * and value UTF pair, with no count before them; the end of the stream marks the end of the
	 * list. Null optional strings are written as empty strings. The given stream is closed through
	 * dos in every case.
	 */
	public void save(OutputStream os) throws IOException {

		DataOutputStream dos = new DataOutputStream(os);

		try {
			
			dos.writeUTF(this.id);
			dos.writeUTF(this.uri);
			dos.writeUTF(this.name);
			dos.writeUTF(this.desc == null ? "" : this.desc);
			dos.writeUTF(this.vendor == null ? "" : this.vendor);
			dos.writeUTF(this.version == null ? "" : this.version);
			dos.writeUTF(this.locale == null ? "" : this.locale);
			dos.writeUTF(this.baseURL == null ? "" : this.baseURL);
			dos.writeUTF(this.mainBlockURL == null ? "" : this.mainBlockURL);
			dos.writeUTF(this.homeURL == null ? "" : this.homeURL);
			dos.writeUTF(this.iconURL == null ? "" : this.iconURL);
			dos.writeUTF(this.updateURL == null ? "" : this.updateURL);
			dos.writeUTF(this.notifyURL == null ? "" : this.notifyURL);
			dos.writeBoolean(this.requiredUpdate);
			dos.writeInt(this.cacheMinSize);
			dos.writeInt(this.cacheContextId);
			dos.writeInt(this.menuOrder);
			dos.writeLong(this.date);

			// Pairs come out in Hashtable enumeration order, which is unspecified; restore does
			// not depend on that order.
			for (Enumeration en = this.properties.keys(); en.hasMoreElements(); ) {

				String key = (String) en.nextElement();
				String value = (String) this.properties.get(key);

				dos.writeUTF(key);
				dos.writeUTF(value);
			}
		}
		finally {

			dos.close();
		}
	}
	
	
	/**
	 * Reads the layout that save writes and turns any empty string into null. Extra pairs are
	 * added to the current table without clearing it first.
	 */
	public void restore(InputStream is) throws IOException {

		DataInputStream dis = new DataInputStream(is);

		try {

			String str;

			this.id = (str = dis.readUTF()).length() == 0 ? null : str;
			this.uri = (str = dis.readUTF()).length() == 0 ? null : str;
			this.name = (str = dis.readUTF()).length() == 0 ? null : str;
			this.desc = (str = dis.readUTF()).length() == 0 ? null : str;
			this.vendor = (str = dis.readUTF()).length() == 0 ? null : str;
			this.version = (str = dis.readUTF()).length() == 0 ? null : str;
			this.locale = (str = dis.readUTF()).length() == 0 ? null : str;
			this.baseURL = (str = dis.readUTF()).length() == 0 ? null : str;
			this.mainBlockURL = (str = dis.readUTF()).length() == 0 ? null : str;
			this.homeURL = (str = dis.readUTF()).length() == 0 ? null : str;
			this.iconURL = (str = dis.readUTF()).length() == 0 ? null : str;
			this.updateURL = (str = dis.readUTF()).length() == 0 ? null : str;
			this.notifyURL = (str = dis.readUTF()).length() == 0 ? null : str;
			this.requiredUpdate = dis.readBoolean();
			this.cacheMinSize = dis.readInt ();
			this.cacheContextId = dis.readInt();
			this.menuOrder = dis.readInt();
			this.date = dis.readLong();

			String key = null;
			String value;

			// Strings alternate key and value until available() reports nothing left; key holds a
			// read key until its value arrives.
			while (dis.available() > 0) {

				if (key == null) {

					key = dis.readUTF();
				}
				else {

					value = dis.readUTF();
					this.properties.put(key, value);

					key = null;
				}
			}
		}
		finally {

			try {

				// A failure while closing is swallowed, so an exception from the reads is the one
				// that reaches the caller.
				dis.close();
			}
			catch (IOException e) {
			}
		}
		
	}
	
	
	/**
	 * Copies the descriptor fields and date but leaves uri, cacheContextId and menuOrder as they
	 * are, so afterwards matches(other, false) holds. The properties table is shared, not copied,
	 * so a later put through either object is seen by both.
	 */
	public void copyFrom (AppConfig appConfig) {

		this.id = appConfig.id;
		this.name = appConfig.name;
		this.desc = appConfig.desc;		
		this.vendor = appConfig.vendor;
		this.version = appConfig.version;
		this.locale = appConfig.locale;			

		this.baseURL = appConfig.baseURL;
		this.mainBlockURL = appConfig.mainBlockURL;
		this.homeURL = appConfig.homeURL;
		this.iconURL = appConfig.iconURL;		
		this.updateURL = appConfig.updateURL;
		this.notifyURL = appConfig.notifyURL;
		this.requiredUpdate = appConfig.requiredUpdate;		

		this.cacheMinSize = appConfig.cacheMinSize;

		this.properties = appConfig.properties;		

		this.date = appConfig.date;
	}

	
	/**
	 * Uses the strong match, so uri, cacheContextId, menuOrder and date must also agree.
	 */
	public boolean equals (Object obj) {

		return matches(obj, true);
	}
	
	
	/**
	 * Strings are compared null-safely: two nulls are equal, while a null and a non-null are not.
	 * With strong set to false, only the descriptor contents and the properties table count.
	 */
	boolean matches (Object obj, boolean strong) {

		if (!(obj instanceof AppConfig)) {

			return false;
		}

		AppConfig config = (AppConfig) obj;		

        if (this.id == null && config.id != null || this.id != null && !this.id.equals(config.id)) {

            return false;
        }

        if (this.name == null && config.name != null || this.name != null && !this.name.equals(config.name)) {

            return false;
        }

        if (this.desc == null && config.desc != null || this.desc != null && !this.desc.equals(config.desc)) {

            return false;
        }

        if (this.vendor == null && config.vendor != null || this.vendor != null && !this.vendor.equals(config.vendor)) {

            return false;
        }

        if (this.version == null && config.version != null || this.version != null && !this.version.equals(config.version)) {

            return false;
        }

        if (this.locale == null && config.locale != null || this.locale != null && !this.locale.equals(config.locale)) {

            return false;
        }

        if (this.baseURL == null && config.baseURL != null || this.baseURL != null && !this.baseURL.equals(config.baseURL)) {

            return false;
        }

        if (this.mainBlockURL == null && config.mainBlockURL != null ||
            this.mainBlockURL != null && !this.mainBlockURL.equals(config.mainBlockURL)) {

            return false;
        }

        if (this.homeURL == null && config.homeURL != null ||  this.homeURL != null && !this.homeURL.equals(config.homeURL)) {

            return false;
        }

        if (this.iconURL == null && config.iconURL != null ||  this.iconURL != null && !this.iconURL.equals(config.iconURL)) {

            return false;
        }

        if (this.updateURL == null && config.updateURL != null || this.updateURL !=null && !this.updateURL.equals(config.updateURL)) {

            return false;
        }

        if (this.notifyURL == null && config.notifyURL != null || this.notifyURL != null && !this.notifyURL.equals(config.notifyURL)) {

            return false;
        }

        if (this.requiredUpdate != config.requiredUpdate) {

            return false;
        }

        if (this.cacheMinSize != config.cacheMinSize) {

            return false;
        }

		if (this.properties == null) {
			
			if (config.properties != null) {
				
				return false;
			}
		}
		else 
		if (config.properties == null) {
			
			return false;
		}
		else {
			
			// check the size
			if (this.properties.size() != config.properties.size()) {
				
				return false;
			}
			
			// With equal sizes, if every key of this table maps to an equal value in the other,
			// both tables hold the same pairs. A key missing from the other table gives null and
			// fails equals.
			for (Enumeration en = this.properties.keys(); en.hasMoreElements(); ) {
				
				String key = (String) en.nextElement();
				
				String v1 = (String) this.properties.get(key);
				String v2 = (String) config.properties.get(key);
				
				if (!v1.equals(v2)) {
					
					return false;
				}
			}
		}
		
		if (strong) {

			if (this.uri == null && config.uri != null || this.uri != null && !this.uri.equals(config.uri)) {

				return false;
			}

			if (this.cacheContextId != config.cacheContextId) {

			   return false;
			}

			if (this.menuOrder != config.menuOrder) {

				return false;
			}

			if (this.date != config.date) {

				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Builds {k1:v1,k2:v2} in unspecified Hashtable enumeration order; an empty table gives {}.
	 */
	private static String formatProperties (Hashtable props) {
		
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		
		int i = 0;
		for (Enumeration en = props.keys(); en.hasMoreElements(); i++) {
			
			String name = (String) en.nextElement();
			
			if (i > 0) {
				sb.append(",");
			}
			
			sb.append(name).append(":").
				append(props.get(name));
		}
		
		sb.append("}");
		
		return sb.toString();
	}
	
	
	/**
	 * Debug text listing every field and then the extra properties; null fields print as null.
	 */
	public String toString() {
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("AppConfig").append("{");
		sb.append("id:").append(this.id).append(",");				
		sb.append("uri:").append(this.uri).append(",");				
		sb.append("name:").append(this.name).append(",");
		sb.append("desc:").append(this.desc).append(",");
		sb.append("vendor:").append(this.vendor).append(",");
		sb.append("version:").append(this.version).append(",");
		sb.append("locale:").append(this.locale).append(",");				
		sb.append("baseURL:").append(this.baseURL).append(",");
		sb.append("mainBlockURL").append(this.mainBlockURL).append(",");
		sb.append("homeURL:").append(this.homeURL).append(",");
		sb.append("iconURL:").append(this.iconURL).append(",");
		sb.append("updateURL:").append(this.updateURL).append(",");
		sb.append("notifyURL:").append(this.notifyURL).append(",");
		sb.append("requiredUpdate:").append(this.requiredUpdate).append(",");
		sb.append("cacheMinSize:").append(this.cacheMinSize).append(",");				
		sb.append("cacheContextId:").append(this.cacheContextId).append(",");
		sb.append("menuOrder:").append(this.menuOrder).append(",");
		sb.append("date:").append(this.date).append(",");
		sb.append("properties:").append(formatProperties(this.properties));
		sb.append("}");
		
		return sb.toString();
	}
	
	
	// ScriptValue
	
	private final static String[] knownNames = {
		
		"id",
		"uri",
		"name",
		"desc",
		"vendor",
		"version",
		"locale",
		"baseURL",
		"mainBlockURL",
		"homeURL",
		"iconURL",
		"updateURL",
		"notifyURL",
		"requiredUpdate",
		"cacheMinSize",
		"cacheContextId",
		"menuOrder",
		"date"
	};
	
	
	/**
	 * Fixed names are checked first, so an extra property with the same name as a field cannot be
	 * read here. mainBlockURL, homeURL and iconURL (also reachable as icon) come back resolved
	 * against baseURL, while the other URLs are returned raw. An unknown name gives null.
	 */
	public ScriptValue get(String name) {
		
		if ("id".equals(name)) {
					
			return new StringValue(this.id);
		}
		
		if ("uri".equals(name)) {
			
			return new StringValue(this.uri);
		}
		
		if ("name".equals(name)) {
		
			return new StringValue(this.name);
		}
		
		if ("desc".equals(name)) {
			
			return new StringValue(this.desc);
		}
		
		if ("vendor".equals(name)) {
			
			return new StringValue(this.vendor);
		}
		
		if ("version".equals(name)) {
			
			return new StringValue(this.version);
		}
		
		if ("locale".equals(name)) {
			
			return new StringValue(this.locale);
		}
		
		if ("baseURL".equals(name)) {
			
			return new StringValue(this.baseURL);
		}
		
		if ("mainBlockURL".equals(name)) {
			
			return new StringValue(UrlResolver.resolve(this.mainBlockURL, this.baseURL));
		}
		
		if ("homeURL".equals(name)) {
			
			return new StringValue(UrlResolver.resolve(this.homeURL, this.baseURL));
		}
		
		if ("iconURL".equals(name) || "icon".equals(name)) {
			
			return new StringValue(UrlResolver.resolve(this.iconURL, this.baseURL));
		}
		
		if ("updateURL".equals(name)) {
			
			return new StringValue(this.updateURL);
		}
		
		if ("notifyURL".equals(name)) {
			
			return new StringValue(this.notifyURL);
		}
		
		if ("requiredUpdate".equals(name)) {
			
			if (this.requiredUpdate) {
				
				return ScriptValue.trueValue;
			}
			else {
				
				return ScriptValue.falseValue;
			}
		}
		
		if ("cacheMinSize".equals(name)) {
			
			return new NumberValue(this.cacheMinSize);
		}
		
		if ("cacheContextId".equals(name)) {
			
			return new NumberValue(this.cacheContextId);
		}
		
		if ("menuOrder".equals(name)) {
			
			return new NumberValue(this.menuOrder);
		}
		
		// date is wrapped as a DateObject rather than a number.
		if ("date".equals(name)) {
			
			return new DateObject(this.date);
		}
		
		String property = (String) this.properties.get(name);		
		if (property != null) {
			
			return new StringValue(property);
		}
		
		return null;
	}
	
	
	/**
	 * Scripts cannot change a descriptor: every write fails with code 12.
	 */
	public void put(String name, ScriptValue value) throws ScriptException {
	
		throw new ScriptException ((short) 12, name + ScriptException.messageFor(12));
	}
	
	
	/**
	 * No methods can be called from scripts; every call fails with code 14.
	 */
	public ScriptValue invoke(String name, ScriptValue[] args, Scope scope)
		throws ScriptException {
	
		throw new ScriptException ((short) 14, name + ": " + ScriptException.messageFor(14));
	}
	
	
	/**
	 * Lists the 18 fixed names followed by the extra property keys; the icon alias is not
	 * included.
	 */
	public Enumeration propertyNames() {
		
		return new PropertyEnumeration(
					AppConfig.knownNames, 
					this.properties.keys());
	}
	
	/**
	 * Deleting does nothing, so fields and properties keep their values.
	 */
	public void deleteProperty(String name) {
	}
	
	
	/**
	 * As a script value it converts to 0, true and NaN, whatever its fields hold.
	 */
	public int toInt() {
		
		return 0;
	}
	
	
	public boolean toBoolean() {
		
		return true;
	}
	
	
	public double toNumber() {
		
		return Double.NaN;
	}
	
	/**
	 * Shows only the id, for example [AppConfig {id: demo}].
	 */
	public String toStringValue() {
		
		return "[" + "AppConfig" + " " + 
				"{" + "id: " + this.id + "}" + "]";
	}
	
	
	public String getId() {
		
		return this.id;
	}
	
	public String getUri() {
	
		return this.uri;
	}
	
	public String getBaseUrl() {
	
		return this.baseURL;
	}
	
	public String getHomeUrl() {
	
		return this.homeURL;
	}
	
	/**
	 * Falls back to uri when no update URL was given. Otherwise it resolves updateURL against
	 * baseURL when one is set, which get does not do for this field.
	 */
	public String getUpdateUrl() {
		
	    if (this.updateURL == null) {	    	
	    	
	    	return this.uri;
	    }
	    
	    if (this.baseURL == null) {
	    	
		    return this.updateURL;
	    }
	    else {
	    	
	    	return UrlResolver.resolve(this.updateURL, this.baseURL);
	    }
	}
	
	
	public boolean isRequiredUpdate() {
		
		return this.requiredUpdate;
	}

	public long getDate() {
	
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
	
}
