/*
 * Stand-in for ExoPlayer's uri data source type: a data source reading one uri.
 */
package com.google.android.exoplayer.upstream;

public interface UriDataSource extends DataSource {
}
