/*
 * Full-screen player: it builds a VideoView with playback controls as the whole content view,
 * loads the URI parsed from the launching intent's "url" extra and starts playback at once.
 */
package tv.fennerio.preview;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video whose address B24AppToolsPlugin.video hands over in the extra "url".
 */
public class B24VideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView video = new VideoView(this);
        video.setMediaController(new MediaController(this));
        setContentView(video);
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        video.start();
    }
}
