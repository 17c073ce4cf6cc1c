/*
 * Describes one media item to play: either a video with start and end snapshot images, or an audio
 * track with a still image. Each URI is passed through the application's file server before it is
 * stored. A missing start snapshot falls back to the image, and a missing end snapshot falls back
 * to the start snapshot.
 */
package com.velbetec.speechtrainer.managers;

import android.net.Uri;
import android.text.TextUtils;

import com.velbetec.speechtrainer.TrainerApplication;

import java.io.File;

public class Media {
    public static Media createMedia(final String basePath, final String videoFilename,
            final String videoSnapshotStartFilename, final String videoSnapshotEndFilename, final String imageFilename, final String audioFilename) {
        final Uri video, image, snapshotStart, snapshotEnd, audio;
        // An empty audio filename selects video media. Any other audio filename selects audio
        // media, and the video and snapshot names are then ignored.
        if (TextUtils.isEmpty(audioFilename)) {
            video = safeGetUri(basePath, videoFilename);
            snapshotStart = safeGetUri(basePath, videoSnapshotStartFilename);
            snapshotEnd = safeGetUri(basePath, videoSnapshotEndFilename);
            return createVideoMedia(video, snapshotStart, snapshotEnd);
        }

        audio = safeGetUri(basePath, audioFilename);
        image = safeGetUri(basePath, imageFilename);
        return createAudioMedia(audio, image);
    }

    private static Uri safeGetUri(final String basePath, final String filename) {
        // A null or empty filename gives null instead of a URI pointing at the base folder itself.
        return TextUtils.isEmpty(filename) ? null : Uri.fromFile(new File(basePath, filename));
    }

    public static Media createVideoMedia(final Uri video, final Uri videoSnapshotStart, final Uri videoSnapshotEnd) {
        return new Media(video, videoSnapshotStart, videoSnapshotEnd, null, null);
    }

    public static Media createAudioMedia(final Uri audio, final Uri image) {
        return new Media(null, null, null, audio, image);
    }

    /**
     * True whenever no audio URI was given, including when the video URI is also null.
     */
    public final boolean IsVideo;
    // Static media
    public final Uri Image;
    // Audio uri
    public final Uri Audio;
    // Video media
    public final Uri Video;
    public final Uri StartImage;
    public final Uri EndImage;

    private Media(final Uri video, final Uri videoSnapshotStart, final Uri videoSnapshotEnd, final Uri audio, final Uri image) {
        IsVideo = audio == null;
        Video = TrainerApplication.getFileServer().getLuphabackHttpFileServerUriForUri(video);
        Audio = TrainerApplication.getFileServer().getLuphabackHttpFileServerUriForUri(audio);
        Image = TrainerApplication.getFileServer().getLuphabackHttpFileServerUriForUri(image);
        // For video media Image is null, so a missing start snapshot leaves StartImage with
        // whatever the file server returns for null, and EndImage can inherit that value in turn.
        StartImage = TrainerApplication.getFileServer().getLuphabackHttpFileServerUriForUri(videoSnapshotStart == null ? Image : videoSnapshotStart);
        EndImage = TrainerApplication.getFileServer().getLuphabackHttpFileServerUriForUri(videoSnapshotEnd == null ? StartImage : videoSnapshotEnd);
    }

    @Override
    public String toString() {
        return String.format("Media: Video '%s', Audio '%s'", Video, Audio);
    }


}
