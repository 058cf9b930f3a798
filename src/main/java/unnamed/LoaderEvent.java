/*
 * An event that exposes its loader to script through get. url gives the loader's URL, targetId the
 * id of the Frame held in its target attribute, and data its result. Any other name falls back to
 * BaseEvent.get, as does url or targetId when its value is null.
 */
package unnamed;

// This is just a custom Event class, subclass of BaseEvent
public final class LoaderEvent extends BaseEvent
{
	// loader whose url, target and result are exposed
	private ContentLoader context;

	public LoaderEvent(String type, ContentLoader loader)
	{
		super(type);
		context = loader;
	}

	public final ScriptValue get(String s)
	{
		if("url".equals(s) && context != null)
		{
			String s1;
			if((s1 = context.getUrl()) != null)
				return new StringValue(s1);
		} else
		if("targetId".equals(s) && context != null)
		{
			if(context.getAttribute("target") != null)
				context.getAttribute("target");
			Frame pageframe;
			if((pageframe = (Frame)context.getAttribute("target")) != null)
				return new StringValue(pageframe.id);
		} else
		if("data".equals(s) && context != null)
		{
			Object obj = null;
			if((obj = context.getResult()) != null && (obj instanceof ScriptValue))
			{
				return (ScriptValue)obj;
			} else
			{
				// A result that is absent or is not a ScriptValue gives the null value instead of
				// falling through to super.
				return ScriptValue.nullValue;
			}
		}
		return super.get(s);
	}
	
}
