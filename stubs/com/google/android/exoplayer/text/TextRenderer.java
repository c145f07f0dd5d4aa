/*
 * Stand-in for ExoPlayer's text renderer: onCues(cues) takes the subtitle cues to show.
 */
package com.google.android.exoplayer.text;

import java.util.List;

public interface TextRenderer {

    void onCues(List<Cue> cues);
}
