package lib;

import java.util.Vector;

/**
 * Stand-in for the J2ME-to-Android converter's base class of Static (not served by any registry):
 * it only keeps the shared Vector of registered class ids handed to its constructor.
 */
public class Stack {

    protected Vector vector;

    public Stack(Vector vector) {
        this.vector = vector;
    }
}
