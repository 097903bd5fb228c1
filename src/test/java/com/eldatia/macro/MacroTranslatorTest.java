/*
 * Tests MacroTranslator and the MacroExpand command line on a grammar that maps macro names to the
 * two nested node classes. Macro prints its arguments, switches and statement type, so each output
 * shows how a line was parsed. Value prints its argument in the same way. translate() writes the
 * grammar and a template to the temporary folder and returns the printed translation. The error
 * tests compare ParseException messages, which end with the line number.
 */
package com.eldatia.macro;

import static org.junit.Assert.*;

import com.eldatia.build.MacroExpand;
import com.eldatia.macro.ast.AstException;
import com.eldatia.macro.ast.Expression;
import com.eldatia.macro.ast.Statement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The macro translator, run through its entry points on a small grammar.
 */
public class MacroTranslatorTest {

    /**
     * A nested class's binary name is the outer name, a $, then the inner name, so this prefix
     * plus Macro or Value names the node classes.
     */
    private static final String T = "com.eldatia.macro.MacroTranslatorTest$";

    /**
     * A rule is a name, argument kinds, then -> and a class; the arrowless say line declares say's
     * switches, which rules() shows reaching setName and setQuiet.
     */
    private static final String GRAMMAR =
        "# test grammar\n"
        + "say <symbol> -> " + T + "Macro\n"
        + "say -name <symbol> -quiet\n"
        + "each <symbol> in <brace> -> " + T + "Macro\n"
        + "block <code> -> " + T + "Macro\n"
        + "list <*> -> " + T + "Macro\n"
        + "val <symbol> -> " + T + "Value\n";

    /** A statement that prints its arguments and switches. */
    public static class Macro extends Statement {
        private String text;
        private Statement[] body;

        /**
         * The arguments pick the constructor: one symbol gives Macro(String), symbol and brace
         * give Macro(String, String), <*> gives the String[] form and <code> the Statement[] form.
         */
        public Macro(String a) { text = a; }
        public Macro(String a, String b) { text = a + "|" + b; }
        public Macro(String[] rest) { text = String.join("|", rest); }
        public Macro(Statement[] body) { this.body = body; text = "block"; }
        public void setName(String name) { text += " name=" + name; }
        public void setQuiet() { text += " quiet"; }

        public void codeGen(PrintStream out) throws AstException {
            // stmtType is 1 for a line macro and 0 inside brackets, so <hi:1> marks a statement at
            // line start.
            out.print("<" + text + ":" + stmtType + ">");
            for (int i = 0; body != null && i < body.length; i++) {
                body[i].codeGen(out);
            }
        }
    }

    /** An expression that prints its argument. */
    public static class Value extends Expression {
        private String name;

        public Value(String name) { this.name = name; }

        public void codeGen(PrintStream out) {
            out.print("value(" + name + ")");
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    private String translate(String text) throws Exception {
        MacroTranslator mt = new MacroTranslator(write("g.grammar", GRAMMAR).getPath());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        mt.translate(write("in.acsj", text).getPath(), new PrintStream(buf, true));
        return buf.toString();
    }

    private void assertParseError(String expected, String text) throws Exception {
        try {
            translate(text);
            fail(text);
        } catch (ParseException e) {
            assertEquals(expected, e.getMessage());
        }
    }

    @Test
    public void mainWritesJavaAndJspBesideSources() throws Exception {
        File grammar = write("g.grammar", GRAMMAR);
        File acsj = write("p/X.acsj", "class X {\n  say hi\n}\n");
        File ajp = write("p/Y.ajp", "<p>[val x]</p>\n");
        MacroTranslator.main(new String[] {grammar.getPath(), acsj.getPath(), ajp.getPath()});
        assertEquals("class X {\n  <hi:1>\n}\n", read(new File(tmp.getRoot(), "p/X.java")));
        assertEquals("<p> value(x)</p>\n", read(new File(tmp.getRoot(), "p/Y.generated.jsp")));
    }

    @Test
    public void rules() throws Exception {
        // Two spaces precede value(b): the text's own space plus one written before the
        // expression, as main's <p> value(x) also shows.
        assertEquals("a  value(b) c\n", translate("a [val b] c\n"));
        assertEquals("<hi name=bob quiet:1>\n", translate("say -name bob -quiet hi\n"));
        // Only the outer braces are stripped, so {{y}} arrives as {y}.
        assertEquals("<x|{y}:1>\n", translate("each x in {{y}}\n"));
        assertEquals("<block:1>\n<in:1>\n\n", translate("block {\nsay in\n}\n"));
        assertEquals("<a|b|c:1>\n", translate("list a b c\n"));
    }

    @Test
    public void errors() throws Exception {
        assertParseError("Incorrect number of arguments to say (line 2)", "x\nsay\n");
        assertParseError("Incorrect syntax for each (in is missing) (line 1)", "each x on {y}\n");
        assertParseError("Invalid switch -loud for say (line 1)", "say -loud hi\n");
        assertParseError("say is not an Expression (line 1)", "a [say hi]\n");
        // The grammar is checked in the constructor; a name with no arguments or arrow fails, and
        // the comment line counts toward the line number.
        write("bad.grammar", "# one\nbad\n");
        try {
            new MacroTranslator(new File(tmp.getRoot(), "bad.grammar").getPath());
            fail();
        } catch (ParseException e) {
            assertEquals("Bad proc description. (line 2)", e.getMessage());
        }
    }

    @Test
    public void macroExpandTranslatesTree() throws Exception {
        File grammar = write("g.grammar", GRAMMAR);
        File src = write("src/a/X.acsj", "say hi\n").getParentFile().getParentFile();
        write("src/Y.ajp", "say yo\n");
        File dst = new File(tmp.getRoot(), "dst");
        MacroExpand.main(new String[] {"-grammar", grammar.getPath(), "-sourcedir", src.getPath(),
                                       "-destdir", dst.getPath()});
        assertEquals("<hi:1>\n", read(new File(dst, "a/X.java")));
        assertEquals("<yo:1>\n", read(new File(dst, "Y.generated.jsp")));

        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            // "-v" has no value, and the option after it still counts.
            MacroExpand.main(new String[] {"-v", "-grammar", grammar.getPath(), "-sourcedir", src.getPath()});
        } finally {
            System.setErr(old);
        }
        // A missing -destdir is printed to standard error and not thrown, hence the captured
        // System.err.
        assertEquals("-destdir is required\n", err.toString());
    }
}
