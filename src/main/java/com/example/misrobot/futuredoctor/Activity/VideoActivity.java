package com.example.misrobot.futuredoctor.Activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.example.misrobot.futuredoctor.Base.BaseActivity;
import com.example.misrobot.futuredoctor.R;
import com.example.utils.StringUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

/**
 * Plays a video for the page's PlayVideo handler: the first URL of the "VideoURLListTag" list, with
 * the standard play/pause/seek controls. It sets no result of its own, so WebViewFragment (which
 * reacts to results 2 and 3 of this request code) does nothing when it closes.
 */
@ContentView(R.layout.activity_video)
public class VideoActivity extends BaseActivity {

    public static final String VIDEO_URL_LIST_TAG = "VideoURLListTag";

    @ViewInject(R.id.video_view)
    private VideoView mVideoView;

    private String mVideoUrl = null;
    private int mPosition = 0;// 暂停时的播放位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();
        initView();
    }

    @Override
    protected void initView() {
        if (StringUtils.nullOrEmpty(mVideoUrl)) {
            showToast("视频地址有误！");
            finish();
            return;
        }

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showToast("视频播放失败！");
                return true;
            }
        });
        mVideoView.setVideoURI(Uri.parse(mVideoUrl));
        mVideoView.requestFocus();
        mVideoView.start();
    }

    @Override
    protected void initData() {
        ArrayList<String> list = getIntent().getStringArrayListExtra(VIDEO_URL_LIST_TAG);
        if (list != null && !list.isEmpty()) {
            mVideoUrl = list.get(0);
        }
    }

    @Override
    protected void exceptionExitSave() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            mPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Carries on from where onPause stopped (nothing to do on the first resume).
        if (mVideoView != null && mPosition > 0) {
            mVideoView.seekTo(mPosition);
            mVideoView.start();
            mPosition = 0;
        }
    }

    @Override
    protected void onDestroy() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        super.onDestroy();
    }
}
