/*
 * Presents an element's style to scripts as a property object. Reads go to the element's existing
 * style, writes go through getStyle(true), and the scalar conversions return fixed values.
 */
package unnamed;

import java.util.Enumeration;

public final class ElementStyle2 implements ScriptValue {

	private UiElement element;

	public ElementStyle2 ( final UiElement _element ) {
		super( );
		element = _element;
  	}	/*constructor*/

	public final boolean toBoolean ( )	{ return false; }

	public final ScriptValue get ( String name ) {
		// An element without a style answers every read with an empty string value, so reading
		// never calls getStyle.
		if ( element.style == null )
			return new StringValue( "" );
		else
			return element.style.get( name );
		}	/*get*/

	public final void put ( String name, ScriptValue value ) {
		element.getStyle( true ).put( name, value );
		}	/*put*/

	public final int toInt ( ) { return 0; }

	public final Enumeration propertyNames ( ) {
		// Names come from ElementStyle's static list, not from the properties this element has
		// set.
		return new PropertyEnumeration( ElementStyle.propertyNames );
  	}	/*propertyNames*/

	public final void deleteProperty ( String name ) { }

	public final double toNumber ( )	{ return 0.0; }
	
	public final String toStringValue ( )	{ return "[Style]"; }

	public final ScriptValue invoke ( String name, ScriptValue params[], Scope scope ) throws ScriptException {
 		throw new ScriptException(
 			(short) 14,
 			name + ": " + ScriptException.messageFor( 14 ) );
 		}	/*invoke*/

}	/*ElementStyle2*/
