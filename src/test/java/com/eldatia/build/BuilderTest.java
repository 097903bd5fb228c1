/*
 * Tests the build steps against files written to a JUnit temporary folder. Each test wires steps
 * with addDependancy as the example script does, and runs build() with standard output captured.
 * It then checks the order of the printed messages and the files produced. It also checks that a
 * second build with nothing changed prints nothing, and that a failed tool run raises
 * BuildException with the message BUILD FAILED.
 */
package com.eldatia.build;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The builders, joined as a build script joins them.
 */
public class BuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String path, String text) throws Exception {
	File file = new File(tmp.getRoot(), path);
	// Parent folders are made first so a path such as src/a/A.java can be written into an empty
	// folder.
	file.getParentFile().mkdirs();
	Files.writeString(file.toPath(), text);
	return file;
    }

    /**
     * Runs build() and returns what it printed to standard output.
     */
    private String build(Builder builder) throws BuildException {
	PrintStream old = System.out;
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	// The builders report progress on System.out, so it is swapped for a buffer; the finally
	// restores it even when build() throws.
	System.setOut(new PrintStream(buf, true));
	try {
	    builder.build();
	} finally {
	    System.setOut(old);
	}
	return buf.toString();
    }

    private boolean holds(File jar, String entry) throws Exception {
	try (JarFile file = new JarFile(jar)) {
	    return file.getEntry(entry) != null;
	}
    }

    @Test
    public void javacCopyJarChainBuildsOnceAndFailsOnErrors() throws Exception {
	File src = write("src/a/A.java", "package a; public class A {}").getParentFile().getParentFile();
	File res = write("res/r.txt", "r").getParentFile();
	File classes = new File(tmp.getRoot(), "classes");
	File jarFile = new File(tmp.getRoot(), "out.jar");

	Javac javac = new Javac(classes);
	javac.addArg(src);
	Copy copy = new Copy(classes);
	copy.addArg(res);
	copy.addDependancy(javac);
	Jar jar = new Jar(jarFile);
	jar.addArg(classes);
	jar.addDependancy(copy);

	String out = build(jar);
	// indexOf gives -1 for a missing message, so each check needs the later message present; the
	// order shows the jar's dependancies ran first.
	assertTrue(out, out.indexOf("Compiling 1 file") < out.indexOf("Copying 1 file"));
	assertTrue(out, out.indexOf("Copying") < out.indexOf("Building jar"));
	assertTrue(holds(jarFile, "a/A.class"));
	assertTrue(holds(jarFile, "r.txt"));
	// Nothing changed since the first build, so no step runs again and the output is empty.
	assertEquals("", build(jar));

	write("src/a/B.java", "package a; public class B { int x = ; }");
	try {
	    // Building javac alone reaches the compiler with the new B.java, whose syntax error fails
	    // the step.
	    build(javac);
	    fail();
	} catch (BuildException e) {
	    assertEquals("BUILD FAILED", e.getMessage());
	}
    }

    @Test
    public void jarAddsFilesChangedSince() throws Exception {
	File dir = write("classes/one.txt", "1").getParentFile();
	File jarFile = new File(tmp.getRoot(), "out.jar");
	Jar jar = new Jar(jarFile);
	jar.addArg(dir);
	build(jar);
	// The jar is dated ten seconds back so that two.txt, written next, is newer; the rebuild must
	// add it and keep one.txt.
	jarFile.setLastModified(System.currentTimeMillis() - 10000);

	write("classes/sub/two.txt", "2");
	build(jar);
	assertTrue(holds(jarFile, "one.txt"));
	assertTrue(holds(jarFile, "sub/two.txt"));

	// The jar tool cannot write an archive under a plain file.
	Jar broken = new Jar(new File(jarFile, "out.jar"));
	broken.addArg(dir);
	try {
	    build(broken);
	    fail();
	} catch (BuildException e) {
	    assertEquals("BUILD FAILED", e.getMessage());
	}
    }

    @Test
    public void deleteRemovesTree() throws Exception {
	File dir = write("tree/a/b.txt", "b").getParentFile().getParentFile();
	Delete delete = new Delete();
	delete.addArg(dir);
	assertTrue(build(delete).contains("Deleting 1 file"));
	assertFalse(dir.exists());
    }

    @Test
    public void javadocWritesDocsAndReturns() throws Exception {
	File src = write("src/p/Doc.java", "package p; /** Doc. */ public class Doc {}")
	    .getParentFile().getParentFile();
	File api = new File(tmp.getRoot(), "api");
	Javadoc javadoc = new Javadoc(api);
	javadoc.addArg(src);
	build(javadoc);
	assertTrue(new File(api, "index.html").exists());
	assertTrue(new File(api, "p/Doc.html").exists());
    }

    @Test
    public void macroExpandTranslatesStaleFiles() throws Exception {
	File grammar = write("macros.grammar", "text <brace> -> com.eldatia.macro.ast.Code\n");
	// X.acsj under p goes to gen/p/X.java, while Y.ajp becomes Y.generated.jsp beside its source;
	// the Code rule prints the brace body, so text {int x;} becomes int x;.
	File src = write("src/p/X.acsj", "class X {\n    text {int x;}\n}\n").getParentFile().getParentFile();
	write("src/Y.ajp", "<p>\ntext {hi}\n</p>\n");
	File gen = new File(tmp.getRoot(), "gen");
	MacroExpand macros = new MacroExpand(gen, grammar);
	macros.addArg(src);

	assertTrue(build(macros).contains("Translating 2 files"));
	assertEquals("class X {\n    int x;\n}\n", Files.readString(new File(gen, "p/X.java").toPath()));
	assertEquals("<p>\nhi\n</p>\n", Files.readString(new File(src, "Y.generated.jsp").toPath()));
	assertEquals("", build(macros));
    }
}
