/*
 * Represents a module reference written as a name, optionally followed by !version and ^size, and
 * can also build that text from its parts. Equality and toString use only the source text.
 */
package unnamed;

public final class ModuleSpec {

	public String source;
	
	String name;
	short version = 1;    
	long size;    

	
	/**
	 * Splits on the first ! and then the first ^ after it; without a !, the text splits at ^ only.
	 * For example, core!3^2048 gives core, 3 and 2048, while core^512 keeps version 1. An
	 * unparsable part keeps its default.
	 */
	ModuleSpec (String source) {
		
		if (source == null) {
			
			throw new IllegalArgumentException("Null values not allowed");
		}
		
		int index;
		
		String name = null;
		String version = null;
		String size = null;
		
		this.source = source;
		
		if ((index = source.indexOf('!')) == -1) {
			
			if ((index = source.indexOf('^')) == -1) {
				
				name = source.trim();
			}
			else {
				
				name = source.substring(0, index).trim();
				size = source.substring(index + 1).trim();
			}
		}
		else {
			
			name = source.substring(0, index).trim();
			
			int index2 = -1;
			
			if ((index2 = source.indexOf('^', index+1)) == -1) {
				
				version = source.substring(index+1).trim();
			}
			else {
				
				version = source.substring(index+1, index2).trim();
				size = source.substring(index2+1).trim();
			}
		}
		
		if (name != null && name.length() > 0) {
			
			this.name = name;
		}
		
		if (version != null && version.length() > 0) {
			
			try {
				
				this.version = Short.parseShort(version);
			}
			catch (NumberFormatException e) {
			}
		}
		
		if (size != null && size.length() > 0) {
			
			try {
				
				this.size = Long.parseLong(size);
			}
			catch (NumberFormatException e) {
			}
		}
	}
	
	
	/**
	 * Builds the source text "name!version^size" from the parts; -1 leaves a part out.
	 */
	ModuleSpec (String name, short version, long size) {
		
		this.name = name;
		this.version = version;
		this.size = size;
		
		StringBuffer sb = new StringBuffer();
		
		if (name != null) {
			sb.append(name);
		}
		
		// The fields keep the passed values even when they are -1, but the text omits them;
		// ("core", 2, -1) gives core!2.
		if (version != -1) {
			sb.append('!').append(version);
		}
		
		if (size != -1L) {
			sb.append('^').append(size);
		}
		this.source = sb.toString();
	}
	
	
	/**
	 * Restores the parsing defaults, version 1 and size 0, and clears source.
	 */
	public void reset() {
		
		this.source = null;
		this.name = null;
		this.version = 1;
		this.size = 0L;
	}
	
	
	/**
	 * Compares source text only, so a!1 and a!01 differ even though they parse the same.
	 */
	public boolean equals(Object obj) {
		
		if (obj instanceof ModuleSpec) {
			
			return this.source.equals(((ModuleSpec) obj).source);
		}
		else
		if (obj instanceof String) {
			
			return this.source.equals(obj);
		}
		
		return false;
	}
	
	
	public String toString() {
		
		return this.source;
	}
}
