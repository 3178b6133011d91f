/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package fox.voice.audiorecorder;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "fox.voice.audiorecorder.permission.C2D_MESSAGE";
    }
}
