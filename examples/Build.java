/*
 * Wires six build steps into one chain, each depending on the one before: clean out, expand macros
 * from src into gen, compile src and gen into classes, copy resources into classes, jar the
 * classes, then write the api docs.
 */
import com.eldatia.build.Copy;
import com.eldatia.build.Delete;
import com.eldatia.build.Jar;
import com.eldatia.build.Javac;
import com.eldatia.build.Javadoc;
import com.eldatia.build.MacroExpand;

import java.io.File;

/**
 * A build script: cleans examples/out, expands the macros, compiles, copies the resources,
 * makes the jar and writes the docs.
 */
public class Build {
    public static void main(String[] args) throws Exception {
	File out = new File("examples/out");
	File src = new File("examples/src");
	File gen = new File(out, "gen");
	File classes = new File(out, "classes");

	Delete clean = new Delete();
	clean.addArg(out);

	MacroExpand macros = new MacroExpand(gen, new File("examples/macros.grammar"));
	macros.addArg(src);
	macros.addDependancy(clean);

	Javac javac = new Javac(classes);
	javac.addArg(src);
	javac.addArg(gen);
	javac.addDependancy(macros);

	Copy copy = new Copy(classes);
	copy.addArg(new File("examples/resources"));
	copy.addDependancy(javac);

	Jar jar = new Jar(new File(out, "hello.jar"));
	jar.addArg(classes);
	jar.addDependancy(copy);

	Javadoc javadoc = new Javadoc(new File(out, "api"));
	javadoc.addArg(src);
	javadoc.addDependancy(jar);

	// Only the last step is built; its dependancy links make every earlier step run first, in
	// chain order.
	javadoc.build();
	System.out.println("Build done.");
    }
}
