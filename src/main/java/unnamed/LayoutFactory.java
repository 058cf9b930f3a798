/*
 * Base for layouts that a ClipElement owns, created by name through a static registry. The
 * registry maps "grid" and "list" to classes loaded during class initialization. create
 * instantiates the registered class reflectively, passes any text after the first colon to
 * setParameter, and then sets owner, which clearOwner removes. applyTo copies offsetX and offsetY
 * into an element's right and bottom margins.
 */
package unnamed;

import java.util.Hashtable;

/**
 * This is the super class for all Layout
 * implementations.
 */
public abstract class LayoutFactory
{
    private static final Hashtable registry = new Hashtable();
    int offsetX = 0;
    int offsetY = 0;
    ClipElement owner;
    
    private static Class gridClass;
    private static Class listClass;

    static {
        registry.put("grid", gridClass == null
                ? (gridClass = loadClass("unnamed.GridLayout")) : gridClass);
        registry.put("list", listClass == null
                ? (listClass = loadClass("unnamed.ListLayout")) : listClass);
    }
    

    public static LayoutFactory create(String name, ClipElement owner)
    {
        LayoutFactory r;
        
        r =  instantiate(name);
        r.owner = owner;
        
        return r;
    }
    

    private static LayoutFactory instantiate(String name)
    {
        int pos;
        
        String firstPart;
        String parameter = null;

        // For "grid:3" the registry key is "grid" and the parameter is "3", and without a colon
        // the parameter stays null.
        if((pos = name.indexOf(':')) == -1) {
            firstPart = name;
        } else {
            firstPart = name.substring(0, pos);
            parameter = name.substring(pos + 1);
        }

        Class layoutType;
        LayoutFactory r = null;
        
        if((layoutType = (Class) registry.get(firstPart)) != null) {
            try {
                r = (LayoutFactory) layoutType.newInstance();

                // An exception from newInstance leaves r null, while one from setParameter returns
                // the instance as created.
                r.setParameter(parameter);
            } catch(Exception ex) {
            }
        }
        return r;
    }


    public void setParameter(String param)
    {
    }


    public abstract void layout();
    public final void applyTo(UiElement el)
    {
        el.marginRight = offsetX;
        el.marginBottom = offsetY;
    }
    
    
    abstract void apply(UiElement el);


    public final void clearOwner()
    {
        owner = null;
    }
    
    private static Class loadClass(String name)
    {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException ex) {
            // A missing layout class becomes an Error, which fails class initialization.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
