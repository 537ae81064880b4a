// Stand-in for the MMS encoding library.
package smil;

/**
 * The SMIL layout element.
 */
public class SmilLayout extends SmilElement {
    public SmilLayout() {
        super("layout");
    }
}
