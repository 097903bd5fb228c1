/*
 * Parses one macro statement out of a character buffer and builds its syntax-tree node by
 * reflection. parse scans forward to the first identifier that is a key of the translator's
 * grammar, collects raw arguments up to a line break, ';' or ']', strips out and checks switch
 * arguments, matches the rest against the statement's argument specs, and calls the matching
 * constructor of the class bound to that name. Switch values are then applied through set-methods.
 * Line numbers are shared through the one-element lineNumber array, which each scanning helper
 * advances as it crosses line breaks; braced code arguments are parsed recursively by the
 * translator.
 */
package com.eldatia.macro;

import com.eldatia.macro.ast.Ast;
import com.eldatia.macro.ast.Expression;
import com.eldatia.macro.ast.Statement;

import java.io.EOFException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A utility class for MacroTranslator. ParsedStatement contains methods
 * and variables for parsing a single macro command. MacroTranslator uses
 * ParsedStatement while parsing lines in the translation file.
 */
class ParsedStatement {

    public static final String cvsId = "ParsedStatement.java,v 1.3 2000/12/23 09:26:30 devuser2 Exp";

    /**
     * Buffer index where the statement name starts; the translator emits the text between its
     * previous position and this index as plain code, so anything before a macro is kept.
     */
    int stmtOffset;

    /**
     * Key into the translator's specs, classes and switches tables; set by scanStmtName before any
     * other step reads it.
     */
    String stmtName;

    /**
     * Raw arguments in input order; validateSwitches removes switches and their values from this
     * list, so validateArgs and prepareArgs see only positional arguments.
     */
    Vector arguments;
    /**
     * Flat list of switch names, each followed by its value unless the switch type is EXISTS, so
     * readers must consult the switch type to tell names from values.
     */
    Vector switches;

    Ast ast;
    MacroTranslator parser;

    // 0 for an expression, 1 for a statement
    int stmtType;

    /**
     * Creates a new ParsedStatement.
     *
     * @param parser the MacroTranslator that's parsing the translation
     * file
     */
    public ParsedStatement(MacroTranslator parser) {
        this.parser = parser;
    }

    /**
     * Parses a statement and returns the statement's abstract syntax
     * tree via the ast variable.
     *
     * @param lines the lines of the input file
     * @param offset the offset at which parsing should begin
     * @param length the offset at which parsing should stop
     * @return the index in <code>lines</code> at which the statement ends
     */
    public int parse(char[] lines, int offset, int length, int[] lineNumber)
        throws ParseException, EOFException {
        // The order matters: switches must be removed from arguments before validateArgs counts
        // them, or a statement with switches would match no spec of the right length.
        offset = skipWhitespace(lines, offset, length, lineNumber);
        offset = scanStmtName(lines, offset, length, lineNumber);
        offset = parseArgs(lines, offset, length, lineNumber);
        validateSwitches(arguments, lineNumber);
        ConstructorArgs constArgs;
        // validateArgs returns the matching spec, which prepareArgs then uses to convert each raw
        // argument into its constructor type.
        constArgs = prepareArgs(validateArgs(arguments, lineNumber), arguments,
                                lines);
        Class[] argTypes = constArgs.argTypes;
        Object[] args = constArgs.args;
        Class stmtClass = (Class) parser.classes.get(stmtName);
        try {
            // The class needs a public constructor whose parameter types match exactly: String for
            // symbol and brace arguments, Statement[] for code, String[] for varargs, in spec
            // order.
            Constructor constructor = stmtClass.getConstructor(argTypes);
            // stmtType is 0 when the name was preceded by '[' and 1 otherwise; a class of the
            // wrong kind fails the cast and is reported by the ClassCastException handler below.
            switch (stmtType) {
            case 0:
                ast = (Expression)constructor.newInstance(args);
                break;
            case 1:
                ast = (Statement)constructor.newInstance(args);
                break;
            default:
                throw new ParseException
                    ("Bad statement type for " + stmtName, lineNumber[0]);
            }
            ast.setStmtType(stmtType);
        } catch (NoSuchMethodException e) {
            throw new ParseException
                ("Couldn't find constructor for " + stmtName, lineNumber[0]);
        } catch (InstantiationException e) {
            throw new ParseException
                ("Couldn't instantiate object for " + stmtName, lineNumber[0]);
        } catch (IllegalAccessException e) {
            throw new ParseException
                ("Couldn't instantiate object for " + stmtName, lineNumber[0]);
        } catch (InvocationTargetException e) {
            throw new ParseException
                ("Couldn't instantiate object for " + stmtName, lineNumber[0]);
        } catch (ClassCastException e) {
            // Indexed by stmtType, which can only be 0 or 1 here because other values were
            // rejected before the cast.
            String[] stmtTypes = new String[] {
                "an Expression",
                "a Statement"
            };
            throw new ParseException
                (stmtName + " is not " + stmtTypes[stmtType], lineNumber[0]);
        }
        // Switches are applied after construction, so the constructor never sees them.
        setSwitchValues(stmtName, ast, stmtClass, lineNumber);
        return offset;
    }

