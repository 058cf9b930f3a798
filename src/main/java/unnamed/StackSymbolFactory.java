/*
 * Builds the parser's StackSymbol objects for each SymbolFactory call of the CUP runtime and holds
 * one root object that parser actions store. The name argument of every newSymbol form is ignored,
 * and the forms differ only in which StackSymbol constructor they reach.
 */
package unnamed;

import java_cup.runtime.Symbol;
import java_cup.runtime.SymbolFactory;

/**
 * Builds the stack symbols of the parser, and keeps the program root the actions hand over.
 */
public final class StackSymbolFactory implements SymbolFactory {
	/**
	 * Null until setRoot is called; getRoot returns whatever was stored last.
	 */
	private Object root;

	public final StackSymbol create(int id, StackSymbol left, StackSymbol right, Object value) {
		return new StackSymbol(id, left, right, value);
	}

	public final void setRoot(Object root) {
		this.root = root;
	}

	public final Object getRoot() {
		return root;
	}

	public Symbol newSymbol(String name, int id, Symbol left, Symbol right, Object value) {
		return new StackSymbol(id, left, right, value);
	}

	public Symbol newSymbol(String name, int id, Symbol left, Symbol right) {
		return new StackSymbol(id, left, right, null);
	}

	/**
	 * With only a left neighbour given, that symbol serves as both the left and the right bound.
	 */
	public Symbol newSymbol(String name, int id, Symbol left, Object value) {
		return new StackSymbol(id, left, left, value);
	}

	public Symbol newSymbol(String name, int id, Object value) {
		return new StackSymbol(id, value);
	}

	public Symbol newSymbol(String name, int id) {
		return new StackSymbol(id, null);
	}

	/**
	 * The start symbol carries no value; its parse_state is set to the given state before it is
	 * returned.
	 */
	public Symbol startSymbol(String name, int id, int state) {
		Symbol s = new StackSymbol(id, null);
		s.parse_state = state;
		return s;
	}
}
