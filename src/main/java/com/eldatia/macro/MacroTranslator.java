package com.eldatia.macro;

import com.eldatia.macro.ast.AstException;
import com.eldatia.macro.ast.Code;
import com.eldatia.macro.ast.Statement;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.oro.text.perl.Perl5Util;

/**
 * Translates AJP to JSP, and ACSJ to Java.
 */
public class MacroTranslator {

    public static final String cvsId = "MacroTranslator.java,v 1.3 2001/01/12 19:22:01 devuser1 Exp";

    /** The extension for generated JSP files */
    public static final String jsp_extension = ".generated.jsp";

    /** Argument type codes used in grammar specs */
    public static final int SYMBOL = -1;
    /**
     * Spec codes are negative so they never collide with keyword codes, which are indexes (0 and
     * up) into the keywords vector.
     */
    public static final int BRACE = -2;
    public static final int CODE = -3;
    public static final int VARARGS = -4;
    public static final int EXISTS = -5;

    /**
     * Maps each statement name to an int[][] holding every accepted argument layout for it, in the
     * order the grammar file lists them.
     */
    public Hashtable specs;
    /**
     * Maps each statement name to the Class built for it; a later grammar line for the same name
     * replaces the earlier class.
     */
    public Hashtable classes;
    /**
     * Maps a statement name to a Hashtable from switch text (for example "-name") to its Integer
     * type code.
     */
    public Hashtable switches;
    /**
     * Keyword strings from all rules; a spec entry of 0 or more is an index into this vector.
     */
    public Vector keywords;

    /**
     * Creates a new MacroTranslator that will use the grammar
     * defined in the <code>configFile</code>.
     *
     * @param configFile the name of the grammar file
     */
    public MacroTranslator(String configFile)
        throws IOException, ClassNotFoundException, ParseException {
        readConfig(configFile);
    }


    /**
     * Reads the configuration (grammar) file for this
     * translator.
     *
     * @param configFile the name of the grammar file
     * @exception IOException if the configFile cannot be read
     * @exception ParseException if the configFile isn't formatted properly
     * @exception ClassNotFoundException if a class named in a grammar rule
     * can't be found.
     */
    private void readConfig(String configFile)
        throws IOException, ParseException, ClassNotFoundException {
        specs = new Hashtable();
        classes = new Hashtable();
        switches = new Hashtable();
        keywords = new Vector();

        String[] lines = readLines(configFile);

        for (int i=0; i<lines.length; i++) {
            // ignore lines that begin with '#' and lines that contain
            // only whitespace
            String line = lines[i].trim();
            if (line.startsWith("#")) continue;
            if (line.length() == 0) continue;

            // a line defines either a new statement or a default switch
            //New Rule: if the first thing after the command name is not
            //-, this is a new statement.  Else, it's a default switch
            Perl5Util util = new Perl5Util();
            ArrayList tokens = new ArrayList();
            util.split(tokens, "/[ \t]+/", line);
            // tokens is the list of words in the line
            String[] words = new String[tokens.size()];
            tokens.toArray(words);

            // first we'll do statements:
            if (words.length < 2)
                throw new ParseException("Bad proc description.", i + 1);
            // first word is the statement name
            int index = 0;
            String stmt = words[index++];
            // A word starting with '-' marks a switch line, unless it is "->", which ends a rule
            // that has no arguments. A one-character "-" throws StringIndexOutOfBoundsException
            // here.
            if (words[index].charAt(0) == '-' &&
                words[index].charAt(1) != '>') {
                // if word is a switch spec, handle switches
                while (index < words.length) {
                    String sw = words[index++];
                    // A switch with no type word after it only needs to be present; EXISTS is also
                    // used when the next word is another switch.
                    int type = EXISTS;
                    if (index < words.length) {
                        String w = words[index++];
                        if (w.equals("<symbol>")) {
                            type = SYMBOL;
                        } else if (w.equals("<brace>")) {
                            type = BRACE;
                        } else if (w.equals("<code>")) {
                            type = CODE;
                        } else if (w.charAt(0) != '-'){
                            throw new ParseException
                                ("Invalid switch type " + w, i + 1);
                        } else {
                            // The word after the switch is itself a switch, so step back and read
                            // it on the next pass.
                            index--;
                        }
                    }
                    if (switches.get(stmt) == null) {
                        switches.put(stmt, new Hashtable());
                    }
                    ((Hashtable)switches.get(stmt)).put(sw, new Integer(type));
                }
                continue;
            }
            // A rule needs at least a name, "->" and a class name.
            if (words.length < 3)
                throw new ParseException("Bad proc description.", i + 1);

            // compute array size
            int size = words.length - 2 - index;
            int[] spec = new int[size];
            for (int j=0;j<spec.length;j++) {
                String w = words[index++];
                if (w.equals("<symbol>")) {
                    spec[j] = SYMBOL;
                } else if (w.equals("<brace>")) {
                    spec[j] = BRACE;
                } else if (w.equals("<code>")) {
                    spec[j] = CODE;
                } else if (w.equals("<*>")) {
                    spec[j] = VARARGS;
                } else {
                    // else it's a keyword
                    spec[j] = keywords.size();
                    keywords.add(w);
                }
            }

            // if the statement is already in the hashtable,
            // add the new spec (otherwise create a new spec list
            // for the statement)
            if (specs.get(stmt) == null) {
                int[][] holder = new int[][] {spec};
                specs.put(stmt, holder);
            } else {
                int[][] allSpecs = (int[][])specs.get(stmt);
                int[][] newSpecs = new int[allSpecs.length+1][];
                System.arraycopy(allSpecs, 0, newSpecs, 0, allSpecs.length);
                newSpecs[allSpecs.length] = spec;
                specs.put(stmt, newSpecs);
            }

            // skip the '->'
            index++;

            // get the class name
            classes.put(stmt, Class.forName(words[index]));
        }
    }