    /**
     * Skips every character at or below a space, counting "\r\n", a lone "\r" and a lone "\n" each
     * as one line. Reaching length raises EOFException, which the translator takes as the end of
     * statements and emits the rest as plain code.
     */
    private int skipWhitespace(char[] lines, int offset, int length,
                               int[] lineNumber) throws EOFException {
        while (offset < length && lines[offset] <= ' ') {
            if (lines[offset] == '\r') {
                lineNumber[0]++;
                if (offset + 1 != length && lines[offset + 1] == '\n')
                    offset++;
            } else if (lines[offset] == '\n') {
                lineNumber[0]++;
            }
            offset++;
        }
        if (offset == length) throw new EOFException();
        return offset;
    }

    private int skipToNextToken(char[] lines, int offset, int length,
                                int[] lineNumber) throws EOFException {
        while (offset < length && lines[offset] != '\r' && lines[offset] != '\n'
               && lines[offset] != '[') {
            if (lines[offset] == '/' && lines[offset + 1] == '*') {
                while (offset < length
                       && (lines[offset] != '*' || lines[offset + 1] != '/'))
                    offset++;
            }
            offset++;
        }
        // An unterminated comment ends one past length.
        if (offset >= length) throw new EOFException();
        return offset;
    }

    /**
     * Tries one candidate at a time until an identifier is a key of specs; any other text is
     * skipped to the next line break or '['. A '[' followed only by whitespace before the name
     * marks a bracketed expression.
     */
    private int scanStmtName(char[] lines, int offset, int length,
                             int[] lineNumber)
        throws EOFException, ParseException {
        int originalOffset = -1;
        while (offset < length) {
            int testOffset = offset;
            testOffset = scanIdentifier(lines, testOffset, length, lineNumber);
            // No identifier starts here, for example at punctuation, so any earlier '[' no longer
            // directly precedes a name.
            if (testOffset == offset) {
                originalOffset = -1;
                testOffset = skipToNextToken(lines, testOffset, length,
                                             lineNumber);
                if (lines[testOffset] == '[') {
                    originalOffset = testOffset;
                    testOffset++;
                }
                offset = skipWhitespace(lines, testOffset, length, lineNumber);
            } else {
                stmtName = new String(lines, offset, testOffset - offset);
                if (parser.specs.containsKey(stmtName)) {
                    // The '[' lies in the plain-code span before stmtOffset, so blanking it in the
                    // shared buffer keeps it out of the emitted text; parseArgs consumes the
                    // matching ']'.
                    if (originalOffset != -1) {
                        // blank out the '[' of a bracketed expression
                        lines[originalOffset] = ' ';
                        stmtType = 0;
                    } else {
                        stmtType = 1;
                    }
                    stmtOffset = offset;
                    return testOffset;
                }
                // Not a statement name: an earlier '[' does not apply to later words.
                originalOffset = -1;
                testOffset = skipToNextToken(lines, testOffset, length,
                                             lineNumber);
                if (lines[testOffset] == '[') {
                    originalOffset = testOffset;
                    testOffset++;
                }
                offset = skipWhitespace(lines, testOffset, length, lineNumber);
            }
        }
        throw new EOFException();
    }

    /**
     * Returns the index just past a run of Java identifier characters, allowing one leading '-' so
     * a switch such as "-name" scans as one token; an unchanged index means no identifier starts
     * here.
     */
    private int scanIdentifier(char[] lines, int offset, int length,
                               int[] lineNumber)
        throws EOFException, ParseException {
        char ch = lines[offset];
        if (ch == '-')
            ch = lines[++offset];
        while (offset < length && Character.isJavaIdentifierPart(ch)) {
            offset++;
            ch = lines[offset];
        }
        if (offset == length) throw new EOFException();
        return offset;
    }

