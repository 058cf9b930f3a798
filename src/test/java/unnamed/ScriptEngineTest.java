/*
 * Tests the script engine singleton by running scripts against a fresh global object set as its
 * context before each test. The run helper evaluates a script in a new scope and returns its
 * result as a string, and errorCode returns the code of the ScriptException a script must throw.
 * Top-level variables and unqualified assignments are read back through the global object. Some
 * tests touch shared JVM state: the timer table and the default time zone, which is restored
 * afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;

public class ScriptEngineTest {
    /**
     * The engine is one shared instance, so the setContext call in setUp is what keeps tests
     * apart.
     */
    private final ScriptEngine engine = ScriptEngine.getInstance();
    private ScriptObject global;

    @Before
    public void setUp() {
        // Globals written by scripts, such as hits, done or leaked, land here, and the assertions
        // read them with global.get.
        global = new ScriptObject();
        engine.setContext(global);
    }

    private String run(String script) throws ScriptException {
        ScriptValue value = engine.evaluateWithBlock(script, engine.createScope());
        // The script's result is its last evaluated value, as in "x = 1" giving "1"; a null result
        // is passed on as null rather than converted.
        return value == null ? null : value.toStringValue();
    }

    private int errorCode(String script) {
        try {
            run(script);
        } catch (ScriptException e) {
            return e.getErrorCode();
        }
        fail("no error: " + script);
        // Never reached, since fail throws, but the compiler needs a return here.
        return -1;
    }

    @Test
    public void pageScriptAndHandlers() throws Exception {
        // typeof document inside the page script gives "object", and the action bump() raises the
        // page-level n from 1 to 2, which doc.get then reads.
        String page = "<clip-doc name='p'><script>this.seen = typeof document; var n = 1;"
                + " function bump() { n = n + 1; }</script><clip id='b' actions='bump()'/></clip-doc>";
        Document doc = new ClipParser().parseDocument(new ByteArrayInputStream(page.getBytes()), "resource:///p.mcd");
        ((ClipElement) doc.findById("b")).fireAction();
        assertEquals("object", doc.get("seen").toStringValue());
        assertEquals("2", doc.get("n").toStringValue());

        ScriptObject element = new ScriptObject();
        element.put("id", new StringValue("btn"));
        // The parameter is named event, and element is bound as this; hits has no var, so it lands
        // on the global as "btn" + 5 = "btn5".
        ScriptFunction handler = engine.createFunction("hits = this.id + event.key", new String[]{"event"}, element);
        ScriptObject event = new ScriptObject();
        event.put("key", new NumberValue(5));
        handler.invoke(new ScriptValue[]{event}, element);
        assertEquals("btn5", global.get("hits").toStringValue());
    }

    @Test
    public void functionsClosuresObjectsAndArrays() throws Exception {
        // Each call to next shares the captured c, so two calls leave 2 as the result.
        assertEquals("2", run("function counter() { var c = 0; return function() { c++; return c; }; }"
                + " var next = counter(); next(); next();"));
        assertEquals("12", run("var o = {a: 1, 'b': {c: 2}, f: function(x) { return this.a + x; }}; o.f(9) + o.b.c;"));
        assertEquals("4:1,20,3,4", run("var a = [1, 2, 3]; a[1] = 20; a.push(4); a.length + ':' + a;"));
        assertEquals("7", run("function P(n) { this.n = n; } var p = new P(7); p.n;"));
        assertEquals("5,2", run("var s = new String('ab'); s.x = 5; s.x + ',' + s.length;"));
        // With base 10, call gives 10+1+2 = 13 and apply gives 10+3+4 = 17.
        assertEquals("13,17", run("function add(a, b) { return this.base + a + b; } var b = {base: 10};"
                + " add.call(b, 1, 2) + ',' + add.apply(b, [3, 4]);"));
    }

    @Test
    public void loopsSwitchBreakAndContinue() throws Exception {
        assertEquals("6", run("var s = 0; for (var i = 0; i < 4; i++) s += i; s;"));
        // for-in over an array yields the index keys, so r becomes "0a1b".
        assertEquals("0a1b", run("var r = ''; var a = ['a', 'b']; for (var i in a) r += i + a[i]; r;"));
        assertEquals("x", run("var k; for (k in {x: 1}) ; k;"));
        assertEquals("8", run("var d = 0; do { d += 2; } while (d < 7); d;"));
        assertEquals("3", run("var w = 0; while (w < 3) w++; w;"));
        // sw(2) falls through from case 2 into case 3 until break, giving "twothree"; sw(9)
        // reaches default, giving "d".
        assertEquals("twothree|d", run("function sw(v) { var r = ''; switch (v) { case 1: r += 'one';"
                + " case 2: r += 'two'; case 3: r += 'three'; break; default: r += 'd'; } return r; }"
                + " sw(2) + '|' + sw(9);"));
        assertEquals("3", run("var c = 0; for (var i = 0; i < 3; i++) { for (var j = 0; j < 3; j++) {"
                + " if (j == 1) break; c++; } } c;"));
        // continue skips the '.', and break leaves only the switch: i=0 "0.", i=1 nothing, i=2
        // "2.", i=3 ".", i=4 "4.".
        assertEquals("0.2..4.", run("var out = ''; for (var i = 0; i < 5; i++) { switch (i) { case 1: continue;"
                + " case 3: break; default: out += i; } out += '.'; } out;"));
        // Odd n continue, so s = 2 + 4 = 6 before n = 6 breaks out.
        assertEquals("6", run("var n = 0, s = 0; while (true) { n++; if (n > 5) break; if (n % 2) continue; s += n; } s;"));
    }

    @Test
    public void tryCatchFinally() throws Exception {
        // Calling an undefined name throws an error whose code is 5; finally still runs and
        // appends '!'.
        assertEquals("5!", run("var m; try { missing(); } catch (e) { m = e.code; } finally { m += '!'; } m;"));
        assertEquals("3", run("var r; try { missing(); } catch (e) { e = 3; r = e; } r;"));
        // With no catch the error still escapes with code 5, but finally has already set done.
        assertEquals(5, errorCode("try { missing(); } finally { done = true; }"));
        assertEquals("true", global.get("done").toStringValue());
    }

    @Test
    public void typeofDeleteAndIn() throws Exception {
        assertEquals("undefined,object,string,function,number",
                run("var q; function f() {} typeof q + ',' + typeof null + ',' + typeof 'x' + ',' + typeof f + ',' + typeof 1;"));
        assertEquals("true,false,undefined", run("var o = {v: 1}; var had = 'v' in o; delete o.v;"
                + " had + ',' + ('v' in o) + ',' + typeof o.v;"));
    }

    @Test
    public void eval() throws Exception {
        assertEquals("42", run("var x = 6; eval('x * 7');"));
    }

    @Test
    public void mathDateAndString() throws Exception {
        assertEquals("11", run("Math.max(2, 9) + Math.floor(2.5);"));
        // 86400000 ms is one day after the epoch, so the UTC date is the 2nd.
        assertEquals("86400000,2", run("var d = new Date(86400000); d.getTime() + ',' + d.getUTCDate();"));
        assertEquals("2001", run("var d = new Date(86400000); d.setYear(2001); d.getYear();"));
        TimeZone zone = TimeZone.getDefault();
        // Local Date fields follow the JVM default zone, so it is fixed here and put back in
        // finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            // 1700000000000 ms is 22:13:20 UTC, which is 23 in Paris; setUTCHours(10) gives local
            // hour 11.
            assertEquals("23,22,11", run("var p = new Date(1700000000000); var h = p.getHours() + ',' + p.getUTCHours();"
                    + " p.setUTCHours(10); h + ',' + p.getHours();"));
            assertEquals("Tue, 14 Nov 2023 22:13:20 GMT,-60", run("var p = new Date(1700000000000);"
                    + " p.toUTCString() + ',' + p.getTimezoneOffset();"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // A date string with no time parses to midnight, so the four fields add up to 0.
        assertEquals("0,0", run("var d = new Date('Nov 14 2023'); d.getHours() + d.getMinutes() + d.getSeconds()"
                + " + d.getMilliseconds() + ',' + new Date('Nov 14 2023 10:20:30').getMilliseconds();"));
        // '-5' * 2 converts to -10, '1.5' | 0 truncates to 1, and parseInt skips leading space and
        // stops at the first non-digit.
        assertEquals("a-b-c,-10,1,12,1,NaN", run("'abc'.split('').join('-') + ',' + '-5' * 2 + ',' + ('1.5' | 0)"
                + " + ',' + parseInt(' 12px') + ',' + parseInt('1.5') + ',' + parseInt('x');"));
        assertEquals(",NaN,bc,abc", run("'ab'.charAt(2) + ',' + 'ab'.charCodeAt(2) + ',' + 'abc'.substr(1, 9) + ','"
                + " + 'abc'.substring(0, 10);"));
        assertEquals("HELLO,4,el,2", run("'hello'.toUpperCase() + ',' + 'hello world'.indexOf('o') + ','"
                + " + 'hello'.substring(1, 3) + ',' + 'a,b'.split(',').length;"));
    }

    @Test
    public void timers() throws Exception {
        // A setInterval with no delay and a setTimeout with a negative delay are still expected to
        // fire.
        run("var ticks = 0; var id = setInterval('ticks++', 10); var t = setTimeout('once = 1', 10);"
                + " var zero = 0; var z = setInterval('zero++'); setTimeout('late = 1', -5);");
        Thread.sleep(200);
        run("clearInterval(id); clearInterval(z); var stopped = ticks;");
        // Once it has fired, a one-shot timeout no longer has an entry under its id in
        // TIMERS.timers.
        assertEquals(false, ScriptEngine.TIMERS.timers.containsKey(Integer.valueOf(global.get("t").toInt())));
        assertEquals(true, global.get("zero").toInt() > 0);
        assertEquals("1", global.get("late").toStringValue());
        Thread.sleep(100);
        assertEquals("1", global.get("once").toStringValue());
        // After clearInterval no further ticks arrive during the extra 100 ms.
        assertEquals(global.get("stopped").toStringValue(), global.get("ticks").toStringValue());
        assertEquals(true, global.get("ticks").toInt() > 1);
    }

    @Test
    public void newFunction() throws Exception {
        assertEquals("5", run("var F = new Function('return 2 + 3;'); F();"));
        assertEquals("25", run("var G = new Function('return 5 * 5'); G();"));
        // The body is compiled when the Function is constructed, so the syntax error (code 2) is
        // thrown there.
        assertEquals(2, errorCode("new Function('return (;');"));
    }

    @Test
    public void template() throws Exception {
        ContentWriter page = TemplateLoader.newTemplate("ISO-8859-1");
        // The é is written in ISO-8859-1 and must come back unchanged; <%= %> emits a value, while
        // <% %> code can wrap literal text in a loop.
        String text = "<p>\u00e9\\d<%= 1 + 2 %></p><% for (var i = 0; i < 3; i++) { %>[<%= i %>]<% } %>"
                + "<% page.contentType = 'text/x'; %>\"q\"";
        TemplateLoader.runTemplate(new ByteArrayInputStream(text.getBytes("ISO-8859-1")), page, "ISO-8859-1");
        assertEquals("<p>\u00e9\\d3</p>[0][1][2]\"q\"", page.out.toString().trim());
        assertEquals("text/x", page.contentType);
        // With no page.contentType the output is text, even under the template's own extension.
        new ScriptHandler().register();
        assertEquals("3", new ScriptHandler().parse(new ByteArrayInputStream("<%= 1 + 2 %>".getBytes()),
                new ContentLoader("resource:///t.jst")).toString().trim());
    }

    @Test
    public void operators() throws Exception {
        // -7 % 3 takes the dividend's sign (-1), 7 / 2 is not truncated (3.5), and 1 << 3 | 1 is
        // 9.
        assertEquals("7,9,4,-1,3.5,2", run("1 + 2 * 3 + ',' + (1 << 3 | 1) + ',' + (8 >>> 1) + ',' + (-7 % 3)"
                + " + ',' + 7 / 2 + ',' + (6 & 3);"));
        // j takes 5 before the increment, k takes 7 after the second one, and y is 12 % 5 = 2.
        assertEquals("5,7,7,2", run("var i = 5; var j = i++; var k = ++i; var y = 3; y *= 4; y %= 5; j + ',' + k + ',' + i + ',' + y;"));
        assertEquals("x3,true,false,true,-6", run("'x' + (1 + 2) + ',' + ('b' > 'a') + ',' + (1 === '1') + ','"
                + " + (2 == 2 && 1 != 2) + ',' + ~5;"));
        // 0x1F + 1.5e1 + .5 = 31 + 15 + 0.5 = 46.5, and both comment styles are skipped.
        assertEquals("46.5,\"A\t", run("// comment\n0x1F + 1.5e1 + .5 /* comment */ + ',' + '\\\"\\u0041\\t';"));
    }

    @Test
    public void scopes() throws Exception {
        // The inner var g shadows the outer g, while leaked, having no var, becomes a global.
        assertEquals("5,0,1", run("var g = 0; function f() { var g = 5; leaked = 1; return g; } f() + ',' + g + ',' + leaked;"));
        assertEquals("[Object]", run("this;"));
    }

    @Test
    public void controlFlow() throws Exception {
        assertEquals("4", run("return 4;"));
        assertEquals("b", run("if (1 > 2) 'a'; else if (false) 'c'; else 'b';"));
        assertEquals("1", run("x = 1 // no semicolon at the end"));
        // f has no var, so it stays on the global for the next run.
        run("f = function() { return 3; }");
        assertEquals("3", run("f()"));
        assertEquals("120", run("function fact(n) { if (n <= 1) return 1; return n * fact(n - 1); } fact(5);"));
    }

    @Test
    public void errors() throws Exception {
        // The asserts pair code 2 with parse errors, 1 with an unterminated string or a stray '#',
        // 5 with an undefined name, and 14 with calling a number.
        assertEquals(2, errorCode("1 +;"));
        assertEquals(2, errorCode("function f( { }"));
        assertEquals(1, errorCode("x = 'open;"));
        assertEquals(1, errorCode("a = 1 # 2;"));
        assertEquals(5, errorCode("nothing + 1;"));
        assertEquals(14, errorCode("var n = 1; n();"));
        try {
            // createFunction parses its body at once, even with null parameters and this.
            engine.createFunction("go(", null, null);
            fail();
        } catch (ScriptException e) {
            assertEquals(2, e.getErrorCode());
        }
    }
}