    /**
     * Returns the contents of the file as an array of lines.
     *
     * @param fileName the name of the file to read. Lines are
     * split after each '\n' character.
     * @return an array of String objects, one for each line
     * in the file
     */
    private String[] readLines(String fileName)
        throws IOException {
        int[] lineLength = new int[1];
        // readFile returns a buffer that is larger than its content, so only the first
        // lineLength[0] characters are used.
        char[] lines = readFile(fileName, lineLength);
        Vector v = new Vector();
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<lineLength[0];i++) {
            sb.append(lines[i]);
            // The '\n' is kept at the end of each line. A '\r' stays in the text and is later
            // removed by trim().
            if (lines[i] == '\n') {
                v.add(sb.toString());
                sb.setLength(0);
            }
        }
        // Keeps a final line that has no trailing newline.
        if (sb.length() > 0) {
            v.add(sb.toString());
        }
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    /**
     * Translates an input file to either JSP (.ajp file)
     * or Java (.acsj file)
     *
     * @param inputFile the file containing AJP or ACSJ
     * @param out the PrintStream to which to write the translated
     * code
     */
    public void translate(String inputFile, PrintStream out)
        throws IOException, ParseException, AstException {
        int[] lineLength = new int[1];
        char[] lines = readFile(inputFile, lineLength);
        // Parses the whole buffer, starting the line count at 1.
        Statement[] ast = parse(lines, 0, lineLength[0], 1);
        for (int i=0; i<ast.length; i++) {
            ast[i].codeGen(out);
        }
    }

    /**
     * Parses a set of lines in a template file and returns an
     * array of the parsed statements.
     *
     * @param lines the contents of the file to parse
     * @param offset the offset in the lines array at which
     * to begin parsing
     * @param length the index at which to stop parsing
     * @return an array of Statements
     */
    Statement[] parse(char[] lines, int offset, int length, int origLine)
        throws ParseException {
        int[] lineNumber = new int[] {origLine};
        Vector statements = new Vector();
        while (offset < length) {
            ParsedStatement stmt = new ParsedStatement(this);
            int nextOffset;
            try {
                nextOffset = stmt.parse(lines, offset, length, lineNumber);
            } catch (EOFException e) {
                // Keeps any trailing text that is not a macro; an empty tail adds nothing.
                if (length - offset > 0)
                    statements.addElement
                        (new Code(new String(lines, offset, length - offset)));
                offset = length;
                break;
            }
            // Text between the previous statement and this macro name passes through unchanged as
            // Code.
            if (stmt.stmtOffset - offset > 0)
                statements.addElement
                    (new Code(new String(lines, offset,
                                         stmt.stmtOffset - offset)));
            offset = nextOffset;
            statements.addElement(stmt.ast);
        }
        Statement[] result = new Statement[statements.size()];
        statements.copyInto(result);
        return result;
    }

    /**
     * Reads the whole file into a growing char array and stores the used length in length[0]; the
     * array is usually longer than the content. Each pass grows the buffer by BUF_SIZE and asks
     * for at most BUF_SIZE more characters.
     */
    private char[] readFile(String fileName, int[] length)
        throws IOException {
        final int BUF_SIZE = 4096;
        char[] result = null;
        char[] buffer;
        int n;
        length[0] = 0;

        try (Reader in = new FileReader(fileName)) {
            do {
                if (result == null) {
                    result = new char[BUF_SIZE];
                } else {
                    buffer = result;
                    result = new char[result.length + BUF_SIZE];
                    System.arraycopy(buffer, 0, result, 0, buffer.length);
                }
                // read may return fewer characters than asked for, so the loop runs until it
                // returns -1, not until the buffer is full.
                n = in.read(result, length[0], BUF_SIZE);
                if (n >= 0)
                    length[0] += n;
            } while (n >= 0);
        }

        return result;
    }

    /**
     * Translates all files specified on the command line and
     * writes the contents of each file translated to a JSP or Java file
     * of the same name in the same location as the original.
     *
     * @param args the grammar file followed by one or more files to translate.
     */
    public static void main(String[] args)
        throws IOException, ParseException, ClassNotFoundException,
        AstException {
        String usage = "\nUsage: MacroTranslator grammarFile file1 [file2 ...]\n"
            + "Translates macros found in input files.\n"
            + "If the input file extension is .ajp, creates a .jsp file.\n"
            + "If the input file extension is .acsj, creates a .java file."
            + "\n";
        // A first argument starting with '-' is taken as an attempt at options, which are not
        // supported, so usage is printed.
        if (args.length < 2 || args[0].startsWith("-")) {
            System.out.println(usage);
            System.exit(1);
        }

        final String grammarFile = args[0];

        final MacroTranslator parser = new MacroTranslator(grammarFile);

        for (int i=1; i<args.length; i++) {
            final String inputFile = args[i];
            String outputFile;
            // For example, "page.ajp" becomes "page" + ".generated.jsp", and "Foo.acsj" becomes
            // "Foo.java".
            if (inputFile.endsWith(".ajp")) {
                String contentWithoutSuffix =
                    inputFile.substring(0, inputFile.length()-4);
                outputFile = contentWithoutSuffix + jsp_extension;
            } else if (inputFile.endsWith(".acsj")) {
                String contentWithoutSuffix =
                    inputFile.substring(0, inputFile.length()-5);
                outputFile = contentWithoutSuffix + ".java";
            } else {
                System.err.println
                    ("Skipping file with unknown extension " + inputFile);
                continue;
            }

            final PrintStream out = new PrintStream
                (new FileOutputStream(outputFile));
            parser.translate(inputFile, out);
            out.close();
        }
    }
}