    /**
     * Collects argument tokens until a line break or ';', which are left for the following plain
     * code, or a ']', which is consumed so an expression's closing bracket disappears. Each
     * ArgInfo keeps the raw text with its quotes or braces, its start index, the index just past
     * it, and its line.
     */
    private int parseArgs(char[] lines, int offset, int length,
                          int[] lineNumber)
        throws EOFException, ParseException {
        arguments = new Vector();
        while (offset < length) {
            switch (lines[offset]) {
            case '\n':
            case '\r':
                return offset;
            case ']':
                return offset + 1;
            case ';':
                return offset;
            case '"':
                int stringOffset = offset;
                offset = scanQuotedString(lines, offset, length, lineNumber);
                arguments.addElement(new ArgInfo
                                     (new String(lines, stringOffset,
                                                 offset - stringOffset),
                                      stringOffset, offset, lineNumber[0]));
                break;
            case '{':
                int braceOffset = offset;
                // Captured first because skipToClosingBrace advances lineNumber through the brace
                // body; the argument is tagged with the line of its opening brace.
                int ln = lineNumber[0];
                offset = skipToClosingBrace(lines, offset, length, lineNumber);
                offset++; // hop over the close-brace
                arguments.addElement(new ArgInfo
                                     (new String(lines, braceOffset,
                                                 offset - braceOffset),
                                      braceOffset, offset, ln));
                break;
            case ' ':
            case '\t':
                offset++;
                break;
            default:
                int symOffset = offset;
                offset = scanIdentifier(lines, offset, length, lineNumber);
                // A character that starts no identifier, string or brace, such as '(' or '=',
                // cannot be an argument.
                if (offset == symOffset) { // an invalid char in arguments
                    throw new ParseException
                        ("Invalid character '" + lines[offset] + "'",
                         lineNumber[0], lines, offset, length);
                }
                arguments.addElement(new ArgInfo
                                     (new String(lines, symOffset,
                                                 offset - symOffset),
                                      symOffset, offset, lineNumber[0]));
            }
        }
        return offset;
    }

    /**
     * Returns the index of the matching '}' itself, since the last close brace is not stepped
     * over. Example: for "{a{b}}" starting at 0, the count rises to 2 at index 2, falls to 1 at 4
     * and to 0 at 5, so 5 is returned.
     */
    private int skipToClosingBrace(char[] lines, int offset, int length,
                                   int[] lineNumber)
        throws EOFException, ParseException {
        int startOffset = offset;
        int braceCount = 1;
        offset++;
        while (offset < length && braceCount > 0) {
            switch (lines[offset]) {
            case '\n':
                lineNumber[0]++;
                offset++;
                break;
            case '\r':
                lineNumber[0]++;
                if (++offset < length && lines[offset] == '\n')
                    offset++;
                break;
            // Strings are skipped whole so braces inside them do not change the count.
            case '"':
                offset = scanQuotedString(lines, offset, length, lineNumber);
                break;
            case '{':
                braceCount++;
                offset++;
                break;
            case '}':
                if (--braceCount > 0)
                    offset++;
                break;
            default:
                offset++;
            }
        }
        // Only reached with a positive count when the loop ran out of input.
        if (braceCount > 0) {
            throw new ParseException
                ("Unmatched {", lineNumber[0], lines, startOffset, length);
        }
        return offset;
    }

    /**
     * Returns the index just past the closing quote. A backslash skips the next character, so \"
     * does not end the literal; a literal may not span lines.
     */
    private int scanQuotedString(char[] lines, int offset, int length,
                                 int[] lineNumber)
        throws EOFException, ParseException {
        int startOffset = offset;
        offset++;
        while (offset < length) {
            switch (lines[offset]) {
            case '"':
                return ++offset;
            case '\n':
            case '\r':
                throw new ParseException
                    ("Unterminated string literal", lineNumber[0], lines,
                     startOffset, length);
            case '\\':
                offset += 2;
                break;
            default:
                offset++;
            }
        }
        throw new ParseException
            ("Unterminated string literal", lineNumber[0], lines, startOffset,
             length);
    }

