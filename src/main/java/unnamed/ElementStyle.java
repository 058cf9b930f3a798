/*
 * Stores the style properties of one UI element and lets scripts read and write them by name. Most
 * int-valued properties sit in a compact array, and the bits of setMask record which property
 * slots hold a value. Border, focus and alignment bytes and the font family are kept in plain
 * fields. Setters store the value and then call owner.addDirtyFlags with a mask for what changed.
 * get and put map property names onto these getters and setters and convert through StyleParser.
 * The static helpers decode packed numbers whose low nibble is a type code and whose higher bits
 * are the value.
 */
package unnamed;

import java.util.Enumeration;

/**
 * Holds style information of an artifact.
 * An artifact to use this class for is of course a UIElement.
 * @see StyleParser
 */
public final class ElementStyle implements ScriptValue
	{
	/// List of properties that this class responds to
	public static final String[] propertyNames=
		{
		"width",
		"height",
		"color",
		"backgroundColor",
		"border",
		"borderColor",
		"borderWidth",
		"borderStyle",
		"top",
		"right",
		"bottom",
		"left",
		"verticalAlign",
		"horizontalAlign",
		"padding",
		"focus",
		"focusColor",
		"focusWidth",
		"focusStyle",
		"font",
		"fontFamily",
		"fontSize",
		"fontStyle",
		"fontWeight",
		"letterSpacing",
		"wordSpacing",
		"lineHeight",
		"textAlign",
		"textIndent",
		"lineWrap",
		"imodeVisibility",
		"imodeColor",
		"imodeBackgroundColor",
		"imodePosition",
		"inputmodeIndicatorVisibility",
		"inputmodeIndicatorColor",
		"inputmodeIndicatorBackgroundColor",
		"inputmodeIndicatorPositioning",
		"inputmodeIndicator",
		};

	//Number types: the low nibble holds the type, the remaining bits the value; type 2 is a percentage
	public static boolean isPercent(int p) { if((p&0x0F)==2) return true; else return false; }
	/**
	 * Example: prop=(50<<4)|2=802 gives type 2 and value 50, so with total=200 the result is
	 * 200*50/100=100. Any other type returns the shifted value as it is.
	 */
	public static int resolveValue(int prop, int total)
		{
		// The type is the low nibble, read before the shift below discards it.
		int type=(prop&0x0F);
		// The arithmetic shift keeps the sign, so negative packed values stay negative.
		prop=(prop>>4);
		if(type==2)
			{
			// A total of Integer.MIN_VALUE is the unset marker from getStoredValue, and it yields
			// 0 rather than a percentage of it.
			if(total != Integer.MIN_VALUE) return total*prop/100;
			else return 0;
			}
		return prop;
		}

	//alignment codes: 1/4 start, 2/5 centre, 3/6 end
	public static int alignOffset(int align, int elemSize, int containerSize)
		{
		// Example with elemSize 40 and containerSize 100: codes 1 and 4 give 0, codes 2 and 5 give
		// 30, and codes 3 and 6 give 60. The result goes negative when the element is larger than
		// its container.
		switch (align)
			{
			case 1:
			case 4:
				return 0;
			case 2:
			case 5:
				// Integer division truncates, so an odd gap puts the extra pixel after the
				// element: (100-41)/2 is 29.
				return (containerSize-elemSize)/2;
			case 3:
			case 6:
				return (containerSize-elemSize);
			}
		// Unknown codes fall back to the start offset, the same as codes 1 and 4.
		return 0;
		}
	/**
	 * Turns a packed position into a pixel offset. For example, pos=(3<<4)|1=49 is alignment code
	 * 3, which resolves to containerSize-elemSize.
	 */
	public static int resolveLength(int pos, int elemSize, int containerSize)
		{
    int type=pos&0x0F;
    int value=pos>>4;

    //type 1: alignment code, type 2: percentage of the container
    switch (type)
      {
			// For type 1 the shifted value is an alignment code, not a length.
			case 1:     return alignOffset(value,elemSize,containerSize);
      // Example: value 25 in a 200 pixel container gives 50. An unset container size gives 0.
      case 2:   if(containerSize != Integer.MIN_VALUE) return containerSize*value/100;
                          else return 0;
      }

    // Type 0 and every other type not listed return the shifted value unchanged as a plain length.
    return value;
		}

	//vars
	private UiElement owner=null;
	/**
	 * Bit n is set exactly when property slot n has a stored value. Its bit count always equals
	 * values.length.
	 */
	private int setMask=0;//mask stores which values are set, 1=set 0=uninitialized
	/**
	 * values[k] belongs to the slot whose bit is the k-th set bit counting from bit 0. It is null
	 * until the first store.
	 */
	private int values[];//using a variable-length array of integer, hence the setMask!
	/**
	 * The byte fields below live outside the mask and read 0 until they are set.
	 */
	private byte borderWidth=0;
	private byte borderStyle=0;
	private byte verticalAlign=0;
	private byte horizontalAlign=0;
	private byte focusWidth=0;
	private byte focusStyle=0;
	/**
	 * Null means no font family has been set.
	 */
	private char[] fontFamilyChars=null;

	/// Creates a style for the given owner
	public ElementStyle(UiElement owner)
		{
		// Setters that raise dirty flags dereference owner, so they need it to be non-null.
		this.owner=owner;
		}

	//helper functions for value holder
	private void storeValue(int position, int theValue)
		{
		//no values stored yet
		if(values==null)
			{
			// The array was empty, so the new slot has no set bits below it and its value goes at
			// index 0.
			setMask|=(1<<position);
			//create list with one element
			values=new int[1];
			values[0]=theValue;
			return;
			}
		
		// A slot that already holds a value is overwritten in place. The array length and the mask
		// stay the same.
		if(hasValue(position))
			{
			//set the value
			int where=countBits(position,setMask);
			values[where]=theValue;
			return;
			}

		//create list with appended element
		int where, values_temp[]=new int[values.length+1];
		// If position is greater than setMask as a number, then setMask < position < 1<<position.
		// Every set bit therefore lies below the new one, and the value is appended at the end.
		if(position>setMask)
			{
			where=values.length;
			System.arraycopy(values,0,values_temp,0,values.length);
			}
		else
			{
			// A rank of 0 means no set bit is lower, so every existing value moves right by one.
			if((where=countBits(position, setMask))==0)//before any other element
				System.arraycopy(values,0,values_temp,1,values.length);
			else
				{
				// Example: the mask holds slots 0 and 5 as [a,b], and slot 2 is stored. where is
				// 1, so a is copied and b moves to index 2, which leaves index 1 free.
				System.arraycopy(values,0,values_temp,0,where);
				System.arraycopy(values,where,values_temp,where+1,values.length-where);
				}
			}
		//set the value
		values_temp[where]=theValue;
		//flip our set mask
		setMask |= (1<<position);
		//change pointers
		values=values_temp;
		}
	//return number of bits set below the given position
	private static int countBits(int what, int from)
		{
		// Counts the set bits among the lowest `what` bits of `from`. For example, countBits(3,
		// 0b1011) checks bits 0, 1 and 2 and returns 2.
		int rt=0;
		while(what-- > 0)
			{
			rt += (from&1);
			// The unsigned shift moves zeros in from the top, so a negative mask still counts
			// correctly bit by bit.
			from >>>= 1;
			}
		return rt;
		}
	//return true if property present
	private boolean hasValue(int position)
		{
		// Only the bit for this slot is tested. The slot numbers used here all lie between 0 and
		// 29.
		if((setMask& (1<<position))>0) return true;
		return false;
		}
	//since all int properties share the same logic, we factor it out
	private int getStoredValue(short position)
		{
		// The array index is the slot's rank among the set bits, which is the same ordering
		// storeValue keeps.
		if(hasValue(position)) return values[countBits(position,setMask)];
		// Callers check for Integer.MIN_VALUE to tell that a property is unset.
		return Integer.MIN_VALUE;//default
		}

	//getter/setter
	/// Size of div; Elements: Container width*Value/100)
	public final int getWidth() { return getStoredValue((short)0); }
	/**
	 * Width and height raise dirty flag 2. Colours raise 1, vertical offsets 4, horizontal offsets
	 * 8, and most font and text settings 6, which is 2 and 4 together.
	 */
	public final void setWidth(int w) { storeValue(0,w); owner.addDirtyFlags(2); }
	/// Size of div; Elements: Container height*Value/100)
	public final int getHeight() { return getStoredValue((short)1); }
	public final void setHeight(int h) { storeValue(1,h);  owner.addDirtyFlags(2); }
	/// When an u has a color property (ui elements, labels, menus, etc)
	public final int getColor() { return getStoredValue((short)2); }
	public final void setColor(int value) { storeValue(2,value);  owner.addDirtyFlags(1); }
	/// The background color.
	public final int getBackgroundColor() { return getStoredValue((short)3); }
	public final void setBackgroundColor(int value) { storeValue(3,value);  owner.addDirtyFlags(1); }
	/// The border color.
	public final int getBorderColor() { return getStoredValue((short)5); }
	public final void setBorderColor(int value) { storeValue(5,value);  owner.addDirtyFlags(1); }
	/// The border width.
	public final byte getBorderWidth() { return borderWidth; }
	/**
	 * Byte-field setters only assign the field and raise no dirty flag on the owner.
	 */
	public final void setBorderWidth(byte borderWidth) { this.borderWidth=borderWidth; }
	/// The border style.
	public final byte getBorderStyle() { return borderStyle; }
	public final void setBorderStyle(byte borderStyle) { this.borderStyle=borderStyle; }
	/// The things we want to render start with this offset
	public final int getTop() { return getStoredValue((short)6); }
	public final void setTop(int top) { storeValue(6,top);  owner.addDirtyFlags(4); }//vertical position
	/// The things we want to render start with this offset
	public final int getRight() { return getStoredValue((short)7); }
	public final void setRight(int right) { storeValue(7,right);  owner.addDirtyFlags(8); }//horizontal position
	/// The things we want to render ends with this offset
	public final int getBottom() { return getStoredValue((short)8); }
	public final void setBottom(int bottom) { storeValue(8,bottom);  owner.addDirtyFlags(4); }//vertical position
	/// The things we want to render ends with this offset
	public final int getLeft() { return getStoredValue((short)9); }
	public final void setLeft(int left) { storeValue(9,left);  owner.addDirtyFlags(8); }//horizontal position
	/// Same as HTML
	public final byte getVerticalAlign() { return verticalAlign; }
	public final void setVerticalAlign(byte verticalAlign) { this.verticalAlign=verticalAlign; }
	/// Same as HTML
	public final byte getHorizontalAlign() { return horizontalAlign; }
	public final void setHorizontalAlign(byte horizontalAlign) { this.horizontalAlign=horizontalAlign; }

	/**
	 * The order is top, right, bottom, left. Unset sides come back as 0 through the getters below.
	 */
	private int[] getPaddings()
		{return new int[]{getPaddingTop(),getPaddingRight(),getPaddingBottom(),getPaddingLeft()};}
	/**
	 * Here Integer.MIN_VALUE is replaced with 0, so paddings never report as unset.
	 */
	public final int getPaddingTop()
		{ int rt=getStoredValue((short)10); if(rt==Integer.MIN_VALUE) return 0; return rt;}
	public final int getPaddingRight()
		{ int rt=getStoredValue((short)11); if(rt==Integer.MIN_VALUE) return 0; return rt;}
	public final int getPaddingBottom()
		{ int rt=getStoredValue((short)12); if(rt==Integer.MIN_VALUE) return 0; return rt;}
	public final int getPaddingLeft()
		{ int rt=getStoredValue((short)13); if(rt==Integer.MIN_VALUE) return 0; return rt;}
	public final void setPadding(String s)
		{ //bulk setting
		// param starts out holding the current paddings before StyleParser.parseBoxValues receives
		// it.
		int[] param=getPaddings();
		StyleParser.parseBoxValues(s,param);
		// Whatever param holds after parsing is stored in slots 10 to 13, so all four slots are
		// set even if they were unset before.
		storeValue(10, param[0]);
		storeValue(11, param[1]);
		storeValue(12, param[2]);
		storeValue(13, param[3]);
		// 56 is the sum of flags 8, 16 and 32.
		owner.addDirtyFlags(56);
		}
	/// Border color rendered when focused
	public final int getFocusColor() { return getStoredValue((short)15); }
	public final void setFocusColor(int value) { storeValue(15,value);  owner.addDirtyFlags(1); }
	/// Style stuff
	public final byte getFocusWidth() { return focusWidth; }
	public final void setFocusWidth(byte focusWidth) { this.focusWidth=focusWidth; }
	public final byte getFocusStyle() { return focusStyle; }
	public final void setFocusStyle(byte focusStyle) { this.focusStyle=focusStyle; }
	/// Text font family (could have been String instead of char[])
	public final String getFontFamily()
		{
		if(fontFamilyChars == null) return null;
		// A new String is built from the stored chars on each call.
		return new String(fontFamilyChars);
		}
	/**
	 * toCharArray dereferences the argument, so a null font family throws a NullPointerException
	 * instead of clearing the field.
	 */
	public final void setFontFamily(String fontFamily) 
		{ this.fontFamilyChars=fontFamily.toCharArray(); owner.addDirtyFlags(6);}
	/// Text font size
	public final int getFontSize() { return getStoredValue((short)17); }
	public final void setFontSize(int fontSize) { storeValue(17,fontSize);  owner.addDirtyFlags(6); }
	/// Text font style
	public final int getFontStyle() { return getStoredValue((short)18); }
	public final void setFontStyle(int fontStyle) { storeValue(18,fontStyle);  owner.addDirtyFlags(6); }
	/// Text font weight
	public final int getFontWeight() { return getStoredValue((short)19); }
	public final void setFontWeight(int fontWeight) { storeValue(19,fontWeight);  owner.addDirtyFlags(6); }
	/// Space between characters
	public final int getLetterSpacing() { return getStoredValue((short)20); }
	public final void setLetterSpacing(int letterSpacing) { storeValue(20,letterSpacing);  owner.addDirtyFlags(6); }
	/// Space between words (space)
	public final int getWordSpacing() { return getStoredValue((short)21); }
	public final void setWordSpacing(int wordSpacing) { storeValue(21,wordSpacing);  owner.addDirtyFlags(6); }
	/// Line spacing (feed):**height**
	public final int getLineHeight() { return getStoredValue((short)22); }
	/**
	 * Unlike the other text setters, lineHeight raises only flag 4.
	 */
	public final void setLineHeight(int lineHeight) { storeValue(22,lineHeight);  owner.addDirtyFlags(4); }
	/// Text align inside div ("alignment")
	public final int getTextAlign() { return getStoredValue((short)23); }
	public final void setTextAlign(int textAlign) { storeValue(23,textAlign);  owner.addDirtyFlags(6); }
	
	/// Indent of first line (feed)
	public final int getTextIndent() { return getStoredValue((short)24); }
	public final void setTextIndent(int textIndent) { storeValue(24,textIndent);  owner.addDirtyFlags(6); }
	/// Wrapping lines that dont fit ("hardwrap")
	public final boolean isLineWrap() { int rt= getStoredValue((short)28); if (rt == 0) return false; else return true; }
	public final void setLineWrap(boolean lineWrap) { storeValue(28, lineWrap ? 1 : 0);   owner.addDirtyFlags(6); }
	/// Is inputmode indicator visible when focusing artifact?
	public final boolean isInputmodeIndicatorVisible() { int rt=getStoredValue((short)29); if(rt == Integer.MIN_VALUE || rt == 0) return false; else return true; }
	/// Sets inputmode indicator visible when focusing artifact?
	public final void setInputmodeIndicatorVisible(boolean imodeVisible) { storeValue(29,imodeVisible?1:0);  }
	/// Inputmode indicator colour
	public final int getInputmodeIndicatorColor() { return getStoredValue((short)25); }
	/**
	 * The inputmode indicator setters store the value without raising any dirty flag.
	 */
	public final void setInputmodeIndicatorColor(int value) { storeValue(25,value); }
	/// Inputmode indicator background colour
	public final int getInputmodeIndicatorBackgroundColor() { return getStoredValue((short)26); }
	public final void setInputmodeIndicatorBackgroundColor(int value) { storeValue(26,value); }
	/// Inputmode indicator pos
	public final int getInputmodeIndicatorPositioning() { return getStoredValue((short)27); }
	public final void setInputmodeIndicatorPositioning(int value) { storeValue(27,value); }

		
	//script value interface: convenience features for scripted manipulation
	public final boolean toBoolean() {return true; }
	/**
	 * As a script value the style behaves as true, prints as "[Style]", has NaN as its number and
	 * 0 as its int.
	 */
	public final String toStringValue() {return "[Style]"; }
	public final double toNumber() {return Double.NaN; }
	public final int toInt() {return 0; }
	/**
	 * Dimensions and colours come back as strings formatted by StyleParser. Widths, styles and
	 * font metrics come back as numbers. Names not recognised return null.
	 */
	public final ScriptValue get(String name)
		{
		if("width".equals(name)) return new StringValue(StyleParser.formatDimension(getWidth()));
		if("height".equals(name)) return new StringValue(StyleParser.formatDimension(getHeight()));
		if("color".equals(name)) return new StringValue(StyleParser.formatColor(getColor()));
		// background, bgcolor and bgColor are aliases for backgroundColor.
		if("backgroundColor".equals(name)
			|| "background".equals(name)
			|| "bgcolor".equals(name)
			|| "bgColor".equals(name)) return new StringValue(StyleParser.formatColor(getBackgroundColor()));
		// This joins the raw numbers with spaces, so the colour here is the int value and not the
		// formatted form that borderColor gives.
		if("border".equals(name)) return new StringValue(borderWidth+" "+borderStyle+" "+getBorderColor());
		if("borderColor".equals(name)) return new StringValue(StyleParser.formatColor(getBorderColor()));
		if("borderWidth".equals(name)) return new NumberValue(borderWidth);
		if("borderStyle".equals(name)) return new NumberValue(borderStyle);
		if("top".equals(name)) return new StringValue(StyleParser.formatDimension(getTop()));
		if("right".equals(name)) return new StringValue(StyleParser.formatDimension(getRight()));
		if("bottom".equals(name)) return new StringValue(StyleParser.formatDimension(getBottom()));
		if("left".equals(name)) return new StringValue(StyleParser.formatDimension(getLeft()));
		if("verticalAlign".equals(name)) return new NumberValue(verticalAlign);
		if("horizontalAlign".equals(name)) return new NumberValue(horizontalAlign);
		if("padding".equals(name)) 
			{
			// One shared default NumberValue fills all four entries before the loop below replaces
			// them.
			NumberValue defVal=new NumberValue(0.0);
			ScriptValue paddingElem[]=new ScriptValue[] {defVal,defVal,defVal,defVal};
			int padd[];
			if((padd=getPaddings())!=null)
				{
				// Each side becomes its own NumberValue in top, right, bottom, left order.
				for(int i=0; i< padd.length; i++) paddingElem[i]=new NumberValue(padd[i]);
				}
			return new ArrayValue(paddingElem);
			}
		if("focus".equals(name)) return new StringValue(focusWidth+" "+focusStyle+" "+getFocusColor());
		if("focusColor".equals(name)) return new StringValue(StyleParser.formatColor(getFocusColor()));
		if("focusWidth".equals(name)) return new NumberValue(focusWidth);
		if("focusStyle".equals(name)) return new NumberValue(focusStyle);
		
		// An unset family is concatenated as "null", and unset numeric parts show as
		// Integer.MIN_VALUE.
		if("font".equals(name)) return new StringValue(getFontFamily()+" "+getFontSize()+" "+getFontStyle()+" "+getFontWeight());
		if("fontFamily".equals(name)) return new StringValue(getFontFamily()); 
		if("fontSize".equals(name)) return new NumberValue(getFontSize());
		if("fontStyle".equals(name)) return new NumberValue(getFontStyle());
		if("fontWeight".equals(name)) return new NumberValue(getFontWeight());
		if("letterSpacing".equals(name)) return new NumberValue(getLetterSpacing());
		if("wordSpacing".equals(name)) return new NumberValue(getWordSpacing());
		if("lineHeight".equals(name)) return new NumberValue(getLineHeight());
		if("textAlign".equals(name)) return new NumberValue(getTextAlign());
		if("textIndent".equals(name)) return new NumberValue(getTextIndent());
		if("lineWrap".equals(name)) return isLineWrap()?ScriptValue.trueValue:ScriptValue.falseValue;
		
		if("inputmodeIndicatorVisibility".equals(name)) return isInputmodeIndicatorVisible()?ScriptValue.trueValue:ScriptValue.falseValue;
		if("inputmodeIndicatorColor".equals(name)) return new StringValue(StyleParser.formatColor(getInputmodeIndicatorColor()));
		if("inputmodeIndicatorBackgroundColor".equals(name)) return new StringValue(StyleParser.formatColor(getInputmodeIndicatorBackgroundColor()));
		// The stored position code is turned back into its name by StyleParser.windowPositionName.
		if("inputmodeIndicatorPositioning".equals(name)) return new StringValue(StyleParser.windowPositionName(getInputmodeIndicatorPositioning()));
		// The raw visibility, colours and position are joined with spaces and not formatted.
		if("inputmodeIndicator".equals(name)) return new StringValue(isInputmodeIndicatorVisible()+" "+getInputmodeIndicatorColor()+" "+getInputmodeIndicatorBackgroundColor()+" "+getInputmodeIndicatorPositioning());
		// Unknown property names give null rather than an exception.
		return null;
		}
	/**
	 * Deleting a property has no effect.
	 */
	public final void deleteProperty(String name)
		{}
	/**
	 * Each branch converts the value's string form with StyleParser and then returns. A name that
	 * matches no branch is ignored without effect.
	 */
	public final void put(String name, ScriptValue value)
		{
		if("width".equals(name)) { setWidth(StyleParser.parseDimension(value.toStringValue())); return; }
		if("height".equals(name)) { setHeight(StyleParser.parseDimension(value.toStringValue())); return; }
		if("color".equals(name)) { setColor(StyleParser.parseColor(value.toStringValue())); return; }
		if("backgroundColor".equals(name)
			|| "background".equals(name)
			|| "bgcolor".equals(name)
			|| "bgColor".equals(name)) { setBackgroundColor(StyleParser.parseColor(value.toStringValue())); return;}
		// StyleParser.applyBorder receives this style, and flags 6 are raised here after it
		// returns.
		if("border".equals(name)) { StyleParser.applyBorder(value.toStringValue(),this); owner.addDirtyFlags(6); return; }
		if("borderColor".equals(name)) { setBorderColor(StyleParser.parseColor(value.toStringValue())); return; }
		// Writing the byte field directly skips the dirty flags that the int-property setters
		// raise.
		if("borderWidth".equals(name)) { borderWidth=StyleParser.parseBorderWidth(value.toStringValue()); return; }
		if("borderStyle".equals(name)) { borderStyle=StyleParser.parseBorderStyle(value.toStringValue()); return; }
		if("top".equals(name)) { setTop(StyleParser.parseDimension(value.toStringValue())); return; }
		if("right".equals(name)) { setRight(StyleParser.parseDimension(value.toStringValue())); return; }
		if("bottom".equals(name)) { setBottom(StyleParser.parseDimension(value.toStringValue())); return; }
		if("left".equals(name)) { setLeft(StyleParser.parseDimension(value.toStringValue())); return; }
		if("verticalAlign".equals(name)) { verticalAlign=StyleParser.parseAnchor(value.toStringValue()); return; }
		if("horizontalAlign".equals(name)) { horizontalAlign=StyleParser.parseAnchor(value.toStringValue()); return; }
		// The whole string goes to setPadding, which parses it for all four sides.
		if("padding".equals(name)) { setPadding(value.toStringValue()); return; }
		// Compound focus updates raise flag 1, as the focus colour setter does.
		if("focus".equals(name)) { StyleParser.applyFocus(value.toStringValue(),this); owner.addDirtyFlags(1); return;}
		if("focusColor".equals(name)) { setFocusColor(StyleParser.parseColor(value.toStringValue())); return;}
		if("focusWidth".equals(name)) { focusWidth=StyleParser.parseBorderWidth(value.toStringValue()); return; }
		if("focusStyle".equals(name)) { focusStyle=StyleParser.parseBorderStyle(value.toStringValue()); return; }
		
		// Compound font updates raise flags 6 after StyleParser.applyFont has applied the parts.
		if("font".equals(name)) { StyleParser.applyFont(value.toStringValue(),this); owner.addDirtyFlags(6); return;}
		if("fontFamily".equals(name)) { setFontFamily(value.toStringValue()); return;  }
		if("fontSize".equals(name)) { setFontSize(StyleParser.parseFontSize(value.toStringValue())); return;  }
		if("fontStyle".equals(name)) { setFontStyle(StyleParser.parseFontStyle(value.toStringValue())); return;  }
		if("fontWeight".equals(name)) { setFontWeight(StyleParser.parseFontWeight(value.toStringValue())); return;  }
		// Letter spacing, word spacing, line height and text indent are all parsed with
		// parseFontSize.
		if("letterSpacing".equals(name)) { setLetterSpacing(StyleParser.parseFontSize(value.toStringValue())); return;  }
		if("wordSpacing".equals(name)) { setWordSpacing(StyleParser.parseFontSize(value.toStringValue())); return;  }
		if("lineHeight".equals(name)) { setLineHeight(StyleParser.parseFontSize(value.toStringValue())); return;  }
		if("textAlign".equals(name)) { setTextAlign(StyleParser.parseTextAlign(value.toStringValue())); return;  }
		if("textIndent".equals(name)) { setTextIndent(StyleParser.parseFontSize(value.toStringValue())); return;  }
		if("lineWrap".equals(name)) { setLineWrap(StyleParser.parseBoolean(value.toStringValue())); return;  }
		
		if("inputmodeIndicatorVisibility".equals(name)) { setInputmodeIndicatorVisible(StyleParser.parseBoolean(value.toStringValue())); return;  }
		if("inputmodeIndicatorColor".equals(name)) { setInputmodeIndicatorColor(StyleParser.parseColor(value.toStringValue())); return;  }
		if("inputmodeIndicatorBackgroundColor".equals(name)) { setInputmodeIndicatorBackgroundColor(StyleParser.parseColor(value.toStringValue())); return;  }
		if("inputmodeIndicatorPositioning".equals(name)) { setInputmodeIndicatorPositioning(StyleParser.parseWindowPosition(value.toStringValue())); return;  }
		// The combined indicator string is handed to StyleParser.applyIndicator together with this
		// style.
		if("inputmodeIndicator".equals(name)) { StyleParser.applyIndicator(value.toStringValue(), this); return;  }
		}
	public final ScriptValue invoke(String name, ScriptValue args[], Scope scope)
		throws ScriptException
		{
		// Styles expose no methods, so every call throws ScriptException code 14, with the method
		// name in front of the message.
		throw new ScriptException((short)14,name+": "+ScriptException.messageFor(14));
		}
	public final Enumeration propertyNames()
		{
		// The enumeration covers the propertyNames array, which does not contain the aliases
		// background, bgcolor and bgColor that get and put accept.
		return new PropertyEnumeration(propertyNames);
		}

	/// Resets the stored values and the font family
	public final void reset()
		{
		// Only values, setMask and fontFamilyChars are cleared; the byte fields keep their settings.
		values=null;
		// setMask has to be cleared together with values. storeValue treats a null array as empty
		// and would otherwise keep stale bits that no longer match the array length.
		setMask=0;
		// After reset, every stored int getter returns Integer.MIN_VALUE and getFontFamily returns
		// null. No dirty flag is raised.
		fontFamilyChars=null;
		}

	} //end of ElementStyle
