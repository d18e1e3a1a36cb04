package link.state;

/**
 * The link's state, which the app's link sets.
 */
public class LinkState {

    public static int mode;

    public static volatile boolean acknowledged;
}
