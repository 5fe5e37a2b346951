/**
 * Declares one shared constant: a fixed six-element int array, selectedBallFrames.
 */
public interface GameConstants {
    public static final int[] selectedBallFrames = {
        1, 5, 5, 1, 6, 6
    };
}
