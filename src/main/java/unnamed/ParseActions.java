/*
 * Builds syntax-tree values for a bottom-up parser. The parser calls performAction once per
 * reduction, passing the production number, its stack and an index, and receives a new StackSymbol
 * for the produced nonterminal. Each case reads the right-hand-side values at fixed offsets below
 * popCount, wraps or combines them into nodes such as BinaryExpr, LoopNode or SequenceNode, and
 * asks the Parser's factory for a symbol spanning from the leftmost to the rightmost consumed
 * symbol. The stack is only read and never popped, so the caller removes the consumed symbols.
 * Identifiers are interned per instance, several leaf nodes are shared static singletons, and
 * cases 190 and 191 record a root on this object's own factory, which getFactory exposes.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;

/**
 * This class implements the "reduce" logic for the parser.
 **/
final class ParseActions {

  /**
   * Owned by this instance and returned by getFactory. performAction never builds symbols with it;
   * only cases 190 and 191 write to it, and they do so through setRoot.
   */
  private StackSymbolFactory factory = new StackSymbolFactory();


  /**
   * @return the symbol factory that receives the program root.
   **/
  public final StackSymbolFactory getFactory() {
    // Nothing in this class calls setRoot until a case 190 or 191 reduction runs, so the root
    // should only be read from here after one of those has happened.
    return factory;
  }

  /**
   * If <code>head</code> is not an instance of <code>SequenceNode</code>,
   * then <code>SequenceNode(head)</code> is created.  The <code>tail</code>
   * is then appended to <code>head</code> and the resulting
   * <code>SequenceNode</code> is returned.
   */
  private static SequenceNode appendArg(Expression head, Expression tail) {
    // When head is already a SequenceNode, that same object is grown in place and returned. No copy
    // is made, so any other holder of head sees the appended element too. Only a non-list head is
    // wrapped in a fresh single-element SequenceNode first.
    SequenceNode result = (head instanceof SequenceNode) ? ((SequenceNode)head) : new SequenceNode(head);
    // Grows the array by exactly one slot and copies the old elements in order, so building an
    // n-element list by repeated appends copies 0 + 1 + ... + (n - 1) references in all. For
    // example, a head holding [a, b] gets a length-3 array [a, b, null], and tail c then fills
    // index 2, giving [a, b, c]. The test is on the runtime type only, so any head that is already
    // a SequenceNode is extended rather than nested.
    Expression[] newStatements = new Expression[result.expressions.length + 1];
    System.arraycopy(result.expressions, 0, newStatements, 0, result.expressions.length);
    // The field is replaced before the tail is written, so the write at length - 1 lands in the
    // new last slot and not past the end of the old array.
    result.expressions = newStatements;
    result.expressions[result.expressions.length - 1] = tail;
    return result;
  }

  /**
   * Maps each name seen by this instance to one Identifier, so every later occurrence of that
   * name, including the keyword from case 9, yields the identical object. The table is never
   * cleared and grows for the life of the ParseActions.
   */
  private Hashtable symbols = new Hashtable();

  /**
   * Returns the cached Identifier for name, creating and storing one on first use. Hashtable
   * rejects a null key, so a null token value here throws NullPointerException instead of
   * producing an Identifier.
   */
  private Identifier internSymbol(String name) {
    Object result;
    // The assignment inside the condition keeps the looked-up value, so a name that is already
    // interned costs a single map lookup.
    if ((result = this.symbols.get(name)) == null) {
      result = new Identifier(name);
      this.symbols.put(name, result);
    }
    return ((Identifier)result);
  }

  /**
   * These two constants are static, so every parser and every boolean literal shares the same two
   * BooleanValue objects. Code that mutates a BooleanValue would affect all parses.
   */
  private static final BooleanValue TRUE_CONST = new BooleanValue(true);
  private static final BooleanValue FALSE_CONST = new BooleanValue(false);

  /**
   * Unboxes x, so a null Boolean throws NullPointerException. Otherwise true maps to TRUE_CONST
   * and false to FALSE_CONST; no new node is ever built.
   */
  private static BooleanValue boolToConst(Boolean x) {
    return x.booleanValue() ? TRUE_CONST : ParseActions.FALSE_CONST;
  }

  /**
   * This is a single static instance that every case 167 reduction in every parser returns. Tree
   * consumers therefore cannot use node identity to tell two occurrences apart, and the same holds
   * for the three constants below.
   */
  private static final ContinueStatement CONTINUE_STATEMENT = new ContinueStatement();

  private static final BreakStatement BREAK_STATEMENT = new BreakStatement();

  /**
   * NULL_NODE stands in wherever a production has no expression of its own. Cases 7, 142, 157 and
   * 190 all use this one object.
   */
  private static final NullNode NULL_NODE = new NullNode();

  /**
   * UNDEFINED_NODE is shared by cases 8 and 188. Cases 151 and 153 also use it as the initializer
   * for names declared without one.
   */
  private static final UndefinedNode UNDEFINED_NODE = new UndefinedNode();

  /**
   * The parser whose getFactory() creates every StackSymbol returned from performAction, binary
   * and operatorSymbol.
   */
  private final Parser context;

  /**
   * Each ParseActions keeps its own identifier table and its own factory. Reusing one instance for
   * several parses would therefore let Identifier objects and the recorded root carry over between
   * them.
   */
  ParseActions(Parser context) {
    this.context = context;
  }

