package org.schabi.newpipe;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import org.schabi.newpipe.util.ToastUtil;
import org.schabi.newpipe.util.urlfinder.UrlFinder;

import java.util.Locale;

import us.shandian.giga.service.DownloadManagerService;
import vidcombo.video.downloader.R;

/**
 * Takes a link from its intent and starts its download; shows nothing but a toast. A video-site
 * page would need the stream extractor, which is not part of this app: every link is downloaded as
 * it is given.
 */
public class RouterActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String url = UrlFinder.firstUrlFromInput(getIntent().getDataString());
        if (url == null) {
            ToastUtil.showShort(this, getString(R.string.router_no_link));
        } else {
            final String fileName = fileNameOf(url);
            DownloadManagerService.startMission(this, url, fileName, kindOf(url));
            ToastUtil.showShort(this, getString(R.string.router_download_started, fileName));
        }
        finish();
    }

    /** 'a' when the link's extension is an audio type, else 'v'. */
    static char kindOf(final String url) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase(Locale.ROOT);
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null && mimeType.startsWith("audio/") ? 'a' : 'v';
    }

    /** The link's last path segment, e.g. "song.mp3" for https://host/music/song.mp3?x=1. */
    static String fileNameOf(final String url) {
        final String name = Uri.parse(url).getLastPathSegment();
        return name == null || name.isEmpty() ? "download" : name;
    }
}
