/*
 * Exposes a VideoPlayer to scripts. get and put map property names onto player getters and
 * setters, invoke maps method names onto player actions, and state names read as numeric codes.
 * The player calls handle on events, and handle runs the matching on-handler that put stored,
 * holding Document.lock. Failures in get, put and invoke pass through throwScriptError and come
 * out as ScriptException, which is thrown without being declared. After dispose the player
 * reference is null, so later calls that use it also come out as ScriptException.
 */
package unnamed;

import java.util.Enumeration;

public final
class VideoElement2 implements ScriptValue, Callback, 
	StateListener
{
	/**
	 * Set by the constructor, which registers this object as the player's listener, and cleared by
	 * dispose.
	 */
	private VideoPlayer element;
	private ScriptException error;
	/**
	 * Created on the first handler assignment; it holds only the four on-handler functions.
	 */
	private PropertyMap properties;
	
	private static String[] noNames = new String[0];
	
	VideoElement2 (VideoPlayer element)
	{
		this.element = element;
		element.addListener (this);
	}
	
	public final
	VideoPlayer getPlayer () 
	{ 
		return element; 
	}
	
	// returns -32768 when the name is not a state name
	private static
	int stateCode (String id)
	{
		if ("UNINITIALIZED".equals (id)) return -1;
		if ("INITIALIZING".equals (id)) return 3;
		if ("INITIALIZED".equals (id)) return 5;
		if ("PAUSED".equals (id)) return 2;
		if ("PLAYING".equals (id)) return 1;
		if ("ENDED".equals (id)) return 0;
		if ("CLOSED".equals (id)) return 6;
		if ("ERROR".equals (id)) return -10;
		return -32768;
	}
	
	/**
	 * Player event ids 1, -1, 2 and 3 map to readystatechange, error, volumechange and sizechange;
	 * other ids are ignored.
	 */
	public final void handle (VideoPlayer player, int id)
	{
		if (id == 1)
		{
			dispatchEvent ("readystatechange");
		}
		else if (id == -1)
		{
			dispatchEvent ("error");
		}
		else if (id == 2)
		{
			dispatchEvent ("volumechange");
		}
		else if (id == 3)
		{
			dispatchEvent ("sizechange");
		}
	}
	
	private
	void dispatchEvent (String id)
	{
		ScriptFunction handler = null;
		// The handler is looked up and run while holding Document.lock; a ScriptException thrown
		// by the handler is not passed on.
		synchronized (Document.lock)
		{
			if (properties != null)
			{
				ScriptValue prop =
				properties.get ("on" + id);
				if (prop != null && prop instanceof ScriptFunction)
				{
					handler = (ScriptFunction) prop;
				}
			}
		
			if (handler != null)
			try
			{
				// The handler receives this object as its only argument.
				handler.invoke (new ScriptValue[]{this}, this);
			}
			catch (ScriptException ignore)
			{
			}
		}
	}
	
	public final
	void onStateChanged (short code)
	{
		// State code 2 releases the player but keeps the reference.
		if (code == 2 &&
		element != null)
		{
			element.release ();
		}
	}
	
	public final
	ScriptValue get (String name)
	{
		try
		{
			if ("visible".equals (name)) return 
				new BooleanValue2 (element.isVisible ());
			else if ("sourceWidth".equals (name)) return
				new NumberValue (element.getVideoWidth ());
			else if ("sourceHeight".equals (name)) return
				new NumberValue (element.getVideoHeight ());
			else if ("fullScreen".equals (name)) return
				new BooleanValue2 (element.isFullScreen ());
			else if ("duration".equals (name))
			{
				long value = element.getDuration ();
				// -1 means unknown and is passed through. Other values are microseconds shown as
				// seconds, e.g. 5500000 becomes 5.
				if (value == -1) value = -1;
				else value /= 1000000;
				return new NumberValue (value);
			}
			else if ("currentTime".equals (name))
			{
				// Same conversion as duration: microseconds become whole seconds, and -1 passes
				// through.
				long value = element.getMediaTime ();
				if (value == -1) value = -1;
				else value /= 1000000;
				return new NumberValue (value);
			}
			else if ("progress".equals (name))
			{
				long value = element.getProgress ();
				if (value == -1) value = -1;
				return new NumberValue (value);
			}
			else if ("muted".equals (name)) return
				new BooleanValue2 (element.isMuted ());
			else if ("volume".equals (name)) return
				new NumberValue (element.getVolume ());
			else if ("readyState".equals (name)) return
				new NumberValue (element.getState ());
			else if ("error".equals (name)) return
				null;
			else if (stateCode (name) != -32768)
			{
				// State names read as their codes, so PAUSED gives 2.
				return new NumberValue (stateCode (name));
			}
			else
			{
				// Handlers can only be written: reading one throws, and any other unknown name
				// yields undefined.
				if ("onreadystatechange".equals (name) ||
				"onerror".equals (name) || "onvolumechange".equals (name) ||
				"onsizechange".equals (name))
				{
					throw new ScriptException ((short) 9,
					name + " is not accesible");
				}
			}
		}
		catch (Throwable e)
		{
			throwScriptError (e);
		}
		return ScriptValue.undefinedValue;
	}
	
	public final
	void put (String name, ScriptValue value) throws ScriptException
	{
		try
		{
			if ("visible".equals (name))
			{
				element.setVisible (value.toBoolean ());
			}
			else if ("fullScreen".equals (name))
			{
				element.setFullScreen (value.toBoolean ());
			}
			else if ("currentTime".equals (name))
			{
				// The value is truncated to whole seconds before scaling, e.g. 2.7 becomes 2000000 us.
				element.setMediaTime ((int) value.toNumber () * 1000000L);
			}
			else if ("progress".equals (name))
			{
				// The percentage is truncated to an int, so 42.9 seeks to 42.
				element.seekPercent ((int) value.toNumber ());
			}
			else if ("muted".equals (name))
			{
				element.setMuted (value.toBoolean ());
			}
			else if ("volume".equals (name))
			{
				element.setVolume (value.toInt ());
			}
			else
			{
				// Only function values for the four known events are stored; other names starting
				// with "on" fall through to the errors below.
				if (value instanceof ScriptFunction && name.startsWith ("on"))
				{
					String event = name.substring (2, name.length ());
					if (event.equals ("readystatechange") ||
					event.equals ("volumechange") || 
					event.equals ("sizechange") ||
					event.equals ("error"))
					{
						if (properties == null)
						{
							properties = new PropertyMap ();
						}
						properties.put (name, value);
						return;
					}
				}
				// Names that can only be read raise code 10; any other name raises code 9.
				if ("sourceWidth".equals (name) ||
				"sourceHeight".equals (name) || "duration".equals (name) ||
				"readyState".equals (name) || "error".equals (name) 
				|| stateCode (name) != -32768)
				{
					throw new ScriptException ((short) 10,
					"Property " + name + " is read-only"); 
				}
				else
				{
					throw new ScriptException ((short) 9,
					"Cannot assign " + name + " propery to " + this);
				}
			}
		} catch (Throwable e)
		{
			throwScriptError (e);
		}
	}
	
	public final
	ScriptValue invoke (String method, ScriptValue[] args, Scope scope)
	{
		try
		{
			if ("play".equals (method))
			{
				element.play ();
				return ScriptValue.nullValue;
			}
			else if ("pause".equals (method))
			{
				element.pause ();
				return ScriptValue.nullValue;
			}
			else if ("stop".equals (method))
			{
				element.close ();
				return ScriptValue.nullValue;
			}
			else if ("dispose".equals (method))
			{
				// A second dispose finds element null and only clears the fields.
				if (element != null)
				{
					element.removeListener (this);
					element.release ();
					element = null;
				}
				error = null;
				if (properties != null)
				{
					properties.map.clear ();
					properties = null;
				}
				return ScriptValue.nullValue;
			}
			else if ("initialize".equals (method))
			{
				// initialize falls through to the final return of nullValue.
				element.initialize (false);
			}
			else if ("onreadystatechange".equals (method))
			{
				throw new ScriptException ((short) 9,
				method + " is not accesible");
			}
			else if ("getStateName".equals (method))
			{
				// Inverse of stateCode, so 5 gives INITIALIZED. An unknown code raises code 21,
				// and a missing argument raises code 3.
				if (args.length > 0)
				{
					String name = null;
					switch (args[0].toInt ())
					{
						case 1: name = "PLAYING"; break;
						case 5: name = "INITIALIZED"; break;
						case -1: name = "UNINITIALIZED"; break;
						case 3: name = "INITIALIZING"; break;
						case 2: name = "PAUSED"; break;
						case -10: name = "ERROR"; break;
						case 6: name = "CLOSED"; break;
						case 0: name = "ENDED"; break;
					}
					if (name != null)
					{
						return new StringValue (name);
					}
					else
					{
						throw new ScriptException ((short) 21,
						method + ": " + args[0] + " is not a valid state code");
					}
				}
				else
				{
					throw new ScriptException ((short) 3,
					method + ": " + ScriptException.messageFor (3));
				}
			}
			else
			{
				throw new ScriptException ((short) 14,
				method + ": " + ScriptException.messageFor (14));
			}
		}
		catch (Throwable e)
		{
			throwScriptError (e);
		}
		return ScriptValue.nullValue;
	}
	
	public final
	boolean toBoolean ()
	{
		// The player's state has no effect: this value always converts to false and 0.
		return false;
	}
	
	public final
	double toNumber ()
	{
		return 0;
	}
	
	public final
	int toInt ()
	{
		return 0;
	}
	
	public final
	String toStringValue ()
	{
		return toString ();
	}
	
	public final 
	Enumeration propertyNames ()
	{
		// No property names are enumerable.
		return new PropertyEnumeration (noNames);
	}
	
	public final
	void deleteProperty  (String name)
	{
	}
	
	private static 
	void throwScriptError (Throwable e) 
	{
		// CodedException codes 1 to 5 map to script error types 0, 16, 11, 21 and 15, so code 3
		// gives 11. Unlisted codes and other throwables get type 0.
		int errorType = 0;
		String message = null;
		if (e instanceof CodedException)
		{
			message = ((CodedException) e).getMessage ();
			int code = ((CodedException) e).errorCode;
			switch (code)
			{
				case 1:
					errorType = 0;
					break;
				case 2:
					errorType = 16;
					break;
				case 3:
					errorType = 11;
					break;
				case 4:
					errorType = 21;
					break;
				case 5:
					errorType = 15;
					break;
			}
		}
		// A throwable with no message is reported as "Unknown problem:" followed by the throwable.
		if (message == null) message = "Unknown problem:" + e;
		// rethrow throws the exception itself; its return type only lets this throw statement
		// compile.
		throw rethrow (new ScriptException (message, 
		(short) errorType, e));
	}
	
	// throws the checked ScriptException without declaring it
	private static <T extends Throwable>
	RuntimeException rethrow (Throwable e) throws T
	{
		// T is inferred as an unchecked type at the call site, so the checked exception needs no
		// throws clause.
		throw (T) e;
	}
}
