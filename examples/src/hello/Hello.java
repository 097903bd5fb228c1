package hello;

/**
 * Prints the greeting that the macro step made.
 */
public class Hello {
    public static void main(String[] args) {
        // Greeting.TEXT comes from the macro step, so the program needs the full build.
        System.out.println(Greeting.TEXT);
    }
}