    /**
     * Every argument beginning with '-' must be declared for this statement, and is moved, with
     * its value when its type takes one, from arguments into switches. The index is not advanced
     * after a removal because the next element shifts into place. Example: with -name declared as
     * <symbol>, arguments "x -name foo" leave "x" and give switches ["-name", "foo"].
     */
    private void validateSwitches(Vector arguments, int[] lineNumber)
        throws ParseException {
        // validate switches
        switches = new Vector();
        Hashtable swSpecs = (Hashtable) parser.switches.get(stmtName);
        int index = 0;
        while (index < arguments.size()) {
            ArgInfo argInfo = (ArgInfo) arguments.elementAt(index);
            String arg = argInfo.arg;
            if (arg.charAt(0) != '-') {
                index++;
                continue;
            }
            Integer typ = swSpecs == null ? null : (Integer) swSpecs.get(arg);
            if (typ == null) {
                throw new ParseException
                    ("Invalid switch " + arg + " for " + stmtName,
                     argInfo.lineNumber);
            }
            int type = typ.intValue();
            switches.addElement(arg);
            arguments.remove(index);
            if (type == MacroTranslator.EXISTS)
                continue;
            if (index == arguments.size()) {
                throw new ParseException
                    ("Missing value for " + stmtName + " " + arg,
                     argInfo.lineNumber);
            }
            String value = ((ArgInfo) arguments.elementAt(index)).arg;
            validateArgSpec(value, type, argInfo.lineNumber);
            switches.addElement(value);
            arguments.remove(index);
        }
    }

    /**
     * Chooses the first spec whose length equals the argument count, or whose last entry is
     * VARARGS when there are at least that many arguments. Example: for spec [<symbol>, <*>] and
     * arguments "a b c", 3 >= 2 matches; "a" is checked as a symbol and "b" as varargs.
     */
    private int[] validateArgs(Vector arguments, int[] lineNumber)
        throws ParseException {
        int[] spec;
        int argNum;
        // test if the arguments match any command definition
        int argCount = arguments.size();
        int[][] specList = (int[][])parser.specs.get(stmtName);
        int index;
        for (index=0; index<specList.length; index++) {
            int len = specList[index].length;
            if (len > 0 && specList[index][len-1] == MacroTranslator.VARARGS
                && argCount >= len)
                break;
            if (argCount == len)
                break;
        }
        if (index == specList.length) {
            throw new ParseException
                ("Incorrect number of arguments to " + stmtName, lineNumber[0]);
        }
        // so we found the arg spec that matches
        spec = specList[index];
        int specNum = specList[index].length;
        // now we've set up the arguments and the spec and we're ready to match
        for (argNum=0; argNum< specNum; argNum++) {
            int speccode = spec[argNum];
            ArgInfo argInfo = (ArgInfo) arguments.elementAt(argNum);
            String arg = argInfo.arg;
            if (speccode < 0) {
                validateArgSpec(arg, speccode, argInfo.lineNumber);
            } else {
                // Non-negative codes index the keywords list, so the argument must be exactly that
                // literal word.
                if (!arg.equals(parser.keywords.get(speccode))) {
                    throw new ParseException
                        ("Incorrect syntax for " + stmtName + " ("
                         + parser.keywords.get(speccode)
                         + " is missing)", argInfo.lineNumber);
                }
            }
        }
        return spec;
    }

    /**
     * Symbols may not be braced; code and brace arguments must start with '{'; an empty argument
     * passes every check.
     */
    private void validateArgSpec(String arg, int speccode, int lineNumber)
        throws ParseException {
        switch (speccode) {
        case MacroTranslator.SYMBOL:
            if (arg.length() > 0 && arg.charAt(0) == '{')
                throw new ParseException
                    ("Incorrect syntax for " + stmtName + " (invalid identifier "
                     + arg + ")", lineNumber);
            return;
        case MacroTranslator.CODE:  // fall through on purpose
        case MacroTranslator.BRACE:
            if (arg.length() > 0 && arg.charAt(0) != '{')
                throw new ParseException
                    ("Incorrect syntax for " + stmtName + " (expected '{')",
                     lineNumber);
            return;
        case MacroTranslator.VARARGS:
            return;
        }
    }

