/*
 * Shows a screen where the user picks one of three tolerance levels (low, middle, high) and can
 * watch an intro video fetched from the server. After the view is created the fragment asks its
 * DownloadManager for the level list, passing itself as the SrToleranceListener. The start,
 * success and failure callbacks then drive a progress dialog, the dot indicators and the video
 * URL. Choosing a level sends it and reuses the same callbacks, with isSendLevelChecked telling a
 * send apart from a fetch. Playback runs on an ExoPlayer built on demand, and its pause state is
 * shared between the pause button, onPause and the player's state listener.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.ProMenuActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.SrToleranceListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.SrToleranceResponse;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

import java.util.List;

public class SRToleranceLevelFragment extends Fragment implements SrToleranceListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String previousFragment = "";
    private String mParam1;
    private String mParam2;

    private View view;
    private ImageView imageThumbnail;
    private ImageView imagePlayButton;
    private RelativeLayout levelLow;
    private RelativeLayout levelMid;
    private RelativeLayout levelHigh;
    private TextView textViewLevelLow;
    private TextView textViewLevelMid;
    private TextView textViewLevelHigh;
    private TextView textViewTitle;
    private TextView textViewUnderstanding;
    private TextView textViewChoose;
    private Fonts fonts;
    private ImageView imageDotLow;
    private ImageView imageDotMiddle;
    private ImageView imageDotHigh;
    private LinearLayout dotLevelLow;
    private LinearLayout dotLevelMid;
    private LinearLayout dotLevelHigh;
    private ProgressDialog mProgressDialog;
    private FragmentListener mListener;
    private DownloadManager downloadManager;
    private ImageButton btnPause;
    private ImageButton btnBack;
    private Bundle proMenuBundle;
    /**
     * Loaded in onCreate; a dsa type of "menu" changes both which bundle is kept and where the
     * back button leads.
     */
    DsaUserData.UserDetails userDetails;

    private SimpleExoPlayer player;
    private StyledPlayerView videoView;
    /**
     * Start window and position passed to seekTo when a new player is built in startVideo.
     */
    private int windowId = 0;
    private long positionMillisecond = 0;
    private LinearLayout linearInfo;
    private Context context;
    private MainActivity mainActivity;

    /**
     * True while a level selection is in flight, so the progress message and the Retry action pick
     * the send path instead of the fetch path.
     */
    private boolean isSendLevelChecked = false;
    /**
     * Currently chosen level id: 0 until a response or click sets it, then 1, 2 or 3. Clicks
     * compare against it to skip re-sending the same level, and Retry resends it.
     */
    private int levelChecked;
    private boolean playWhenReady = true;
    /**
     * Set only by the user's pause path. It keeps the player listener from swapping back to the
     * thumbnail on a deliberate pause, and keeps onPause from pausing twice.
     */
    private boolean isPaused = false;
    /**
     * Video address from the last successful response; empty until then.
     */
    private String url = "";

    public void addPreviousFragmentTag(String previousFragmentTag) {
        Log.d("PREVIOUS", "previousFragmentTag: " + previousFragmentTag);
        previousFragment = previousFragmentTag;
    }

    public SRToleranceLevelFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SRToleranceLevelFragment.
     */
    public static SRToleranceLevelFragment newInstance(String param1, String param2) {
        SRToleranceLevelFragment fragment = new SRToleranceLevelFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on context already being set, because onAttach runs before onCreate in the
        // fragment lifecycle.
        userDetails = DSAPreferences.getUserDetails(context);
        if (getArguments() != null) {
            // Menu-type users keep the whole argument bundle so the back button can forward it to
            // ProMenuActivity.
            if (userDetails != null && userDetails.acl.dsa.type != null && userDetails.acl.dsa.type.equalsIgnoreCase("menu")) {
                proMenuBundle = getArguments();
            }
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        fonts = new Fonts(context);
        mProgressDialog = new ProgressDialog(context);
        // The fragment registers itself as the listener, so every network result comes back
        // through the onSrTolerance callbacks below.
        downloadManager = new DownloadManager(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sr_tolerance_level, container, false);
        imageThumbnail = view.findViewById(R.id.imageThumbnail);
        imagePlayButton = view.findViewById(R.id.imagePlayButton);
        levelLow = view.findViewById(R.id.levelLow);
        levelMid = view.findViewById(R.id.levelMid);
        levelHigh = view.findViewById(R.id.levelHigh);
        linearInfo = view.findViewById(R.id.linearInfo);
        textViewLevelLow = view.findViewById(R.id.textViewLevelLow);
        textViewLevelMid = view.findViewById(R.id.textViewLevelMid);
        textViewLevelHigh = view.findViewById(R.id.textViewLevelHigh);
        textViewTitle = view.findViewById(R.id.textViewTitle);
        textViewUnderstanding = view.findViewById(R.id.textViewUnderstanding);
        textViewChoose = view.findViewById(R.id.textViewChoose);
        dotLevelLow = view.findViewById(R.id.dotLevelLow);
        dotLevelMid = view.findViewById(R.id.dotLevelMid);
        dotLevelHigh = view.findViewById(R.id.dotLevelHigh);
        btnBack = view.findViewById(R.id.btnBack);
        btnPause = view.findViewById(R.id.btnPause);
        videoView = view.findViewById(R.id.videoView);

        // These calls must follow inflation and the lookups above: setupImageDots reads the view
        // field and the dot containers, and setCosmetic uses the fonts created in onCreate.
        setupImageDots();
        customBackground();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fetch starts here rather than in onCreate, so the callbacks find the views and dots
        // already in place.
        downloadManager.getSrTolerance(context);
        initListener();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
            // The host must be a MainActivity as well as a FragmentListener, since the player
            // listener and customBackground use it as one.
            mainActivity = (MainActivity) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) player.release();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground pauses the video through the user-pause path, so isPaused stays
        // true. onResume does not restart playback; the user must press the button again.
        if (!isPaused) pauseVideo();
    }

    private void initListener() {
        // Playing swaps the thumbnail for the player view and builds a new player each time.
        imagePlayButton.setOnClickListener(view -> {
            imageThumbnail.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            startVideo();
        });

        btnPause.setOnClickListener(view -> {
            // isPaused alone decides the toggle, so the button also works after onPause paused the
            // video.
            if (isPaused) {
                resumeVideo();
            } else {
                pauseVideo();
            }
        });

        // Only a different level triggers a send. The other two options are disabled until a
        // success callback re-enables them. The clicked option stays enabled, but the levelChecked
        // guard ignores repeat taps.
        levelLow.setOnClickListener(view -> {
            if (levelChecked != 1) {
                disableView(levelMid, levelHigh);
                isSendLevelChecked = true;
                // Set before the request so a failed send can be retried with the same level. The
                // dots change only when the server response marks a level as selected.
                levelChecked = 1;
                downloadManager.sendSrToleranceLevel(context, 1);
            }
        });

        levelMid.setOnClickListener(view -> {
            if (levelChecked != 2) {
                disableView(levelLow, levelHigh);
                isSendLevelChecked = true;
                levelChecked = 2;
                downloadManager.sendSrToleranceLevel(context, 2);
            }
        });

        levelHigh.setOnClickListener(view -> {
            if (levelChecked != 3) {
                disableView(levelLow, levelMid);
                isSendLevelChecked = true;
                levelChecked = 3;
                downloadManager.sendSrToleranceLevel(context, 3);
            }
        });

        btnBack.setOnClickListener(view -> {
            // Menu users return to ProMenuActivity with the saved bundle marked for the level
            // screen. SINGLE_TOP reuses an existing instance on top, and the host activity is
            // finished. Other users are sent home through the listener.
            if (userDetails != null && userDetails.acl.dsa.type != null && userDetails.acl.dsa.type.equalsIgnoreCase("menu")) {
                proMenuBundle.putString("page", "pro_menu_level_screen");
                startActivity(new Intent(requireContext(), ProMenuActivity.class).putExtras(proMenuBundle).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                requireActivity().finish();
            } else {
                mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, true);
            }
        });
    }

    private void startVideo() {
        // Any earlier player is released first, so at most one player holds decoders at a time.
        if (player != null) player.release();
        isPaused = false;
        player = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context)).build();
        player.setPlayWhenReady(playWhenReady);
        // The saved start window and position are applied before prepare. prepare is called with
        // resetPosition and resetState both false, so this seek is kept.
        player.seekTo(windowId, positionMillisecond);
        videoView.setPlayer(player);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The video ends, or the player stops wanting to play without a user pause:
                // restore the thumbnail, the info panel and the normal screen timeout. A user
                // pause leaves the video view in place.
                if (playbackState == Player.STATE_ENDED || !playWhenReady) {
                    if (!isPaused) {
                        mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        linearInfo.setVisibility(View.VISIBLE);
                        imageThumbnail.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.GONE);
                    }
                } else {
                    // While playing, the screen stays on. The info panel becomes INVISIBLE rather
                    // than GONE, so the layout does not shift.
                    mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    linearInfo.setVisibility(View.INVISIBLE);
                }
            }
        });
        MediaSource mediaSource = buildMediaSource(Uri.parse(url));
        player.prepare(mediaSource, false, false);
    }

    private MediaSource buildMediaSource(Uri uri) {
        // Builds a progressive (single-file) source. The string argument is the user agent sent
        // with HTTP requests.
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(context, "exoplayer-codelab");
        return new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri);
    }

    private void stopVideo() {
        if (player != null) {
            player.setPlayWhenReady(false);
            // The player is released and nulled after stopping. Later pause or resume calls then
            // only flip isPaused and leave the icon unchanged until play builds a new player.
            player.stop();
            player.seekTo(0);
            player.release();
            player = null;
        }
    }

    private void resumeVideo() {
        isPaused = false;
        if (player != null) {
            // Flipping playWhenReady lets the state listener run its playing branch, which hides
            // the info panel and keeps the screen on again.
            player.setPlayWhenReady(true);
            player.getPlaybackState();
            btnPause.setImageDrawable(getResources().getDrawable(com.google.android.exoplayer2.ui.R.drawable.exo_controls_pause));
        }
    }

    private void pauseVideo() {
        // The flag is set before playWhenReady becomes false, so the listener sees a user pause
        // and does not hide the video.
        isPaused = true;
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
            btnPause.setImageDrawable(getResources().getDrawable(com.google.android.exoplayer2.ui.R.drawable.exo_controls_play));
        }
    }

    private void setupImageDots() {
        // The dots are built in code with one shared LayoutParams of dotSize square and horizontal
        // margins. Each starts with the disabled image until a response marks a selection.
        int dotSize = getResources().getDimensionPixelSize(R.dimen.entry_dot_size);
        int dotMargin = getResources().getDimensionPixelSize(R.dimen.entry_dot_margin);

        imageDotLow = new ImageView(view.getContext());
        imageDotMiddle = new ImageView(view.getContext());
        imageDotHigh = new ImageView(view.getContext());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
        layoutParams.setMargins(dotMargin, 0, dotMargin, 0);

        imageDotLow.setLayoutParams(layoutParams);
        imageDotMiddle.setLayoutParams(layoutParams);
        imageDotHigh.setLayoutParams(layoutParams);

        imageDotLow.setImageResource(R.mipmap.ic_dot_step_disabled);
        imageDotMiddle.setImageResource(R.mipmap.ic_dot_step_disabled);
        imageDotHigh.setImageResource(R.mipmap.ic_dot_step_disabled);

        dotLevelLow.addView(imageDotLow);
        dotLevelMid.addView(imageDotMiddle);
        dotLevelHigh.addView(imageDotHigh);

        setCosmetic();
    }

    private void setCosmetic() {
        textViewTitle.setTypeface(fonts.fontBold());
        textViewUnderstanding.setTypeface(fonts.fontBold());
        textViewChoose.setTypeface(fonts.fontBold());
        textViewLevelLow.setTypeface(fonts.fontRegular());
        textViewLevelMid.setTypeface(fonts.fontRegular());
        textViewLevelHigh.setTypeface(fonts.fontRegular());
        textViewTitle.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        textViewUnderstanding.setTextColor(context.getResources().getColor(R.color.white1));
        textViewChoose.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        textViewLevelLow.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        textViewLevelMid.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        textViewLevelHigh.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        textViewTitle.setTextSize(18f);
        textViewUnderstanding.setTextSize(18f);
    }

    /**
     * Each of the three selection helpers sets all three dots, so exactly one shows as checked
     * after any of them runs.
     */
    private void lowToleranceSelected() {
        imageDotLow.setImageResource(R.drawable.radio_button_checked);
        imageDotMiddle.setImageResource(R.drawable.radio_button_unchecked);
        imageDotHigh.setImageResource(R.drawable.radio_button_unchecked);
    }

    private void middleToleranceSelected() {
        imageDotLow.setImageResource(R.drawable.radio_button_unchecked);
        imageDotMiddle.setImageResource(R.drawable.radio_button_checked);
        imageDotHigh.setImageResource(R.drawable.radio_button_unchecked);
    }

    private void highToleranceSelected() {
        imageDotLow.setImageResource(R.drawable.radio_button_unchecked);
        imageDotMiddle.setImageResource(R.drawable.radio_button_unchecked);
        imageDotHigh.setImageResource(R.drawable.radio_button_checked);
    }

    /**
     * Disables the two other level options while a selection is being sent.
     */
    private void disableView(RelativeLayout view1, RelativeLayout view2) {
        view1.setEnabled(false);
        view2.setEnabled(false);
    }

    /**
     * Called on every successful response, so options disabled by a level click are usable again
     * once the server answers.
     */
    private void enableAllView() {
        levelLow.setEnabled(true);
        levelMid.setEnabled(true);
        levelHigh.setEnabled(true);
    }

    @Override
    public void onSrToleranceStart() {
        // The same dialog serves both requests, and only the message differs according to
        // isSendLevelChecked.
        if (isSendLevelChecked) {
            mProgressDialog.setMessage(getString(R.string.message_send_data));
        } else {
            mProgressDialog.setMessage(getString(R.string.message_fetch_data));
        }
        mProgressDialog.show();
    }

    @Override
    public void onSrToleranceSuccess(SrToleranceResponse response) {
        mProgressDialog.dismiss();
        enableAllView();
        // Cleared here so a later failure Retry refetches instead of resending.
        isSendLevelChecked = false;

        url = response.getData().getIntroduce().getVideo();
        // An empty thumbnail string falls back to the video URL itself as the image source for
        // Glide.
        String thumbnailUrl = !response.getData().getIntroduce().getThumbnail().equalsIgnoreCase("") ? response.getData().getIntroduce().getThumbnail() : url;

        Glide.with(this).load(thumbnailUrl).into(imageThumbnail);

        // Any playing video is dropped on each refresh, including after a level send, so the next
        // play starts from the newly received URL.
        stopVideo();
        setToleranceLevel(response.getData().getSrToleranceList());
    }

    private void setToleranceLevel(List<SrToleranceResponse.SrTolerance> levels) {
        // Example: items with ids 1, 2 and 3 where only id 2 is selected set all three labels, set
        // levelChecked to 2 and check the middle dot. If no item is selected the dots stay as they
        // were. If several are selected, the last one processed wins.
        for (SrToleranceResponse.SrTolerance level : levels) {
            switch (level.getId()) {
                // The default branch covers id 1 and any id other than 2 or 3, so unknown ids
                // overwrite the low label.
                default:
                    textViewLevelLow.setText(level.getName());
                    if (level.isSelected()) {
                        levelChecked = level.getId();
                        lowToleranceSelected();
                    }
                    break;
                case 2:
                    textViewLevelMid.setText(level.getName());
                    if (level.isSelected()) {
                        levelChecked = level.getId();
                        middleToleranceSelected();
                    }
                    break;
                case 3:
                    textViewLevelHigh.setText(level.getName());
                    if (level.isSelected()) {
                        levelChecked = level.getId();
                        highToleranceSelected();
                    }
                    break;
            }
        }
    }

    @Override
    public void onSrToleranceFailed(String message) {
        mProgressDialog.dismiss();
        FragmentManager mFragmentManager = getFragmentManager();
        CustomAlertDialog customAlertDialog = CustomAlertDialog
                .newInstance(context, "Error", message)
                .setButton("Retry", "Cancel", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        // Retry repeats whichever request failed: a send uses the stored
                        // levelChecked, a fetch calls getSrTolerance again.
                        if (isSendLevelChecked) {
                            downloadManager.sendSrToleranceLevel(context, levelChecked);
                        } else {
                            downloadManager.getSrTolerance(context);
                        }
                    }

                    @Override
                    public void onNegativePressed() {
                        mListener.onFragmentFinish(SRToleranceLevelFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, true);
                    }
                });
        // With no fragment manager, for example after detaching, no dialog is shown and the
        // fragment stays on its current state.
        if (mFragmentManager != null)
            customAlertDialog.show(mFragmentManager, "custom_alert_dialog");
    }

    private void customBackground(){
        // Only the neojr_plus certificate plan gets its own background; every other plan, or
        // missing user details, gets the default one.
        String certificatePlan = userDetails != null ? userDetails.acl.dsa.certificatePlan : null;
        if (certificatePlan != null && certificatePlan.equalsIgnoreCase("neojr_plus")) {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background_neojr_plus);
        } else {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
        }
    }
}
