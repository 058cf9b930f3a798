/*
 * Implements a single-line text input for keypad devices: key codes become characters by multi-tap
 * cycling, the caret blinks through a frame counter, and an input-mode label is painted while
 * editing. Typed characters go first into the pending string text2. They are copied into the
 * committed value when a different key arrives, when the blink counter reaches zero, or on blur.
 * The shown text is built from them by applyPattern, which fills an optional '?' template and
 * applies the echo mask. handleKey, insertAt and deleteRange change text2 or value, then
 * updateCaret maps caretPos into the shown text and scrolls leftOffset. Scripts reach the element
 * through get, put and invoke, and a native InputBox can replace in-place editing.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class TextInputElement extends TextElement implements Animated
{

	/**
	 * Input mode ids parallel to modeNames; indexOfMode and modeName translate between the two
	 * arrays, and id 4 is the digits-only mode in charsForKey.
	 */
	private final static int[] modeIds = new int[]{
		0, 1, 2, 3, 4
		};
	private final static String[] modeNames = new String[]{
			"???", "", "", "", "123"
			};	
	
	/**
	 * Fast mode ids parallel to fastModeNames; setFastMode turns a name into the fastClear and
	 * fastMove flags, and get("fastMode") maps the flags back to a name.
	 */
	private static int[] fastModeIds = new int[]{ 0, 1, 2, 3 };
	private static String[] fastModeNames = new String[]{ "none", "clear", "move", "all" };	
	
	/**
	 * Maps an Integer key code to the char array that key cycles through; it is filled once by the
	 * static block and shared by every instance.
	 */
	private static Hashtable keyMappings = new Hashtable();
	/**
	 * Key code that steps to the next entry of inputModes; it defaults to the code of '*' and can
	 * be replaced by the text-input.inputModeChange setting.
	 */
	private static int inputModeChangeKey =  '*';
	
	/**
	 * Frames the caret stays visible after a key press or a blink restart; advanceFrame counts
	 * blinkTimer from this value down to its negative, so with 15 the caret shows for 15 frames
	 * and hides for 16.
	 */
	private static int blinkAnimLength = 15;
	private static final String[] propertyNames2;
	
	static {
		// Stays true unless the key code range was read, in which case the configured mappings are
		// used instead of the built-in empty ones.
		boolean usingDefaults = true;
		try
		{
			// Settings come from AppConfig2 keys starting with text-input; any key that is absent
			// leaves its default in place.
			AppConfig2 config = AppConfig2.getInstance();
			String keyCodeBounds = "text-input.keyCodeBounds";
			if (config.containsKey(keyCodeBounds))
			{
				String keyCodeRange = config.getString(keyCodeBounds);
				// Both ends of the "low,high" range are inclusive, so "48,57" makes codes 48
				// through 57 candidates, each mapped only if its own mapping key exists.
				String[] lowHigh = StringUtil.split(keyCodeRange, ',');
				int low = Integer.parseInt(lowHigh[0].trim());
				int high = Integer.parseInt(lowHigh[1].trim());
				for (int i = low; i <= high; i++)
				{
					String mapping = "text-input.mapping." + i;
					if (config.containsKey(mapping))
					{
						String mappingString = config.getString(mapping);
						String[] valueStrings = StringUtil.split(mappingString, ',');
						char[] values = new char[valueStrings.length];
						for (int c = 0; c < valueStrings.length; c++)
						{
							String v = valueStrings[c].trim();
							// Words stand for the space and the comma, since the comma already
							// separates entries; any other entry contributes only its first
							// character.
							if ("space".equals(v))
								values[c] = ' ';
							else if ("comma".equals(v))
								values[c] = ',';
							else
								values[c] = v.charAt(0);								
						}
						keyMappings.put(new Integer(i), values);
					}
				}
				// Only the bounds are parsed as numbers in this part, so a malformed bound skips
				// this line and the default keys below are still installed; an exception in the
				// later settings leaves the parsed mappings in use.
				usingDefaults = false;
			}
			
			String inputModeChange = "text-input.inputModeChange";
			if (config.containsKey(inputModeChange))
			{
				String value = config.getString(inputModeChange).trim();
				// Parsed as a decimal key code, not as a character; a bad number here ends the
				// block early, so blinkAnimLength keeps its default.
				inputModeChangeKey = Integer.parseInt(value);
			}
			
			String blinkSuffix = "text-input.blinkAnimLength";
			if (config.containsKey(blinkSuffix))
			{
				String value = config.getString(blinkSuffix).trim();
				blinkAnimLength = Integer.parseInt(value);
			}				
		}
		catch (NumberFormatException e)
		{
			// malformed numbers leave the defaults in place
		}
		
		// Each default key maps to an empty array, so pressing it while editing is consumed by
		// handleKey but inserts nothing.
		if (usingDefaults)
		{
			// default keys, with no characters mapped to them
			keyMappings.put(new Integer('0'), new char[]{});
			keyMappings.put(new Integer('1'), new char[]{});
			keyMappings.put(new Integer('2'), new char[]{});
			keyMappings.put(new Integer('3'), new char[]{});
			keyMappings.put(new Integer('4'), new char[]{});
			keyMappings.put(new Integer('5'), new char[]{});
			keyMappings.put(new Integer('6'), new char[]{});
			keyMappings.put(new Integer('7'), new char[]{});
			keyMappings.put(new Integer('8'), new char[]{});
			keyMappings.put(new Integer('9'), new char[]{});
			
			keyMappings.put(new Integer('#'), new char[]{});
		}
		
		
		// Property and method names exposed to scripts; propertyNames combines them with the names
		// from the superclass.
		propertyNames2 = new String[]
			{
				 "value", "editing", "disabled", "readOnly", "overwrite", "caretPos", "fireKeyEvent", "pressToEdit", "maxLength", 
				 "inputModes", "inputMode", "echoChar", "native", "fastMode", "patterns", "pattern", "lookAheadScroll",
				 "changeMode", "clear", "deleteChars", "edit", "insertText"
			};
	}
	
    /**
     * Committed text, the one reported to scripts and compared with text2 to decide whether a
     * Change event is due.
     */
    String value;

    /**
     * Integer.MIN_VALUE means no length limit; insertAt, get and the native box capacity all test
     * for it.
     */
    int maxLength = Integer.MIN_VALUE;
    boolean disabled = false;
    boolean readOnly = false;
    boolean pressToEdit = false;
    boolean lookAheadScroll = false;

    /**
     * Ids of the modes the change key cycles through, in order; the default pair is mode 1 and the
     * digit mode 4.
     */
    private int[] inputModes = new int[]{ 1, 4 };
    boolean overwrite = false;

    /**
     * Set by setFastMode and only read for held keys: fastClear makes a held clear key delete
     * everything before the caret, fastMove makes a held arrow jump to either end.
     */
    private boolean fastClear = false;
	private boolean fastMove = false;
	
    /**
     * Zero means no masking; any other char replaces the shown characters in applyPattern.
     */
    char echoChar = 0;
    boolean nativeEditor = false;
    /**
     * Templates from setPatterns; null when none are set, in which case text is shown as typed.
     */
    private String[] patterns = null;

    /**
     * Caret index into value and text2, counting only the characters the user typed.
     */
    int caretPos = 0;
    /**
     * Caret index into the shown text, which differs from caretPos when a pattern adds literal
     * characters; updateCaret computes it and drawText measures the caret position from it.
     */
    private int caretOffset;
    /**
     * Counts down once per frame in advanceFrame; the caret is drawn while it is positive, and
     * reaching zero commits pending text in drawText.
     */
    private int blinkTimer = 0;

    private boolean editing = false;
    private int inputMode = 0;
    /**
     * Position in inputModes of the current mode, advanced by nextInputMode.
     */
    private int inputModeIndex = 0;
    /**
     * Canvas rectangle of the last drawn mode label, invalidated when the mode changes or editing
     * stops so the old label is repainted away.
     */
    private Rect lastBounds = null;
    /**
     * Caret size set by resolveFont; computeSize also uses it as the smallest size of the element.
     */
    private Dimension minSize = null;
    
    /**
     * Candidate strings for the key being tapped, with suggestionIndex pointing at the one the
     * next tap inserts; null ends the cycle.
     */
    private Vector suggestions;
    private int suggestionIndex = 0;
    
    /**
     * Last string inserted by insertAt; a repeated tap or a held key steps the insert position
     * back by its length so the new character replaces it.
     */
    private String composing = null;
    /**
     * Key code of the last press, compared in handleKey to tell a repeated tap from a new key;
     * keyRepeated sets it to Integer.MIN_VALUE.
     */
    private int lastKeyCode;
    
    /**
     * Set whenever an edit changes the text; onBlur fires one Changed event for it and clears it.
     */
    private boolean dirty = false;
    private InputBox textBox;

    /**
     * Pending text, including a character still being composed; setText(String, boolean) copies it
     * into value.
     */
    private String text2;

    /**
     * Template chosen by the last applyPattern call, or null; updateCaret uses it to move the
     * caret past literal characters.
     */
    private String matchedPattern = null;
    
    
    /**
     * Input stays on one unwrapped line, which the horizontal scrolling in updateCaret and
     * scrollView relies on.
     */
    public TextInputElement()
    {
        maxLines = 1;
        allowWrap = false;
    }


    /**
     * Drops references and unhooks the native input box from its callback and command before the
     * superclass releases the rest.
     */
    public final void dispose()
    {
        text2 = null;
        value = null;
        patterns = null;
        inputModes = null;
        lastBounds = null;
        minSize = null;
        composing = null;
        matchedPattern = null;
        if (textBox != null) {
        	textBox.callback = null;
        	textBox.okCommand = null;
        	textBox = null;
        }
        if (suggestions != null) {
        	suggestions.removeAllElements();
        	suggestions = null;
        }
        super.dispose();
    }


    /**
     * Stops the blink animation for this element before the superclass detaches it from the
     * document.
     */
    final void detach()
    {
        document.removeAnimated(this);
        super.detach();
    }


    /**
     * Rebuilds the display from the committed value: text2 is reset to value, the caret goes to
     * the end and the mode becomes the first configured one. Expects value and inputModes to be
     * non-null.
     */
    final void markAllDirty()
    {
        synchronized (Document.lock) {
        	text2 = value;
        	this.text = applyPattern(value);
        	this.caretPos = value.length();
        	setInputMode(inputModes[0]);
        	super.markAllDirty();
        }
    }


    final void resolveFont()
    {
        super.resolveFont();
        // An unset focus width counts as 0; only a focus width of exactly 1 gives a caret 2 wide,
        // any other width gives 1, and the caret is as tall as the font.
        int focusWidth = getFocusWidth() == Integer.MIN_VALUE ? 0 : getFocusWidth();
        int height = font.getHeight();
        int width = focusWidth == 1 ? 2 : 1;
        this.minSize = new Dimension(width, height);
    }


    protected final Dimension computeSize(int maximumWidth, int maximumHeight)
    {
        // Grows the text size to at least the caret size, so an empty input still reserves room
        // for a caret one font line high.
        Dimension size = super.computeSize(maximumWidth, maximumHeight);
        size.width = Math.max(size.width, minSize.width);
        size.height = Math.max(size.height, minSize.height);
        return size;
    }


    /**
     * Both the inherited enabled flag and the script-level disabled flag must allow interaction.
     */
    public final boolean isInteractive()
    {
        return enabled && !disabled;
    }


    /**
     * Enters editing at once on focus unless the element is read-only, waits for a press
     * (pressToEdit) or uses the native editor; those cases start editing through FIRE in handleKey
     * or through edit().
     */
    public final void onFocus(boolean handleEdit)
    {
        synchronized (Document.lock) {
            super.onFocus(handleEdit);
            if (getFocusManager().isCurrent() && !readOnly && !pressToEdit && !nativeEditor) {
                this.setEditing(true);
            }
        }
    }


    /**
     * Ends editing, commits pending text with a Change event and refreshes the display before
     * Changed fires, so scripts handling Changed read the final value.
     */
    public final void onBlur(boolean handleEdit)
    {
        synchronized (Document.lock) {
            this.setEditing(false);
            setText(this.text2, true);
            setText(this.value);
            if (dirty) {
                fireEvent("Changed", null, null);
                dirty = false;
            }
            super.onBlur(handleEdit);
        }
    }


    /**
     * Caret and mode label are drawn on top of the text only while editing.
     */
    public final void paintContent(TranslatedGraphics gc)
    {
        super.paintContent(gc);
        if (this.editing) { drawText(gc); }
    }


    protected final void paintClippedContent(TranslatedGraphics gc, Rect clip, UiElement start)
    {
        super.paintClippedContent(gc, clip, start);
        if (this.editing) { drawText(gc); }
    }


    /**
     * Shows the given text through the pattern and echo mask and repositions the caret; unlike the
     * private two-argument overload, it leaves value and text2 unchanged.
     */
    public final void setText(String text)
    {
        synchronized (Document.lock) {
        	super.setText(applyPattern(text));
            updateCaret();
        }
    }


    /**
     * Scripts see the key first, and the element handles it only if no handler consumed it. Any
     * key restarts the blink, and the code is remembered so the next press of the same key
     * continues the multi-tap cycle.
     */
    public final boolean keyPressed(int keyCode, int gameAction)
    {
    	 ScriptValue returnValue = fireEvent("KeyDown", new String[]{ "keyCode"}, new ScriptValue[]{ new NumberValue(keyCode)});
    	 // a non-null false result from the handler consumes the key
    	 boolean handled = !returnValue.toBoolean() && returnValue != ScriptValue.undefinedValue;
         if (!handled)
         {
         	handled = handleKey(keyCode, gameAction, false);
         }
         this.blinkTimer = blinkAnimLength;
         this.lastKeyCode = keyCode;
		 return handled;
    }


    /**
     * A held key drops the candidates first, so charsForKey is asked for the key's digit instead
     * of its letters; lastKeyCode becomes Integer.MIN_VALUE so the next press starts a fresh
     * cycle.
     */
    public final boolean keyRepeated(int keyCode, int gameAction)
    {
    	this.suggestions = null;
    	 ScriptValue returnValue = fireEvent("KeyDown", new String[] { "keyCode" }, new ScriptValue[] { new NumberValue(keyCode) });
    	 boolean handled = !returnValue.toBoolean() && returnValue != ScriptValue.undefinedValue;
         if (!handled)
         {
         	handled = handleKey(keyCode, gameAction, true);
         }
         this.blinkTimer = blinkAnimLength;
         this.lastKeyCode = Integer.MIN_VALUE;
		 return handled;
    }

    /**
     * Only informs scripts and restarts the blink; a key release never edits text.
     */
    public final boolean keyReleased(int keyCode)
    {
        ScriptValue returnValue = fireEvent("KeyUp", new String[]{ "keyCode"}, new ScriptValue[]{ new NumberValue(keyCode)});
        boolean handled = !returnValue.toBoolean() && returnValue != ScriptValue.undefinedValue;
        this.blinkTimer = blinkAnimLength;
        return handled;
    }


    /**
     * Moves the caret to the nearest character boundary at or left of a screen x, but only when
     * echo is true; otherwise nothing changes and false is returned.
     */
    public final boolean placeCaretAtX(int x, boolean echo)
    {
        if (echo) {
            // Makes x relative to the start of the text by removing the bounds x, the current
            // scroll offset and the padding at index 3.
            x = x - getBoundsBox(true).x - leftOffset - this.getPaddingBox()[3];
            
            // drop characters until the text before the caret ends left of x
            int index;
            // Shrinks the prefix until its width fits within x: for "abcd" with characters 10 wide
            // and x = 25, widths 40 and 30 are too wide and index stops at 2. The index > 0 test
            // keeps it from going below zero.
            for (index = text.length(); measureText(text.substring(0, index), outerBox.width, outerBox.height).width > x && index > 0; index--) {
            }
            this.caretPos = index;
            updateCaret();
            this.blinkTimer = blinkAnimLength;
            addDirtyFlags(1);
            return true;
        }
        return false;
    }


    /**
     * Scrolls the text sideways by dx, refusing any offset that is positive or that reaches the
     * text's width minus the box width.
     */
    public final boolean scrollView(int dx)
    {
        int newLeftOffset = leftOffset + dx;
        // Example: text 300 wide in a box 100 wide allows offsets from 0 down to -199; -200 or 1
        // is rejected and false is returned.
        if (newLeftOffset <= 0 && newLeftOffset > (-(getCachedSize().width - outerBox.width))) {
            leftOffset = newLeftOffset;
            addDirtyFlags(1);
            return true;
        }
        return false;
    }


    /**
     * Turning editing on updates the caret and fires Edit, then either opens the native input box
     * or restarts the in-place blink; turning it off fires Edited and repaints where the mode
     * label was. Text is not committed here.
     */
    public final void setEditing(boolean editing)
    {
    	this.editing = editing;
    	if (editing)
    	{
    		updateCaret();
    		fireEvent("Edit", null, null);
    		if (nativeEditor)
    		{
    			// The box is built once and reused; its capacity is maxLength when set, else 256.
    			if (textBox == null) {
    				textBox = new InputBox(this, "Input text", "", (maxLength != Integer.MIN_VALUE) ? maxLength : 256, 0);
    			}
    			InputBox textBox = this.textBox;
    			DisplayManager displayManager = DisplayManager.forDisplay(Display.getDisplay(document.canvas.action));
    			// Constraint flags follow the element: PASSWORD when an echo character is set,
    			// DECIMAL in mode 4 and INITIAL_CAPS_SENTENCE in mode 1.
    			int modifiers = 0;
    			if (textBox.owner.echoChar != 0) { modifiers = javax.microedition.lcdui.TextField.PASSWORD; }
    			if (textBox.owner.inputMode == 4) { modifiers |= javax.microedition.lcdui.TextField.DECIMAL; }
    			if (textBox.owner.inputMode == 1) {
    				modifiers |= javax.microedition.lcdui.TextField.INITIAL_CAPS_SENTENCE;
    			}
    			textBox.setConstraints(modifiers);
    			// The box starts from the committed value, not from the pending text2.
    			textBox.setString(this.textBox.owner.value);
    			textBox.callback = displayManager;
    			displayManager.setCurrent(textBox);
    		}
    		else
    		{
                this.blinkTimer = blinkAnimLength;
                if (this.pressToEdit) { this.addDirtyFlags(1);}
    		}
    		
    	}
    	else
    	{
    		fireEvent("Edited", null, null);
    		if (lastBounds != null) {
    			document.invalidate(lastBounds);
    		}
    	}
    }
    
    /**
     * Runs after scripts declined the key. A change of key is handled first, then FIRE may start
     * editing, and only while editing do the clear key, the mode key, mapped keys and left or
     * right arrows act. Returns whether the key was consumed.
     */
    private boolean handleKey(int keyCode, int gameAction, boolean repeated)
    {
        // a different key ends the current suggestion cycle
    	boolean suggestion = false;
    	// A new key commits text2 into value, firing Change if they differ, and forgets the
    	// candidates, so the next insert adds a character instead of replacing the last one.
    	if (keyCode != this.lastKeyCode)
    	{
    		this.suggestions = null;
    		setText(this.text2, true);
    		setText(this.value);
    	}
    	else 
    	{
    		// Same key again: the tap continues the cycle only if the key offers more than one
    		// candidate.
    		suggestion = suggestions != null && suggestions.size() > 1;
    	}
    	
    	// FIRE starts editing only on a fresh press of a writable element, and the key is consumed
    	// even when the editing then happens in the native box.
    	if (gameAction == Canvas.FIRE && !editing && !readOnly && !repeated)
    	{
    		this.setEditing(true);
    		return true;
    	}
    	
    	if (!editing)
    		return false;


    	
    	if (keyCode == KeyCodes.CLEAR)
    	{
    		// Deletes one character before the caret; a held clear key with fastClear passes
    		// caretPos as the count, which removes everything before the caret.
    		deleteRange(repeated && fastClear ? caretPos : 1, caretPos, true); 
			return true;
    	}
    	
    	// Tested before keyMappings, so a mapping for the mode key is reached only while that key
    	// is held.
    	if (keyCode == inputModeChangeKey && !repeated)
    	{
    		nextInputMode();
    		return true;
    	}
    	else if (keyMappings.containsKey(new Integer(keyCode)))
    	{
    		// While composing, the insert position steps back over the last inserted candidate so
    		// the new one overwrites it. Example: key mapped to a,b,c with the caret at 0: the
    		// first press inserts "a" and moves the caret to 1; the second starts at 0, writes "b"
    		// over "a" and the caret returns to 1.
    		int caretPosition =  caretPos;
    		boolean composing = suggestion || (repeated && this.composing != null);
    		if (composing)
    		{
    			caretPosition -= this.composing.length();    			
    		} 

    		// Candidates are computed once per cycle, from the current mode and whether the key is
    		// held, and reused by later taps.
    		if (this.suggestions == null)
    		{
    			this.suggestions = this.charsForKey(keyCode, repeated, this.inputMode);
    			this.suggestionIndex = 0;
    		}
    		if (this.suggestions.size() > 0)
    		{
    			String suggestionsString = "";
    			Enumeration values = this.suggestions.elements();
    			while (values.hasMoreElements())
    			{
    				suggestionsString += " " + values.nextElement();
    			}
    			
    			String character = (String)suggestions.elementAt(suggestionIndex);
    			// Wraps around, so with three candidates the fourth tap inserts the first again.
    			suggestionIndex = (suggestionIndex + 1) % suggestions.size();
    			
    			// Overwrites when composing, when the key is held or in overwrite mode; the
    			// pending text is then shown without being committed.
    			insertAt(character, caretPosition, composing || repeated || this.overwrite);
    			setText(this.text2);
    		}
    		return true;
    	}
    	else if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN || gameAction == Canvas.UP)
    	{
    		// A held arrow with fastMove jumps to the start or end instead of moving one step; UP
    		// and DOWN, and arrows already at an end, are not consumed.
    		boolean skip = repeated && fastMove;
    		switch(gameAction)
    		{
	    		case Canvas.LEFT:
	    			if (caretPos > 0)
	    			{
	    				if (skip)
	    				{
	    					caretPos = 0;
	    				}
	    				else
	    				{
	    					caretPos--;
	    				}
	    				updateCaret();
	    				return true;
	    			}
	    			break;
	    		case Canvas.RIGHT:
	    			// The upper limit is the committed value's length, not that of text2.
	    			if (caretPos < value.length())
	    			{
	    				if (skip)
	    				{
	    					caretPos = value.length();
	    				}
	    				else
	    				{
	    					caretPos++;
	    				}
	    				updateCaret();
	    				return true;
	    			}
    		 }
    	}
    	
    	return false;
    }
    
    /**
     * Replaces the cycle list with the ids of the named modes; a name not found in modeNames
     * becomes 0, "123" becomes 4, and a split with no entries keeps the old list.
     */
    final void setInputModes(String modes)
	{
		String[] values = StringUtil.split(modes, ',');
		if (values.length > 0)
		{
			inputModes = new int[values.length];
			for (int i = 0; i < values.length; i++)
			{
				inputModes[i] = indexOfMode(values[i]);
			}
		}
	}
    
   
    /**
     * Sets the "fastMode" to one of the following values, which only apply
     * to repeated keys.
     * 
	 * 		"none" : No shortcuts.
	 * 		"clear" : The clear key removes all text before the caret.
	 * 		"move" : Arrow keys move the caret to the beginning or end of the input.
	 * 		"all" : Both shortcuts together.
	 * 
	 * @param mode	The name of the fast mode
	 */
	final void setFastMode(String mode) {
        // A name matching no entry leaves both flags as they were.
        for (int i = 0; i < fastModeNames.length; i++) {
            if (fastModeNames[i].equals(mode)) {
                switch (fastModeIds[i]) {
                    case 0:
                        this.fastClear = false;
                        this.fastMove =  false;
                        break;
                        
                    case 1:
                    	this.fastClear = true;
                    	this.fastMove = false;
                    	break;
                    	
                    case 2:
                    	this.fastClear = false;
                    	this.fastMove = true;
                    	break;
                    case 3:
                    	this.fastClear = true;
                    	this.fastMove = true;	
                	
                }
            }
        }
    }
	
	/**
	 * Each comma-separated entry becomes a template in which every '?' takes one typed character
	 * and every other character is shown as a literal; a split with no entries keeps the previous
	 * list.
	 */
	final void setPatterns(String patterns) {
        String[] values = StringUtil.split(patterns, ',');
        if (values.length > 0) {
            this.patterns = values;
        }
    }	

    
        
    /**
     * Inserts a string into the text at a given position. When inserting,
     * the string is cut to fit maxLength if it is set; when overwriting,
     * the result is cut to maxLength.
     * 
     * @param insert		The string to insert
     * @param position		The position where to put it in.
     * @param overwrite		Whether to overwrite existing text or add to it
     * @return				The change in length, which the caret is moved by.
     */
    private int insertAt(String insert, int position, boolean overwrite)
    {
    	String newValue = "";
		// Inserting keeps the existing text and cuts the new string to the room left: with
		// maxLength 5, text2 "abcd" and "xyz" at 2, only "x" fits and the result is "abxcd".
		if (!overwrite)
		{
			int maxLength = this.maxLength;
			if (maxLength != Integer.MIN_VALUE)
			{
				int remainder = maxLength - this.text2.length();
				if (remainder < insert.length())
				{
					insert = insert.substring(0, remainder);
				}
			}
    		String first = this.text2.substring(0, position);
    		String second = this.text2.substring(position, this.text2.length());
    		newValue = first + insert + second;
    	}
    	else
    	{
    		// Overwriting replaces as many characters as the insert is long, then cuts the whole
    		// result to maxLength: "x" at 1 in "abcd" gives "axcd".
    		String first = this.text2.substring(0, position);
    		String second = this.text2.substring(Math.min(position + insert.length(), this.text2.length()), this.text2.length());
    		newValue = first + insert + second;
    		if (this.maxLength != Integer.MIN_VALUE)
    		{
    			if (newValue.length() > maxLength)
    			{
    				newValue = newValue.substring(0, maxLength);
    			}
    		}
    	}

    	// An empty result changes nothing and leaves sizeDiff 0, yet the caret is still set to the
    	// given position below.
    	int sizeDiff = 0;
    	if (newValue.length() != 0)
    	{
    		// After overwriting a composed character the caret advances by the composed length;
    		// otherwise it advances by the growth of the text, which is 0 for an overwrite inside
    		// the text.
    		if (overwrite && this.composing != null)
    		{
    			sizeDiff = this.composing.length();
    		}
    		else {
    			sizeDiff = newValue.length() - this.text2.length(); 
    		}
    		this.dirty = true;
    		
    		// Remembered so the next tap of the same key, or a held key, replaces exactly this
    		// string.
    		this.composing = insert;
    		this.text2 = newValue;
    	}
    	position += sizeDiff;
    	this.caretPos = position;    	
    	return sizeDiff;
    }
    
    /**
     * Removes up to before characters ending at index after, working on value rather than text2.
     * Example: value "hello", after 3, before 1 keeps "he" and "lo", giving "helo", fires Change,
     * moves the caret back by 1 and returns 1. A count above after removes everything before it;
     * an unchanged text fires nothing.
     */
    private int deleteRange(int before, int after, boolean clearComp)
    {
		String newValue =  this.value.substring(0, Math.max(after - before, 0));
		newValue +=  this.value.substring(Math.min(after, this.value.length()), this.value.length());
		
		int sizeDiff = 0;
		
		if (!this.value.equals(newValue))
		{
			this.dirty = true;
			sizeDiff = this.value.length() - newValue.length(); 
			
			setText(newValue, true);
			this.caretPos -= sizeDiff; 
			setText(this.value);
		}
		return sizeDiff;
    }

    /**
     * Empties the text with a Change event, puts the caret at 0 and refreshes the display.
     */
    private void clearText(boolean allowReset)
    {
    	this.caretPos = 0;
    	setText("", true);
    	setText(this.value);
    }
    
    
    /**
     * Converts caretPos into caretOffset for the shown text, scrolls leftOffset to keep the caret
     * inside the box when overflow is hidden, and requests a repaint.
     */
    private void updateCaret()
    {
        int length = 0;
        if (matchedPattern != null) {
            int srcPos = text2.length();
            int patPos = matchedPattern.length();
            //find the caret position pointing to the differently lengthened string
            while (srcPos > caretPos) {
                if (matchedPattern.charAt(patPos - 1) == '?') { //phantom character - correction needed
                    --srcPos;
                }
                --patPos;
            }
            length = patPos - srcPos;
        }
        this.caretOffset = this.caretPos + length;

        if (isOverflowHidden()) {
            int newWidth =  this.measureText(this.text.substring(0, this.caretOffset), -1, -1).width;
            int innerWidth = this.outerBox.width;
            
            int correction = 0;
            // Caret past the right edge, so the text shifts left by the overflow: box 100 wide,
            // offset 0 and caret at 120 give correction -20 and offset -20, placing the caret on
            // the edge. lookAheadScroll also shifts by the width of up to four following
            // characters.
            if (newWidth + leftOffset > innerWidth) {
            	correction = innerWidth - (newWidth + leftOffset);
            	if (this.lookAheadScroll) {
            		int len = Math.min(4, text.length() - caretOffset);
            		// there is an extra correction to be done to compensate for the next chars.
            		int width = measureText(text.substring(caretOffset, caretOffset + len), -1, -1).width;
            		correction -= width;
            	}
                leftOffset += correction;
            } else if (newWidth + leftOffset < 0) {
            	// caret is left of the visible area, so scroll it back in
            	correction = leftOffset + newWidth;
            	// correction is negative here, so leftOffset -= correction leaves leftOffset at
            	// -newWidth with the caret on the left edge; lookAheadScroll raises leftOffset
            	// further by the width of the first min(3, caretOffset) characters of the text.
            	if (this.lookAheadScroll) {
            		int len = Math.min(3, caretOffset);
            		// there is an extra correction to be done to compensate for the previous chars.
            		correction -= measureText(text.substring(0, len), -1, -1).width;
            	}
            	leftOffset -= correction;
            }
        }

        addDirtyFlags(1);
    }


    /**
     * Draws the caret while it blinks on, commits the pending text when the
     * blink ends and draws the input mode indicator. Should only be used when
     * this is currently in edit mode.
     */
    private void drawText(TranslatedGraphics gc)
    {
        synchronized (Document.lock)
        {             
	        if (blinkTimer > 0)
	        {
	            // The caret x is the scroll offset plus the width of the shown text up to
	            // caretOffset, minus one and clamped at zero.
	            drawCaret(gc,
	                      outerBox.x + leftOffset 
                          + Math.max(measureText(this.text.substring(0, this.caretOffset), -1, -1).width - 1, 0), 
	                      outerBox.y);
	        }
	        
	        // A pause of blinkAnimLength frames after the last key commits text2 with a Change
	        // event and ends any multi-tap cycle; with an echo character the display is rebuilt,
	        // and since blinkTimer is no longer positive every character is masked again.
	        if (blinkTimer == 0)
	        {
	        	if (!this.value.equals(this.text2))
	        	{
	        		setText(this.text2, true);
	        		if (echoChar != 0) {
	        			setText(this.value);
	        		}
	        	}
	        	this.suggestions = null;
	        }
        
	        // Returns before the label is drawn when it is hidden; lastBounds then keeps its
	        // previous rectangle.
	        if (!this.isModeIndicatorVisible())
	        	return;
	       
	        int width = this.document.canvas.getWidth();
	        int height = this.document.canvas.getHeight();
	        	       	        
	        int oldColor = gc.graphics.getColor();
	        int currentX, x;
	        int currentY, y;
	        int oldWidth;
	        int oldHeight;    
	        
	        FontMetrics currentFont = gc.font;
	        FontMetrics defaultFont;
	
	        currentX = gc.getClipX();
	        currentY = gc.getClipY();
	        oldWidth = gc.graphics.getClipWidth();
	        oldHeight = gc.graphics.getClipHeight();
	        int originX = gc.originX;
	        int originY = gc.originY;
	        // Undoes the element's translation and clips to the whole canvas, since the label may
	        // lie outside the element; colour, font, translation and clip are set back at the end.
	        gc.translate(-originX, -originY);
	        gc.clipRect(0, 0, width, height);
	
	        defaultFont = FontMetrics.getDefault();
	        gc.setFont(defaultFont);
	        
	        String text = modeName(this.inputMode);
	
	        Dimension size = defaultFont.measureText(text, -1, -1, 0, 0, false);
	
	        int textWidth;
	        int textHeight;
	        textWidth = size.width;
	        textHeight = size.height;
	        
	        // Positions 0 to 5 put the label at the left, centre or right of the canvas's top or
	        // bottom edge, for example x 105 for a label 30 wide centred on a canvas 240 wide; 6
	        // to 8 put it above the margin box and 9 to 11 below it, where originX and originY
	        // turn element coordinates into canvas ones. Unknown values use the top-left corner.
	        switch (super.getInputmodeIndicatorPositioning()) {
            case 0:
            default:
                x = 0;
                y = 0;
                break;

            case 1:
                x = (width - textWidth) / 2;
                y = 0;
                break;

            case 2:
                x = width - textWidth;
                y = 0;
                break;

            case 3:
                x = 0;
                y = height - textHeight;
                break;

            case 4:
                x = (width - textWidth) / 2;
                y = height - textHeight;
                break;

            case 5:
                x = width - textWidth;
                y = height - textHeight;
                break;
                
            case 6:
            	x = this.marginBox.x + originX;
            	y = this.marginBox.y - textHeight + originY;
            	break;
            	
            case 7:
            	x = this.marginBox.x + (this.marginBox.width - textWidth) / 2 + originX;
            	y = this.marginBox.y - textHeight + originY;
            	break;
            	
            case 8:
            	x = this.marginBox.x + (this.marginBox.width - textWidth) + originX;
            	y = this.marginBox.y  - textHeight + originY;
            	break;
            	
            case 9:
            	x = this.marginBox.x + originX;
            	y = this.marginBox.y + this.marginBox.height + originY;
            	break;
            	
            case 10:
            	x = this.marginBox.x + (this.marginBox.width - textWidth) / 2 + originX;
            	y = this.marginBox.y + this.marginBox.height+ originY;
            	break;
            	
            case 11:
            	x = this.marginBox.x + (this.marginBox.width - textWidth) + originX;
            	y = this.marginBox.y + this.marginBox.height + originY;
            	break;
        } 
	        // Remembered so setInputMode and setEditing(false) can invalidate the label's area.
	        this.lastBounds = new Rect(x, y, textWidth, textHeight);
	        gc.setColor(this.getInputmodeIndicatorBackgroundColor());
	        gc.fillRect(x, y, textWidth, textHeight);
	        
	        // Integer.MIN_VALUE means no indicator colour is set; the label is then drawn in white
	        // with the transparent flag passed on.
	        boolean transparent = this.getInputmodeIndicatorColor() == Integer.MIN_VALUE;
	        
	        gc.setColor(transparent ? 0xffffff : this.getInputmodeIndicatorColor());
	        gc.drawString(text, x, y, Graphics.LEFT + Graphics.TOP, 0, transparent, 100);
	        
	        
	        gc.translate(originX, originY);
	        gc.setColor(oldColor);
	        gc.setFont(currentFont);
	
	        gc.clipRect(currentX, currentY, oldWidth, oldHeight);
		        
        }
    }


    /**
     * Fills a block of the caret size in the element's colour, then restores the stroke style and
     * colour.
     */
    private void drawCaret(TranslatedGraphics gc, int caretX, int y)
    {
        int oldStrokeStyle = gc.graphics.getStrokeStyle();
        int oldColor = gc.graphics.getColor();
        gc.setStrokeStyle(Graphics.SOLID);
        gc.setColor(this.getColor());
        gc.fillRect(caretX, y, minSize.width, minSize.height);
        gc.setStrokeStyle(oldStrokeStyle);
        gc.setColor(oldColor);
    }

    /**
     * Cycles through inputModes: with modes {1, 4} and index 1 the next index is 0, back to mode
     * 1.
     */
    private void nextInputMode()
    {
        this.inputModeIndex = (this.inputModeIndex + 1) % this.inputModes.length;
        setInputMode(this.inputModes[this.inputModeIndex]);
    }


    /**
     * Invalidates the old label area before the mode changes so the new label is repainted.
     */
    private void setInputMode(int mode)
    {
        if (this.lastBounds != null) { this.document.invalidate(this.lastBounds); }
        this.inputMode = mode;
    }


    /**
     * Linear search of modeNames returning the id at the same index; unmatched names give 0, and
     * since several names are equal an empty name returns the first match, id 1.
     */
    private static int indexOfMode(String value)
    {
        for (int i = 0; i < modeNames.length; i++) {
            if (modeNames[i].equals(value)) {
                return modeIds[i];
            }
        }
        return 0;
    }


    /**
     * Looks an id up directly in modeNames; ids above modeIds.length fall back to the first name.
     */
    private static String modeName(int mode)
    {
        if (mode <= modeIds.length) {
            return modeNames[mode];
        }
        return modeNames[0];
    }


    /**
     * Chooses the first pattern whose count of '?' equals the length of baseText, fills each '?'
     * with the next character of text2 and keeps literals, so templates "??/??" and "???" with
     * typed "1234" give "12/34". Without a match the text stays as given, and the echo mask is
     * applied last.
     */
    private String applyPattern(String baseText)
    {
        String returnString = null;
        matchedPattern = null;
        if (this.patterns != null) {
            int index = 0;
            while (matchedPattern == null && index < patterns.length) {
            	String pattern = this.patterns[index];
            	String text = baseText;
            	
            	int count = 0;
            	for (int i = 0; i < pattern.length(); i++) {
            		if (pattern.charAt(i) == '?') { ++count; }
            	}
            	boolean match = text.length() == count;
                if (match) {
                    matchedPattern = this.patterns[index];
                }
                index++;
            }

            if (matchedPattern != null) {
                char[] phantomText = new char[matchedPattern.length()];
                int sourceIndex = 0;
                for (int i = 0; i < matchedPattern.length(); i++) {
                    if (matchedPattern.charAt(i) == '?') {
                        phantomText[i] = text2.charAt(sourceIndex);
                        sourceIndex++;
                    } else {
                        phantomText[i] = matchedPattern.charAt(i);
                    }
                }
                returnString = new String(phantomText);
            }
        }
        if (returnString == null) {
            returnString = baseText;
        }
        if (echoChar != 0) {
            char[] hiddenText = returnString.toCharArray();
            for (int i = 0; i < hiddenText.length; i++) {
                // With an echo character every position is masked except the one just before the
                // caret while the caret is visible and a cycle with more than one candidate is
                // active, which leaves the character being composed readable.
                if (!((caretPos - 1) == i && blinkTimer > 0 && suggestions != null && suggestions.size() > 1)) {
                    hiddenText[i] = echoChar;
                }
            }
            returnString = new String(hiddenText);
        }
        return returnString;
    }
    
    /**
     * Builds the candidates for a key. A fresh press uses the key's mapping with the mode's case
     * rules: modes 0 and 2 as mapped, 3 upper case, 4 digits only, other modes nothing. A held key
     * yields only its own digit for '0' to '9' and nothing otherwise.
     */
    private Vector charsForKey(int keyCode, boolean repeated, int inputMode)
    {
    	Vector allowedChars = new Vector();
    	if (!repeated)
    	{
	    	char[] allowed = (char[])TextInputElement.keyMappings.get(new Integer(keyCode));
	    	if (allowed != null)
	    	{
	    		for (int i = 0; i < allowed.length; i++)
		    	{
		    		char c = allowed[i];
		    		switch(inputMode)
		    		{
		    			case 0:
		    				allowedChars.addElement(c + "");
		    				break;
		    				
		    			// Upper-cases only when the trimmed pending text is empty or ends with a
		    			// full stop.
		    			case 1:
		    			{
		    				// capitalise at the start of a sentence
		    				String text = this.text2.trim();
		    				if (!text.equals("") && !text.endsWith("."))
		    				{
		    					allowedChars.addElement(c + "");
		    					break;
		    				}
		    				allowedChars.addElement((c + "").toUpperCase());
		    				break;
		    			}
		    				
		    			case 2:
		    				allowedChars.addElement(c + "");
		    				break;
		    				
		    			case 3:
		    				allowedChars.addElement((c + "").toUpperCase());
		    				break;
		    				
		    			case 4:
		    				if (Character.isDigit(c))
		    					allowedChars.addElement(c + "");
		    				break;
		    				
		    			default:
		    				break;
		    		}
		    	}
	    	}
    	}
    	else
    	{
    		switch(keyCode)
			{
			case '1':
				allowedChars.addElement("1");
				break;
			case '2':
				allowedChars.addElement("2");
				break;	
			case '3':
				allowedChars.addElement("3");
				break;
			case '4':
				allowedChars.addElement("4");
				break;
			case '5':
				allowedChars.addElement("5");
				break;
			case '6':
				allowedChars.addElement("6");
				break;	
			case '7':
				allowedChars.addElement("7");
				break;
			case '8':
				allowedChars.addElement("8");
				break;
			case '9':
				allowedChars.addElement("9");
				break;	
			case'0':
				allowedChars.addElement("0");
				break;		
			}	
    	}
    	
    	return allowedChars;
    }

    /**
     * Answers this element's script properties and passes all others to the superclass; maxLength
     * reads as undefined when unlimited, and pattern is null while no template matches.
     */
    public final ScriptValue get(String id)
    {
        if (id.equals("value"))        { return new StringValue(this.value); }
        if (id.equals("caretPos"))     { return new NumberValue(this.caretPos); }
        if (id.equals("editing"))      { return this.editing ? ScriptValue.trueValue : ScriptValue.falseValue; }
        if (id.equals("readOnly"))     { return this.readOnly ? ScriptValue.trueValue : ScriptValue.falseValue; }
        if (id.equals("disabled")) {return this.disabled ? ScriptValue.trueValue : ScriptValue.falseValue; }
        if (id.equals("overwrite"))    { return this.overwrite ? ScriptValue.trueValue : ScriptValue.falseValue; }
        if (id.equals("pressToEdit"))  { return this.pressToEdit ? ScriptValue.trueValue : ScriptValue.falseValue; }
        if (id.equals("maxLength"))    { return this.maxLength != Integer.MIN_VALUE ? new NumberValue(this.maxLength) : ScriptValue.undefinedValue; }
        if (id.equals("inputModes"))
        {
        	ScriptValue[] values = new ScriptValue[inputModes.length];
            for (int i = 0; i < inputModes.length; i++)
            {
            	values[i] = new StringValue(modeName(inputModes[i]));
            }
            return new ArrayValue(values);        	
        }
        if (id.equals("inputMode"))    { return new StringValue(modeName(this.inputMode)); }
        if (id.equals("echoChar"))     { return new StringValue(this.echoChar + ""); }
        if (id.equals("native"))       { return this.nativeEditor ? ScriptValue.trueValue : ScriptValue.falseValue; }
        // Maps the two flags back to the name setFastMode accepts, so reading gives back what was
        // written for any known name.
        if (id.equals("fastMode"))
        {
        	String string = null;
        	if (!fastClear && !fastMove)
        	{
        		string = fastModeNames[0];
        	}
        	else if (fastClear && !fastMove)
        	{
        		string =  fastModeNames[1];
        	}
        	else if (!fastClear && fastMove)
        	{
        		string = fastModeNames[2];
        	}
        	else if (fastClear && fastMove)
        	{
        		string = fastModeNames[3];
        	}
        	return new StringValue(string);       	
        } 
        if (id.equals("lookAheadScroll")) { return this.lookAheadScroll ? ScriptValue.trueValue : ScriptValue.falseValue; }
        if (id.equals("patterns"))
        {
            if (this.patterns != null) {
                ScriptValue[] values = new ScriptValue[this.patterns.length];
                for (int i = 0; i < patterns.length; i++) {
                    values[i] = new StringValue(this.patterns[i]);
                }
                return new ArrayValue(values);
            }
            else {
                return ScriptValue.nullValue;
            }
        }
        if (id.equals("pattern"))
        {
            return (this.matchedPattern != null) ? new StringValue(this.matchedPattern) : ScriptValue.nullValue;
        }
        return super.get(id);
    }

    /**
     * Script writes: value is stored without a Change event and puts the caret at the end; editing
     * can only be switched off; caretPos is capped at the value's length; echoChar takes null or
     * one character; patterns re-renders the text at once; pattern cannot be written.
     */
    public final void put(String id, ScriptValue value) throws ScriptException
    {
        if (id.equals("value"))        {
            String newValue = value.toStringValue();
            setText(newValue, false);
            this.caretPos = newValue.length();
            setText(this.value);
            return;
        }
        if (id.equals("editing"))      {
            if (!value.toBoolean()) { setEditing(false); }
            else {
                throw new ScriptException("Use edit() to enter in edition mode.");
            }
            return;
        }
        if (id.equals("caretPos"))     { this.caretPos = Math.min(value.toInt(), this.value.length()); updateCaret(); return; }
        if (id.equals("readOnly")) { this.readOnly = value.toBoolean(); return; }
        if (id.equals("disabled")) { this.disabled = value.toBoolean(); return; }
        if (id.equals("overwrite")) { this.overwrite = value.toBoolean(); return; }
        if (id.equals("pressToEdit")) { this.pressToEdit = value.toBoolean(); return; }
        if (id.equals("maxLength")) { this.maxLength = value.toInt(); return; }
        // An unknown mode name sets mode 0.
        if (id.equals("inputMode")) { setInputMode(indexOfMode(value.toStringValue())); return; }
        if (id.equals("inputModes")) { setInputModes(value.toStringValue()); return; }
        if (id.equals("echoChar"))
        {
            if (value == ScriptValue.nullValue) { setEchoChar('\0'); }
            else {
                if (value.toStringValue().length() == 1) { setEchoChar(value.toStringValue().charAt(0)); }
                else { throw new ScriptException("echo char has to be one character long."); }
            }
            return;
        }
        if (id.equals("native")) { this.nativeEditor = value.toBoolean(); return; }
        if (id.equals("fastMode")) { this.setFastMode(value.toStringValue()); return; }
        if (id.equals("lookAheadScroll")) { this.lookAheadScroll = value.toBoolean(); return; }
        if (id.equals("patterns"))     { this.setPatterns(value.toStringValue()); this.setText(this.value); return; }
        if (id.equals("pattern"))      { throw new ScriptException("Cannot force to match a pattern!"); }

        super.put(id, value);
    }
    
    /**
     * Re-renders the value so the new mask takes effect; the zero char turns masking off.
     */
    private void setEchoChar(char echoChar)
    {
    	this.echoChar = echoChar;
    	setText(this.value);
    	addDirtyFlags(6);
    }
    
    /**
     * Updates value and text2 together and optionally fires Change, but only when the text differs
     * from value, so committing the same text twice is silent. The shown text is not rebuilt; the
     * one-argument setText does that.
     */
    private void setText(String value, boolean fireEvent)
	{
		if (!value.equals(this.value))
		{		
	    	this.text2 = value;
	    	this.value = value;
	    	if(fireEvent)
	    	{
	    		fireEvent("Change", null, null);
	    	}
		}
	}
    

    /**
     * Script methods: fireKeyEvent(keyCode, type) replays a key as type 1 press, 2 release or 3
     * repeat; changeMode steps the mode; deleteChars removes characters before the caret; clear
     * empties the text; insertText adds text at the caret or a given index; edit focuses and
     * starts editing. Every throwable is passed on unchanged.
     */
    public final ScriptValue invoke(String method, ScriptValue[] args, Scope scope) {
        try {
            if ("fireKeyEvent".equals(method)) {
                int keyCode;
                int eventType;
                if (args.length > 0) {
                    keyCode = args[0].toInt();                
                    if (args.length > 1) {
                        eventType = args[1].toInt();
                    } else {
                       eventType = 1; // default to a key press
                    }                
                } else {
                    throw new ScriptException((short) 3, method + ": Missing keyCode argument");
                }
                switch (eventType) {
                    case 1:
                        // The game action comes from the player canvas, so arrows and FIRE act as
                        // they would for a key press.
                        int gameAction = PlayerCanvas.getInstance().getGameAction(keyCode);
                        keyPressed(keyCode, gameAction);
                        break;
                    case 2:
                        gameAction = PlayerCanvas.getInstance().getGameAction(keyCode);
                        keyReleased(keyCode);
                        break;
                        
                    case 3:
                    	gameAction = PlayerCanvas.getInstance().getGameAction(keyCode);
                    	keyRepeated(keyCode, gameAction);
                    	break;
                    default:
                        throw new ScriptException((short) 21, "Invalid key event: " + eventType);
                }
                return ScriptValue.nullValue;
            }
            else if ("changeMode".equals(method)) {
               nextInputMode();
               return ScriptValue.nullValue;
            }
            else if ("deleteChars".equals(method)) {
            	// The count is taken from the second argument when there are at least two,
            	// otherwise one character is deleted.
            	int numDeletions = 1;
                if (args.length >= 0) {
                	if (args.length > 1) 
                	{
                		numDeletions = args[1].toInt();            		
                	}
                    deleteRange(numDeletions, this.caretPos, true);
                    this.blinkTimer = blinkAnimLength;
                } else {
                    throw new ScriptException((short) 3, method + ": Missing id argument");
                }
            	return ScriptValue.nullValue; 
            }        
            else if ("clear".equals(method)) {
            	clearText(true);
                return ScriptValue.nullValue;
            }
            else if ("insertText".equals(method)) {
                if (args.length >= 0) {
                	if (args.length > 1) 
                	{
                		// An optional second argument moves the caret first, capped at the value's
                		// length.
                		this.caretPos = Math.min(args[1].toInt(), this.value.length());
                	}
                	// The text goes into text2, is then shown, and is finally committed to value
                	// without a Change event.
                	insertAt(args[0].toStringValue(), this.caretPos, this.overwrite);
                    setText(this.text2);
                    setText(this.text2, false);
                    this.blinkTimer = blinkAnimLength;
                } else {
                    throw new ScriptException((short) 3, method + ": Missing id argument");
                }
            	return ScriptValue.nullValue; 
            }
            else if ("edit".equals(method))
            {
            	// Refused for read-only or disabled inputs; editing is only switched on when it is
            	// not already on.
            	if (readOnly || disabled)
            		throw new ScriptException(this + " is a read only text-input.");

            	getFocusManager().setCurrent(this, true);
            	
            	if (!editing)
            	{
            		this.setEditing(true);        		
            	}        	
            	return ScriptValue.nullValue;
            }
            return super.invoke(method, args, scope);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }	

    public final Enumeration propertyNames()
    {
        return new PropertyEnumeration(propertyNames2, super.propertyNames());
    }
    
    public final String toStringValue()
    {
        return "[InputTextElement {id: " + id + ", value :" + value + "}]";
    }


    /**
     * Cycles blinkTimer from blinkAnimLength down to -blinkAnimLength and back, requesting a
     * repaint when the caret turns on (timer at the top) and when it turns off (timer at 0).
     */
    public final void advanceFrame()
    {
        if (this.blinkTimer == -blinkAnimLength) { this.blinkTimer = blinkAnimLength; }
        else { --this.blinkTimer; }
        if (this.blinkTimer == blinkAnimLength || this.blinkTimer == 0) { this.addDirtyFlags(1); }
    }


    /**
     * The element reports animation, and so blinks, only while editing.
     */
    public final boolean isAnimating()
    {
        return this.editing;
    }


    // stores text without firing a change event
    static void setTextSilently(TextInputElement element, String text, boolean fireEvent)
    {
        // Stores the text in value and text2 without a Change event and without rebuilding the
        // shown text.
        element.setText(text, false);
    }


    static boolean setDirty(TextInputElement element, boolean dirty)
    {
        // Marks the element as edited so its next blur fires Changed; the result is always true.
        element.dirty = true;
        return true;
    }


    // lets checked script exceptions pass through invoke()
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast to the type parameter lets any throwable, checked or not, leave
        // invoke without being wrapped; the RuntimeException return type only lets callers write
        // throw rethrow(...), as this method never returns normally.
        throw (T) thrown;
    }


}