    /**
     * Builds constructor arguments from the negative spec codes only; keyword positions were
     * checked in validateArgs but are not passed on.
     */
    private ConstructorArgs prepareArgs(int[] spec, Vector argumentInfos,
                                        char[] chars)
        throws EOFException, ParseException {
        // now we're sure that the argument configuration fits the
        // unmatched arguments
        Vector argTypes = new Vector();
        Vector args = new Vector();
        for (int index = 0; index < spec.length; index++) {
            String arg;
            ArgInfo argInfo = (ArgInfo) argumentInfos.elementAt(index);
            if (spec[index] < 0) {
                if (spec[index] == MacroTranslator.CODE) { // CODE
                    // The end index stored in argInfo.length makes this parse from just after '{'
                    // to just before '}', counting lines from the argument's own line.
                    args.addElement
                        (parser.parse(chars, argInfo.offset + 1,
                                      argInfo.length - 1, argInfo.lineNumber));
                    argTypes.addElement(Statement[].class);
                } else if (spec[index] == MacroTranslator.BRACE) {
                    // strip braces
                    arg = argInfo.arg;
                    args.addElement(arg.substring(1, arg.length() - 1));
                    argTypes.addElement(String.class);
                } else if (spec[index] == MacroTranslator.VARARGS) {
                    String[] varargs = new String[argumentInfos.size() - index];
                    for (int ii = 0; ii < varargs.length; ii++) {
                        varargs[ii] =
                            ((ArgInfo) argumentInfos.elementAt(ii+index)).arg;
                    }
                    args.addElement(varargs);
                    argTypes.addElement(String[].class);
                    break;
                } else {
                    args.addElement(argInfo.arg);
                    argTypes.addElement(String.class);
                }
            }
        } // end loop for constructing list of arguments

        Class[] atypes = new Class[argTypes.size()];
        argTypes.copyInto(atypes);
        Object[] aargs = new Object[args.size()];
        args.copyInto(aargs);

        return new ConstructorArgs(aargs, atypes);
    }

    /**
     * For each switch the setter name comes from the switch text, "-name" giving "setName". A
     * switch with a value calls a one-argument setter whose parameter type follows the switch
     * type; one without calls a no-argument setter.
     */
    private void setSwitchValues(String stmtName, Ast ast, Class stmtClass,
                                 int[] lineNumber)
        throws ParseException {
        Class[] setterArgTypes = new Class[1];
        Object[] setterArgs = new Object[1];
        int index = 0;
        Hashtable swSpecs = (Hashtable)parser.switches.get(stmtName);
        while (index < switches.size()) {
            String switchval = (String) switches.elementAt(index);
            String objStr = null;
            // Present because validateSwitches accepted only declared switches.
            Integer type = (Integer) swSpecs.get(switchval);
            index++;
            if (index < switches.size()) {
                objStr = (String) switches.elementAt(index);
                // The next entry is this switch's value unless the switch takes none, as in
                // validateSwitches, so a value may start with '-'.
                if (type.intValue() == MacroTranslator.EXISTS) {
                    objStr = null;
                } else {
                    index++;
                }
            }
            String setter = "set"
                + Character.toUpperCase
                (switchval.charAt(1))
                + switchval.substring(2);
            switch (type.intValue()) {
            case MacroTranslator.CODE:
                setterArgTypes[0] = Statement[].class;
                char[] stmtLines = objStr.toCharArray();
                // The value keeps its braces, so parsing starts at index 1 and stops before the
                // last character.
                setterArgs[0] = parser.parse(stmtLines, 1, stmtLines.length-1,
                                             lineNumber[0]);
                break;
            case MacroTranslator.BRACE:
                // strip the braces
                setterArgTypes[0] = String.class;
                setterArgs[0] = objStr.substring(1, objStr.length() - 1);
                break;
            default:
                setterArgTypes[0] = String.class;
                setterArgs[0] = objStr;
                break;
            }
            try {
                // A valueless switch such as an EXISTS flag needs a setter with no parameters.
                if (objStr == null) {
                    Method m = stmtClass.getMethod(setter, null);
                    m.invoke(ast, null);
                } else {
                    Method m = stmtClass.getMethod(setter, setterArgTypes);
                    m.invoke(ast, setterArgs);
                }
            } catch (NoSuchMethodException e) {
                throw new ParseException
                    ("Couldn't find " + setter + " method for " + stmtName,
                     lineNumber[0]);
            } catch (Exception e) {
                throw new ParseException
                    ("Couldn't invoke " + setter + " method for " + stmtName,
                     lineNumber[0]);
            }
        }
    }

    /**
     * Parallel arrays passed unchanged to getConstructor and newInstance.
     */
    class ConstructorArgs {
        Object[] args;
        Class[] argTypes;

        ConstructorArgs(Object[] args, Class[] argTypes) {
            this.args = args;
            this.argTypes = argTypes;
        }
    }

    /**
     * length holds the index just past the token, not a count; prepareArgs relies on this when
     * parsing code arguments.
     */
    class ArgInfo {
        String arg;
        int offset;
        int length;
        int lineNumber;

        ArgInfo(String arg, int offset, int length, int lineNumber) {
            this.arg = arg;
            this.offset = offset;
            this.length = length;
            this.lineNumber = lineNumber;
        }
    }
}
