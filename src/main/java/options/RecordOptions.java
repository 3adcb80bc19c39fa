package options;

/**
 * The options of startRecord, filled from the call's JSON. maxDuration is in seconds and source is
 * a MediaRecorder.AudioSource, 0 being the default source.
 */
public class RecordOptions {
    public long maxDuration;
    public int source;
    public boolean hiddenUI;
}