  /**
   * Runs the reduce action for a production and builds the resulting stack symbol.
   * The first argument passed to the factory is the id of the produced nonterminal.
   * @param actionNumber   the production being reduced.
   * @param previousState  the parser state.
   * @param stack          the parser stack holding the right hand side symbols.
   * @param popCount       stack index from which the right hand side symbols are located.
   * @return               A StackSymbol for the reduced production.
   **/
  public final StackSymbol performAction(
      int actionNumber,
      ParserState previousState,
      Stack stack,
      int popCount)

      throws Exception {
    // Every case follows one pattern: cast the needed values from stack.elementAt(popCount - k) or
    // stack.peek(), optionally build a node, then call create with the nonterminal id, the
    // leftmost and rightmost symbols of the production, and the value. Counting popCount as the
    // top's index, as every offset here does, a start at popCount - k means the production has k +
    // 1 symbols, and peek for both ends means a single symbol. A value that is not of the type a
    // case expects fails its cast with ClassCastException.
    switch (actionNumber) {

      // The value comes from one below the top, and the top symbol only closes the span.
      case 0: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        StackSymbol result = this.context.getFactory().create(
            0,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$value);
        // This is the only case that calls finish on the state. It runs after create, so the
        // result symbol already exists when the state is marked finished.
        previousState.finish();
        return result;
      }

      // Single-symbol pass-through: the value and both span ends come from the top symbol, and the
      // node is reused, not copied, under nonterminal 4. Many later cases lift a value to another
      // id with this same shape, among them 11 to 13, 25, 26, 30, 40 to 42 and 45.
      case 1:
      case 2: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            4,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Cases 3 to 6 each turn a single literal token into a node under nonterminal 4. Each
      // expects a different boxed token value: Boolean, Long, Double or String.
      case 3: {
        Boolean s0$value;
        s0$value = (Boolean) ((StackSymbol) stack.peek()).value;
        BooleanValue s0$replacement;
        // The token value is a Boolean, and it is replaced by one of the two shared BooleanValue
        // nodes.
        s0$replacement = boolToConst(s0$value);
        StackSymbol result = this.context.getFactory().create(
            4,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 4: {
        Long s0$value;
        // Integer and floating tokens (cases 4 and 5) both become a DoubleValue. The boxed type,
        // Long or Double, is what tells them apart.
        s0$value = (Long) ((StackSymbol) stack.peek()).value;
        DoubleValue s0$replacement;
        s0$replacement = new DoubleValue(s0$value);
        StackSymbol result = this.context.getFactory().create(
            4,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 5: {
        Double s0$value;
        s0$value = (Double) ((StackSymbol) stack.peek()).value;
        DoubleValue s0$replacement;
        s0$replacement = new DoubleValue(s0$value);
        StackSymbol result = this.context.getFactory().create(
            4,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Unlike booleans, each string token gets a new StringLiteral, so equal strings still yield
      // distinct nodes.
      case 6: {
        String s0$value;
        s0$value = (String) ((StackSymbol) stack.peek()).value;
        StringLiteral s0$replacement;
        s0$replacement = new StringLiteral(s0$value);
        StackSymbol result = this.context.getFactory().create(
            4,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 7: {
        NullNode s0$value;
        // This is an empty production: no value is read from the stack, and the top symbol stands
        // in for both ends of the span. The shared NULL_NODE is used as the value.
        s0$value = ParseActions.NULL_NODE;
        StackSymbol result = this.context.getFactory().create(
            2,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Same shape as case 7, but under nonterminal 3 and with the shared UNDEFINED_NODE. Again
      // nothing is read from the stack.
      case 8: {
        UndefinedNode s0$value;
        s0$value = ParseActions.UNDEFINED_NODE;
        StackSymbol result = this.context.getFactory().create(
            3,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // The token's own value is ignored and the fixed name this is interned instead. The result
      // is the same Identifier object that case 10 returns for a name token spelled this.
      case 9: {
        Identifier s0$value;
        s0$value = this.internSymbol("this");
        StackSymbol result = this.context.getFactory().create(
            1,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Name tokens are interned, so two occurrences of one name in the same parse share one
      // Identifier. The token must carry a String value.
      case 10: {
        String s0$value;
        s0$value = (String) ((StackSymbol) stack.peek()).value;
        Identifier s0$replacement;
        s0$replacement = this.internSymbol(s0$value);
        StackSymbol result = this.context.getFactory().create(
            1,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Three productions pass an already built expression up to nonterminal 1 unchanged.
      case 11:
      case 12:
      case 13: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            1,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Three symbols. The enclosing tokens at popCount - 2 and on top carry no value, and the
      // inner expression at popCount - 1 is passed up as it is, so no grouping node is created.
      case 14: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        StackSymbol result = this.context.getFactory().create(
            1,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Two-symbol form: both tokens carry no value, and the span runs from popCount - 1 to the
      // top.
      case 15: {
        ArrayLiteral s0$value;
        // A fresh ArrayLiteral is built for every reduction, so no two results share a list.
        s0$value = new ArrayLiteral();
        StackSymbol result = this.context.getFactory().create(
            39,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Three symbols, with the element list in the middle. That ArgumentList is wrapped in a new
      // ArrayLiteral, and the tokens around it are not read.
      case 16: {
        ArgumentList s0$value;
        s0$value = (ArgumentList) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        ArrayLiteral s0$replacement;
        s0$replacement = new ArrayLiteral(s0$value);
        StackSymbol result = this.context.getFactory().create(
            39,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Three symbols: the list, a separator that is not read, then the new element on top. The
      // span starts at the list, so it widens to cover every element added so far.
      case 17: {
        ArgumentList s0$value;
        s0$value = (ArgumentList) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.peek()).value;
        // The result of add is stored back and used. An ArgumentList returned by add may be a different
        // object from the one on the stack.
        s0$value = s0$value.add(s1$value);
        StackSymbol result = this.context.getFactory().create(
            72,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 18: {
        ArgumentList s0$value;
        // A single expression is wrapped in a new ArgumentList; later add calls (cases 17 and 39)
        // extend it.
        s0$value = new ArgumentList((Expression) ((StackSymbol) stack.peek()).value);
        StackSymbol result = this.context.getFactory().create(
            72,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Same two-symbol empty form as case 15, but it gives an ObjectLiteral under nonterminal 45.
      case 19: {
        ObjectLiteral s0$value;
        s0$value = new ObjectLiteral();
        StackSymbol result = this.context.getFactory().create(
            45,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Nonterminal 67, built by cases 21 and 22, carries an IdentifierAssign for a single entry
      // and a SequenceNode once a second entry is appended. ObjectLiteral receives whichever it is
      // as a plain Expression.
      case 20: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        ObjectLiteral s0$replacement;
        s0$replacement = new ObjectLiteral(s0$value);
        StackSymbol result = this.context.getFactory().create(
            45,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Three symbols: a String name, an unread middle token and the value expression. The name
      // stays a raw String and is not interned, unlike in case 10.
      case 21: {
        String s0$value;
        s0$value = (String) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.peek()).value;
        IdentifierAssign s0$replacement;
        s0$replacement = new IdentifierAssign(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            67,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 22: {
        Expression s0$value;
        // This production has five symbols: an existing list at popCount - 4, a separator, a name,
        // a third token and an expression. The name and expression form an IdentifierAssign, which is
        // appended to the list, so a lone first expression is promoted to a SequenceNode.
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 4)).value;
        String s1$value;
        s1$value = (String) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        Expression s2$value;
        s2$value = (Expression) ((StackSymbol) stack.peek()).value;
        SequenceNode s0$replacement;
        s0$replacement = appendArg(s0$value, new IdentifierAssign(s1$value, s2$value));
        StackSymbol result = this.context.getFactory().create(
            67,
            (StackSymbol) stack.elementAt(popCount - 4),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Both productions pass a String through unchanged under nonterminal 62, so that nonterminal
      // carries a String value rather than an Expression.
      case 23:
      case 24: {
        String s0$value;
        s0$value = (String) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            62,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 25:
      case 26: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            22,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Four symbols: the object at popCount - 3, an opening token, the key expression at popCount
      // - 1, and a closing token on top.
      case 27: {
        Expression s0$value;
        // Both MemberNode operands are read from the stack. The top symbol is not read here, but its
        // position still ends the span.
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 3)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        MemberNode s0$replacement;
        s0$replacement = new MemberNode(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            22,
            (StackSymbol) stack.elementAt(popCount - 3),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Three symbols: the object, an unread middle token, and a name token on top. The name's
      // String is stored directly rather than interned.
      case 28: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        String s1$value;
        s1$value = (String) ((StackSymbol) stack.peek()).value;
        MemberNode s0$replacement;
        // The second MemberNode element is a String token, not an Expression. Case 35 builds the same shape
        // under nonterminal 20.
        s0$replacement = new MemberNode(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            22,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 29: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        ArgumentList s1$value;
        s1$value = (ArgumentList) ((StackSymbol) stack.peek()).value;
        // The expression comes from one below the top and the ArgumentList from the top. The span
        // starts at two below the top, so the leading symbol carries no value.
        NewExpression s0$replacement;
        s0$replacement = new NewExpression(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            22,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 30: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            21,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Two symbols: a leading token at popCount - 1 that carries no value, and the expression on
      // top.
      case 31: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        NewExpression s0$replacement;
        // The single-argument NewExpression constructor is used, so no ArgumentList is supplied on this
        // path.
        s0$replacement = new NewExpression(s0$value);
        StackSymbol result = this.context.getFactory().create(
            21,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Two symbols with no separator: the callee one below the top and the argument symbol on
      // top. If the top symbol's value is null, as case 37 produces for nonterminal 71, CallNode
      // receives null.
      case 32:
      case 33: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        ArgumentList s1$value;
        s1$value = (ArgumentList) ((StackSymbol) stack.peek()).value;
        CallNode s0$replacement;
        // Cases 32 and 33 build the same CallNode. They differ only in grammar rule.
        s0$replacement = new CallNode(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            20,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Same four-symbol shape and MemberNode as case 27, but produced under nonterminal 20
      // instead of 22.
      case 34: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 3)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        MemberNode s0$replacement;
        s0$replacement = new MemberNode(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            20,
            (StackSymbol) stack.elementAt(popCount - 3),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 35: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        String s1$value;
        s1$value = (String) ((StackSymbol) stack.peek()).value;
        MemberNode s0$replacement;
        s0$replacement = new MemberNode(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            20,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Three symbols, with the ArgumentList in the middle. The list object is passed up unchanged
      // under nonterminal 71.
      case 36: {
        ArgumentList s0$value;
        s0$value = (ArgumentList) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        StackSymbol result = this.context.getFactory().create(
            71,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 37: {
        // No value is attached (null), so consumers of nonterminal 71 must accept a null value
        // alongside the ArgumentList from case 36.
        StackSymbol result = this.context.getFactory().create(
            71,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            null);
        return result;
      }

      // Cases 38 and 39 repeat the logic of cases 18 and 17 exactly, but they produce nonterminal
      // 70 instead of 72.
      case 38: {
        ArgumentList s0$value;
        s0$value = new ArgumentList((Expression) ((StackSymbol) stack.peek()).value);
        StackSymbol result = this.context.getFactory().create(
            70,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 39: {
        ArgumentList s0$value;
        s0$value = (ArgumentList) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.peek()).value;
        s0$value = s0$value.add(s1$value);
        StackSymbol result = this.context.getFactory().create(
            70,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 40:
      case 41: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            19,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 42: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            18,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Two symbols: the operand one below the top and an operator token on top. Here the operand
      // goes on the left and the right side is null. Cases 49 and 50 use the same codes 12 and 13
      // with a null left side instead, so which side is null is what separates the two forms in
      // the tree.
      case 43: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        BinaryExpr s0$replacement;
        s0$replacement = new BinaryExpr(s0$value, (short) 12, null);
        StackSymbol result = this.context.getFactory().create(
            18,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 44: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        BinaryExpr s0$replacement;
        s0$replacement = new BinaryExpr(s0$value, (short) 13, null);
        StackSymbol result = this.context.getFactory().create(
            18,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 45: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            17,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54: {
        // prefix operators: the operand follows the operator
        short operator;
        // Maps each of the nine action numbers to an operator code. Every case except 54 is
        // listed, so the default branch gives 54 its code 33; a new case label added above without
        // a matching line here would also get 33.
        switch (actionNumber) {
          case 46: operator = 37; break;
          case 47: operator = 38; break;
          case 48: operator = 40; break;
          case 49: operator = 12; break;
          case 50: operator = 13; break;
          case 51: operator = 14; break;
          case 52: operator = 15; break;
          case 53: operator = 34; break;
          default: operator = 33; break;
        }
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        BinaryExpr s0$replacement;
        // The operand is the right side and the left side is null. The span runs from the operator
        // token at popCount - 1 to the operand on top.
        s0$replacement = new BinaryExpr(null, operator, s0$value);
        StackSymbol result = this.context.getFactory().create(
            17,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 55: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            16,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // binary reads three symbols: left operand, operator token and right operand. For example,
      // case 56 yields BinaryExpr(left, 16, right) under nonterminal 16, and the operator token
      // itself is never read.
      case 56:
        return binary(stack, popCount, 16, (short) 16);

      case 57:
        return binary(stack, popCount, 16, (short) 17);

      case 58:
        return binary(stack, popCount, 16, (short) 22);

      case 59: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            15,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 60:
        return binary(stack, popCount, 15, (short) 14);

      case 61:
        return binary(stack, popCount, 15, (short) 15);

      case 62: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            14,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 63:
        return binary(stack, popCount, 14, (short) 18);

      case 64:
        return binary(stack, popCount, 14, (short) 19);

      case 65:
        return binary(stack, popCount, 14, (short) 20);

      case 66: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            13,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Nonterminal 13 accepts five operator codes (26, 25, 30, 29 and 39), while its counterpart
      // 54 in cases 73 to 76 accepts only the first four.
      case 67:
        return binary(stack, popCount, 13, (short) 26);

      case 68:
        return binary(stack, popCount, 13, (short) 25);

      case 69:
        return binary(stack, popCount, 13, (short) 30);

      case 70:
        return binary(stack, popCount, 13, (short) 29);

      case 71:
        return binary(stack, popCount, 13, (short) 39);

      case 72: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            54,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 73:
        return binary(stack, popCount, 54, (short) 26);

      case 74:
        return binary(stack, popCount, 54, (short) 25);

      case 75:
        return binary(stack, popCount, 54, (short) 30);

      case 76:
        return binary(stack, popCount, 54, (short) 29);

      case 77: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            12,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Nonterminals 12 and 53, in cases 78 to 86, take the same four codes: 27, 28, 35 and 36.
      case 78:
        return binary(stack, popCount, 12, (short) 27);

      case 79:
        return binary(stack, popCount, 12, (short) 28);

      case 80:
        return binary(stack, popCount, 12, (short) 35);

      case 81:
        return binary(stack, popCount, 12, (short) 36);

      case 82: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            53,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 83:
        return binary(stack, popCount, 53, (short) 27);

      case 84:
        return binary(stack, popCount, 53, (short) 28);

      case 85:
        return binary(stack, popCount, 53, (short) 35);

      case 86:
        return binary(stack, popCount, 53, (short) 36);

      case 87: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            11,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // From here down each level comes as a pair sharing one operator code: 11 and 52 use 23, 10
      // and 51 use 21, 9 and 50 use 24, 8 and 49 use 31, and 7 and 48 use 32.
      case 88:
        return binary(stack, popCount, 11, (short) 23);

      case 89: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            52,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 90:
        return binary(stack, popCount, 52, (short) 23);

      case 91: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            10,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 92:
        return binary(stack, popCount, 10, (short) 21);

      case 93: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            51,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 94:
        return binary(stack, popCount, 51, (short) 21);

      case 95: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            9,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 96:
        return binary(stack, popCount, 9, (short) 24);

      case 97: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            50,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 98:
        return binary(stack, popCount, 50, (short) 24);

      case 99: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            8,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 100:
        return binary(stack, popCount, 8, (short) 31);

      case 101: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            49,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 102:
        return binary(stack, popCount, 49, (short) 31);

      case 103: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            7,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 104:
        return binary(stack, popCount, 7, (short) 32);

      case 105: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            48,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 106:
        return binary(stack, popCount, 48, (short) 32);

      case 107: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            6,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Five symbols: the condition at popCount - 4, the middle expression at popCount - 2 and the
      // last expression on top. The two separating tokens at popCount - 3 and popCount - 1 are not
      // read.
      case 108: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 4)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        Expression s2$value;
        s2$value = (Expression) ((StackSymbol) stack.peek()).value;
        ChoiceExpression s0$replacement;
        s0$replacement = new ChoiceExpression(s0$value, s1$value, s2$value);
        StackSymbol result = this.context.getFactory().create(
            6,
            (StackSymbol) stack.elementAt(popCount - 4),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 109: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            47,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Five symbols are consumed, but nothing is read and the value is null. Consumers of
      // nonterminal 47 may therefore see either an Expression from case 109 or null.
      case 110: {
        StackSymbol result = this.context.getFactory().create(
            47,
            (StackSymbol) stack.elementAt(popCount - 4),
            (StackSymbol) stack.peek(),
            null);
        return result;
      }

      case 111: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            5,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 112:
      case 114: {
        Expression s0$value;
        // The operator code comes from the middle symbol. It is the Short that operatorSymbol
        // builds for cases 115 to 126. The AssignExpr constructor receives left, right and then
        // the operator, which is not the order they appear on the stack.
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        Short s1$value;
        s1$value = (Short) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        Expression s2$value;
        s2$value = (Expression) ((StackSymbol) stack.peek()).value;
        AssignExpr s0$replacement;
        s0$replacement = new AssignExpr(s0$value, s2$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            actionNumber == 112 ? 5 : 46,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 113: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            46,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Cases 115 to 126 each push an operator symbol holding a boxed code for cases 112 and 114
      // to read. Apart from 0, each code matches one that binary uses above: 16, 17 and 22 from
      // nonterminal 16; 14 and 15 from 15; 18 to 20 from 14; and 23, 24 and 21 from the pairs at
      // 11, 9 and 10.
      case 115:
        return operatorSymbol(stack, (short) 0);

      case 116:
        return operatorSymbol(stack, (short) 16);

      case 117:
        return operatorSymbol(stack, (short) 17);

      case 118:
        return operatorSymbol(stack, (short) 22);

      case 119:
        return operatorSymbol(stack, (short) 14);

      case 120:
        return operatorSymbol(stack, (short) 15);

      case 121:
        return operatorSymbol(stack, (short) 18);

      case 122:
        return operatorSymbol(stack, (short) 19);

      case 123:
        return operatorSymbol(stack, (short) 20);

      case 124:
        return operatorSymbol(stack, (short) 23);

      case 125:
        return operatorSymbol(stack, (short) 24);

      case 126:
        return operatorSymbol(stack, (short) 21);

      // A lone element is passed up unchanged, not wrapped. Nonterminal 66 therefore holds a plain
      // Expression until case 128 appends a second element and appendArg promotes it to a
      // SequenceNode.
      case 127: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            66,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 128: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.peek()).value;
        SequenceNode s0$replacement;
        // This adds the new element to the list built so far. Because appendArg mutates an
        // existing SequenceNode, the value of the left symbol is grown in place.
        s0$replacement = appendArg(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            66,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Nonterminal 65 is built the same way as 66: a lone element passes through here, and case
      // 130 appends each further one.
      case 129: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            65,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Same append pattern as case 128, but for nonterminal 65: the list, an unread separator,
      // then the new element.
      case 130: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.peek()).value;
        SequenceNode s0$replacement;
        s0$replacement = appendArg(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            65,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Eleven productions lift an already built value into nonterminal 23 unchanged.
      case 131:
      case 132:
      case 133:
      case 134:
      case 135:
      case 136:
      case 137:
      case 138:
      case 139:
      case 140:
      case 141: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            23,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 142: {
        NullNode s0$value;
        // The production has two symbols but carries no expression, so the shared NULL_NODE
        // stands in for its value.
        s0$value = ParseActions.NULL_NODE;
        StackSymbol result = this.context.getFactory().create(
            24,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Three symbols. The inner value at popCount - 1 is passed up as it is, whatever its node
      // type, and the two tokens around it are not read.
      case 143: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        StackSymbol result = this.context.getFactory().create(
            24,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 144: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            68,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Two symbols with no separator: the list so far is one below the top, and the new element
      // on top is appended, growing an existing SequenceNode in place.
      case 145: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.peek()).value;
        SequenceNode s0$replacement;
        s0$replacement = appendArg(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            68,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 146: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        StackSymbol result = this.context.getFactory().create(
            25,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Cases 147 to 150 build two more lists the same way. A lone element passes through as
      // nonterminal 64 or 63, and each further element, after an unread separator, is appended by
      // appendArg.
      case 147: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            64,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 148: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.peek()).value;
        SequenceNode s0$replacement;
        s0$replacement = appendArg(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            64,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 149: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            63,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 150: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.peek()).value;
        SequenceNode s0$replacement;
        s0$replacement = appendArg(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            63,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // One body serves two productions, and the produced id is chosen from the action number: 26
      // for 151 and 55 for 153. The same choice picks 26 or 55 in cases 152 and 154, and 27 or 56
      // in cases 155 and 156.
      case 151:
      case 153: {
        String s0$value;
        s0$value = (String) ((StackSymbol) stack.peek()).value;
        IdentifierAssign s0$replacement;
        // A name with no initializer is bound to the shared UNDEFINED_NODE, not to null.
        s0$replacement = new IdentifierAssign(s0$value, ParseActions.UNDEFINED_NODE);
        StackSymbol result = this.context.getFactory().create(
            actionNumber == 151 ? 26 : 55,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Two symbols: the name at popCount - 1 and the initializer expression on top, with no
      // separate token between them in this production.
      case 152:
      case 154: {
        String s0$value;
        s0$value = (String) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.peek()).value;
        IdentifierAssign s0$replacement;
        s0$replacement = new IdentifierAssign(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            actionNumber == 152 ? 26 : 55,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Two symbols. The leading token is not read, and only the expression on top is passed
      // through.
      case 155:
      case 156: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            actionNumber == 155 ? 27 : 56,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 157: {
        NullNode s0$value;
        s0$value = ParseActions.NULL_NODE;
        StackSymbol result = this.context.getFactory().create(
            28,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Two symbols: the expression one below the top is the value, and the top token only ends
      // the span.
      case 158: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        StackSymbol result = this.context.getFactory().create(
            40,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Five symbols: a leading token at popCount - 4, the condition at popCount - 2 and the body
      // on top. The two-argument ChoiceExpression has no third branch, unlike the one in case 160.
      case 159: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.peek()).value;
        ChoiceExpression s0$replacement;
        s0$replacement = new ChoiceExpression(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            29,
            (StackSymbol) stack.elementAt(popCount - 4),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Seven symbols, spanning from popCount - 6: the condition at popCount - 4, the first body
      // at popCount - 2 and the second body on top. The tokens between them are not read.
      case 160: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 4)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        Expression s2$value;
        s2$value = (Expression) ((StackSymbol) stack.peek()).value;
        ChoiceExpression s0$replacement;
        s0$replacement = new ChoiceExpression(s0$value, s1$value, s2$value);
        StackSymbol result = this.context.getFactory().create(
            29,
            (StackSymbol) stack.elementAt(popCount - 6),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 161: {
        Expression s0$value;
        // The values come from five below and two below the top. Note that they are passed to
        // LoopNode in the opposite order, popCount - 2 first, with kind 2.
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 5)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        LoopNode s0$replacement;
        s0$replacement = new LoopNode(s1$value, s0$value, 2);
        StackSymbol result = this.context.getFactory().create(
            30,
            (StackSymbol) stack.elementAt(popCount - 6),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Five symbols, from popCount - 4. The expression at popCount - 2 and the body on top go to
      // LoopNode in stack order with kind 1, unlike the reversed order in case 161.
      case 162: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.peek()).value;
        LoopNode s0$replacement;
        s0$replacement = new LoopNode(s0$value, s1$value, 1);
        StackSymbol result = this.context.getFactory().create(
            30,
            (StackSymbol) stack.elementAt(popCount - 4),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Four expressions, at popCount - 6, popCount - 4, popCount - 2 and the top, feed LoopNode
      // with kind 0. The two productions differ only in length: 163 starts the span at popCount -
      // 8 and covers nine symbols, while 164 starts at popCount - 9 and covers ten, so 164 has one
      // extra leading symbol.
      case 163:
      case 164: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 6)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 4)).value;
        Expression s2$value;
        s2$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        Expression s3$value;
        s3$value = (Expression) ((StackSymbol) stack.peek()).value;
        LoopNode s0$replacement;
        s0$replacement = new LoopNode(s0$value, s1$value, s2$value, s3$value, 0);
        StackSymbol result = this.context.getFactory().create(
            30,
            (StackSymbol) stack.elementAt(popCount - (actionNumber == 163 ? 8 : 9)),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Three expressions, at popCount - 4, popCount - 2 and the top. Case 165 gives kind 3 with a
      // span from popCount - 6; case 166 gives kind 4 with one more leading symbol, spanning from
      // popCount - 7.
      case 165:
      case 166: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 4)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        Expression s2$value;
        s2$value = (Expression) ((StackSymbol) stack.peek()).value;
        LoopNode s0$replacement;
        s0$replacement = new LoopNode(s0$value, s1$value, s2$value, actionNumber == 165 ? 3 : 4);
        StackSymbol result = this.context.getFactory().create(
            30,
            (StackSymbol) stack.elementAt(popCount - (actionNumber == 165 ? 6 : 7)),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Two symbols. The shared CONTINUE_STATEMENT is returned, so the value carries nothing from
      // this occurrence; case 168 does the same with BREAK_STATEMENT.
      case 167: {
        ContinueStatement s0$value;
        s0$value = ParseActions.CONTINUE_STATEMENT;
        StackSymbol result = this.context.getFactory().create(
            33,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 168: {
        BreakStatement s0$value;
        s0$value = ParseActions.BREAK_STATEMENT;
        StackSymbol result = this.context.getFactory().create(
            32,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 169: {
        Expression s0$value;
        // Three symbols. The expression at popCount - 1 becomes the returned value, and the top
        // token only ends the span.
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        ReturnStatement s0$replacement;
        s0$replacement = new ReturnStatement(s0$value);
        StackSymbol result = this.context.getFactory().create(
            41,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Unlike break and continue, each bare return gets a fresh ReturnStatement built with no
      // expression.
      case 170: {
        ReturnStatement s0$value;
        s0$value = new ReturnStatement();
        StackSymbol result = this.context.getFactory().create(
            41,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 171: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        ExpressionEvaluator s1$value;
        s1$value = (ExpressionEvaluator) ((StackSymbol) stack.peek()).value;
        SwitchStatement s0$replacement;
        // The span starts four below the top. The head expression is two below the top, and the
        // ExpressionEvaluator list is on top.
        s0$replacement = new SwitchStatement(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            31,
            (StackSymbol) stack.elementAt(popCount - 4),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Three symbols. The ExpressionEvaluator in the middle is passed up unchanged as nonterminal
      // 60.
      case 172: {
        ExpressionEvaluator s0$value;
        s0$value = (ExpressionEvaluator) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        StackSymbol result = this.context.getFactory().create(
            60,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 173: {
        ExpressionEvaluator s0$value;
        s0$value = (ExpressionEvaluator) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        CaseClause s1$value;
        s1$value = (CaseClause) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        ExpressionEvaluator s0$replacement;
        // The value returned by append is the one used, which keeps this correct whether append
        // mutates the ExpressionEvaluator or returns a new one. The CaseClause here is one below the top, and the
        // top symbol is only a closing token.
        s0$replacement = s0$value.append(s1$value);
        StackSymbol result = this.context.getFactory().create(
            60,
            (StackSymbol) stack.elementAt(popCount - 3),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 174: {
        CaseClause s0$value;
        s0$value = (CaseClause) ((StackSymbol) stack.peek()).value;
        ExpressionEvaluator s0$replacement;
        // The first CaseClause starts a new ExpressionEvaluator, and cases 173 and 175 extend it.
        s0$replacement = new ExpressionEvaluator(s0$value);
        StackSymbol result = this.context.getFactory().create(
            61,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Two symbols with no separator: the CaseClause on top is appended to the evaluator one
      // below the top.
      case 175: {
        ExpressionEvaluator s0$value;
        s0$value = (ExpressionEvaluator) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        CaseClause s1$value;
        s1$value = (CaseClause) ((StackSymbol) stack.peek()).value;
        ExpressionEvaluator s0$replacement;
        s0$replacement = s0$value.append(s1$value);
        StackSymbol result = this.context.getFactory().create(
            61,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Four symbols, from popCount - 3: a leading token, the match expression at popCount - 2, an
      // unread token at popCount - 1, and the body on top.
      case 176: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.peek()).value;
        CaseClause s0$replacement;
        s0$replacement = new CaseClause(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            57,
            (StackSymbol) stack.elementAt(popCount - 3),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Three symbols, and only the body on top is read. The single-argument CaseClause carries no
      // match expression and is produced under nonterminal 58 rather than 57.
      case 177: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        CaseClause s0$replacement;
        s0$replacement = new CaseClause(s0$value);
        StackSymbol result = this.context.getFactory().create(
            58,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Three symbols: a leading token, the body at popCount - 1 and a CatchClause on top. Case
      // 179 has the same shape with a plain Expression on top, so the two calls differ only in the
      // static type of the second argument.
      case 178: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        CatchClause s1$value;
        s1$value = (CatchClause) ((StackSymbol) stack.peek()).value;
        TryStatement s0$replacement;
        s0$replacement = new TryStatement(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            43,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 179: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.peek()).value;
        TryStatement s0$replacement;
        s0$replacement = new TryStatement(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            43,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 180: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        CatchClause s1$value;
        s1$value = (CatchClause) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        Expression s2$value;
        s2$value = (Expression) ((StackSymbol) stack.peek()).value;
        TryStatement s0$replacement;
        // This is the three-argument form of cases 178 and 179, with both the CatchClause and the
        // trailing expression present.
        s0$replacement = new TryStatement(s0$value, s1$value, s2$value);
        StackSymbol result = this.context.getFactory().create(
            43,
            (StackSymbol) stack.elementAt(popCount - 3),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Five symbols, from popCount - 4. The caught name is a raw String at popCount - 2 and is
      // not interned; the handler body is on top.
      case 181: {
        String s0$value;
        s0$value = (String) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.peek()).value;
        CatchClause s0$replacement;
        s0$replacement = new CatchClause(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            59,
            (StackSymbol) stack.elementAt(popCount - 4),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Two symbols. The leading token is not read, and the expression on top passes through as
      // nonterminal 44.
      case 182: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            44,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 183: {
        String s0$value;
        s0$value = (String) ((StackSymbol) stack.elementAt(popCount - 6)).value;
        ArgumentList s1$value;
        s1$value = (ArgumentList) ((StackSymbol) stack.elementAt(popCount - 4)).value;
        Expression s2$value;
        s2$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        BodyExpression s0$replacement;
        // This production has eight symbols. The name is six below the top, the ArgumentList four
        // below, and the body one below; the remaining symbols carry no values.
        s0$replacement = new BodyExpression(s0$value, s1$value, s2$value);
        // The span reaches popCount - 7, one symbol further than the name at popCount - 6, so one
        // leading token is consumed without being read.
        StackSymbol result = this.context.getFactory().create(
            34,
            (StackSymbol) stack.elementAt(popCount - 7),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Seven symbols, from popCount - 6. The layout matches case 183 without the name, so the
      // two-argument BodyExpression receives only the list at popCount - 4 and the body at
      // popCount - 1.
      case 184: {
        ArgumentList s0$value;
        s0$value = (ArgumentList) ((StackSymbol) stack.elementAt(popCount - 4)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        BodyExpression s0$replacement;
        s0$replacement = new BodyExpression(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            35,
            (StackSymbol) stack.elementAt(popCount - 6),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 185: {
        String s0$value;
        s0$value = (String) ((StackSymbol) stack.peek()).value;
        ArgumentList s0$replacement;
        // Each String token is wrapped as a StringLiteral before it goes into the ArgumentList. Case
        // 186 appends further tokens the same way.
        s0$replacement = new ArgumentList(new StringLiteral(s0$value));
        StackSymbol result = this.context.getFactory().create(
            73,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      // Three symbols: the list, an unread separator and a String token on top. As in case 17, the
      // list returned by add is the one kept.
      case 186: {
        ArgumentList s0$value;
        s0$value = (ArgumentList) ((StackSymbol) stack.elementAt(popCount - 2)).value;
        String s1$value;
        s1$value = (String) ((StackSymbol) stack.peek()).value;
        s0$value = s0$value.add(new StringLiteral(s1$value));
        StackSymbol result = this.context.getFactory().create(
            73,
            (StackSymbol) stack.elementAt(popCount - 2),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Empty form of nonterminal 73. Its value is null, not an empty ArgumentList, so code that
      // reads 73 must handle null.
      case 187: {
        StackSymbol result = this.context.getFactory().create(
            73,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            null);
        return result;
      }

      // A single symbol mapped to the shared UNDEFINED_NODE. Case 189 is the other form of the
      // same id 36 and passes an expression through instead.
      case 188: {
        UndefinedNode s0$value;
        s0$value = ParseActions.UNDEFINED_NODE;
        StackSymbol result = this.context.getFactory().create(
            36,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 189: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            36,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      case 190: {
        // This reduction has a side effect on this ParseActions' own factory, which differs from
        // the factory used to build the symbol below. The root is set before the symbol is
        // created, and the symbol itself carries a null value. Case 190 passes the shared
        // NULL_NODE, and case 191 passes the parsed expression.
        this.factory.setRoot(ParseActions.NULL_NODE);
        StackSymbol result = this.context.getFactory().create(
            37,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            null);
        return result;
      }

      // Code that needs the parsed tree must fetch it through getFactory on this object, because
      // the symbol returned from this reduction carries nothing.
      case 191: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        this.factory.setRoot(s0$value);
        StackSymbol result = this.context.getFactory().create(
            37,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            null);
        return result;
      }

      case 192: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            69,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // Two symbols with no separator: the next element on top is appended to the list one below.
      // This matches case 145 but produces nonterminal 69.
      case 193: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 1)).value;
        Expression s1$value;
        s1$value = (Expression) ((StackSymbol) stack.peek()).value;
        SequenceNode s0$replacement;
        s0$replacement = appendArg(s0$value, s1$value);
        StackSymbol result = this.context.getFactory().create(
            69,
            (StackSymbol) stack.elementAt(popCount - 1),
            (StackSymbol) stack.peek(),
            s0$replacement);
        return result;
      }

      case 194:
      case 195: {
        Expression s0$value;
        s0$value = (Expression) ((StackSymbol) stack.peek()).value;
        StackSymbol result = this.context.getFactory().create(
            38,
            (StackSymbol) stack.peek(),
            (StackSymbol) stack.peek(),
            s0$value);
        return result;
      }

      // All numbers from 0 to 195 have a case above. Any other number ends the parse with this
      // checked Exception instead of producing a symbol.
      default:
        throw new Exception("Invalid action number found in internal parse table");

    }

  }

  /**
   * Builds a binary operation from the operand two slots below the top and the operand
   * on top of the stack.
   */
  private StackSymbol binary(Stack stack, int popCount, int symbol, short operator) {
    // The operator token at popCount - 1 between the operands is never read; the code passed in,
    // not the token, fixes the operator.
    Expression s0$value;
    s0$value = (Expression) ((StackSymbol) stack.elementAt(popCount - 2)).value;
    Expression s1$value;
    s1$value = (Expression) ((StackSymbol) stack.peek()).value;
    BinaryExpr s0$replacement;
    s0$replacement = new BinaryExpr(s0$value, operator, s1$value);
    StackSymbol result = this.context.getFactory().create(
        symbol,
        (StackSymbol) stack.elementAt(popCount - 2),
        (StackSymbol) stack.peek(),
        s0$replacement);
    return result;
  }

  /**
   * Builds the assignment operator symbol carrying the given operator code.
   */
  private StackSymbol operatorSymbol(Stack stack, short operator) {
    Short s0$value;
    // A new Short is boxed on every call. Cases 112 and 114 cast this value back with (Short), so
    // the value placed here must stay a Short.
    s0$value = new Short(operator);
    // Single-symbol production: the operator token on top forms both span ends, and its own token
    // value is ignored in favour of the code passed in.
    StackSymbol result = this.context.getFactory().create(
        0,
        (StackSymbol) stack.peek(),
        (StackSymbol) stack.peek(),
        s0$value);
    return result;
  }

}
