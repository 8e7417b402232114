/*
 * Single-method callback that receives the tags read for a track.
 */
package com.RalteVik;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
