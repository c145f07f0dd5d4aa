/*
 * Stand-in for ExoPlayer's text output: a(cues) takes the subtitle cues to show.
 */
package com.google.android.a.e;

import java.util.List;

public interface f {

    void a(List<a_2> cues);
}
