package bridge;

/**
 * Kept by MainActivity; it holds nothing yet.
 */
public class NativeBridge {
}
